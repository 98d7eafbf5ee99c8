/*
 * Sends a form-encoded POST with a fixed 15-second connect and read timeout and returns the
 * response body as UTF-8 text. Each call opens a fresh connection and disconnects it once opened,
 * whether the call succeeds or fails.
 */
package com.jaltatia.mobile.statistics.library.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求工具类
 * <p>
 * Filename: HttpUtil.java
 * Package: com.jaltatia.mobile.statistics.library.net
 */
public class HttpUtil {
    private final static String TAG = HttpUtil.class.getSimpleName();
    private final static String ERROR = "error";
    private final static int TIMEOUT = 15000;

    /**
     * POSTs params as a UTF-8 form and returns the response body. Any failure, including an
     * empty url or a status other than 2xx, gives the literal "error"; nothing is thrown.
     */
    public static String http(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // Pairs are joined with & and both key and value are URL-encoded; {a: "x y",
                    // b: null} gives a=x+y&b=, with a null value sent as empty.
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixes Content-Length to the size of the encoded form; an empty or null params map
            // sends a zero-length body.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // Only a 2xx status reads the body; any other status returns before getInputStream,
            // which would throw for error statuses.
            if (code < 200 || code >= 300) {
                return ERROR;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                res.write(buf, 0, len);
            }
            in.close();
            return res.toString("UTF-8");
        } catch (Throwable e) {
            Log.e(TAG, "request failed: " + url, e);
            return ERROR;
        } finally {
            if (conn != null) {
                // Runs on every return once the connection is opened, including the early non-2xx
                // one.
                conn.disconnect();
            }
        }
    }
}
