/*
 * Runs one HTTP request off the main thread and hands the raw response string back on the UI
 * thread. The URL and parameter map are fixed at construction. doInBackground passes them to
 * HttpUtil.http, and onPostExecute receives that return value and forwards it unchanged to the
 * StatisticsCallback given through setCallback. With no callback set, the response is only
 * printed.
 */
package com.jaltatia.mobile.statistics.library.api;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jaltatia.mobile.statistics.library.model.res.BaseRes;
import com.jaltatia.mobile.statistics.library.net.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求调用异步类
 * <p>
 * Filename: NetTask.java
 * Package: com.jaltatia.mobile.statistics.library.api
 */
public class NetTask extends AsyncTask<String, String, String> {
    private final static String TAG = NetTask.class.getSimpleName();
    /**
     * Written only through setResponse; the task itself does not fill it.
     */
    public String mResponse;
    private String mUrl;
    private StatisticsCallback mCallback;
    private Map<String, String> mReqParams;

    /**
     * @param url       请求地址
     * @param reqParams 请求参数
     */
    public NetTask(String url, Map<String, String> reqParams) {
        mUrl = url;
        mReqParams = reqParams;
    }

    @Override
    protected String doInBackground(String... params) {
        // The varargs passed to execute are ignored; the request uses only the constructor's URL
        // and map, and the returned string becomes the result argument of onPostExecute.
        return HttpUtil.http(mUrl, mReqParams);
    }

    @Override
    protected void onPostExecute(String result) {
        System.out.println("Response: " + result);
        BaseRes res = null;
        try {
            // Three cases: a null or empty response becomes a BaseRes holding an empty Data, the
            // literal "error" is skipped, and anything else is parsed as JSON into BaseRes.
            if (TextUtils.isEmpty(result)) {
                res = new BaseRes();
                BaseRes.Data data = new BaseRes.Data();
                res.setData(data);
            } else if (!result.equals("error")) {
                res = JSON.parseObject(result, BaseRes.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Parse json error", e);
        }

        if (mCallback != null) {
            // The callback receives the raw response string, including empty or "error" values,
            // not the parsed object.
            mCallback.onCallback(result);
        }
    }

    public void setCallback(StatisticsCallback callback) {
        mCallback = callback;
    }

    public void setResponse(String res) {
        mResponse = res;
    }

    public String getResponse() {
        return mResponse;
    }

    private Map<String, String> createReqParams(String key, Object obj) {
        Map<String, String> params = new HashMap<String, String>();
        // Wraps the whole object as one JSON string under a single key, e.g. key "json" gives a
        // one-entry map {"json": "<fastjson text of obj>"}.
        params.put(key, JSON.toJSONString(obj));
        return params;
    }
}
