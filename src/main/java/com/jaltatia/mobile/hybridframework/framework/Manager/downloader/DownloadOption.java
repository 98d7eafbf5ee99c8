package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import org.json.JSONObject;

public class DownloadOption {

    /**
     * Strings are inserted quoted and escaped as JSON strings, in a lenient JSON form (unquoted
     * keys) that org.json and the page can read back. For example, GET, "it's", 120, 3 gives
     * {method : "GET", filePath : "it's", timeout : 120, retry : 3}.
     */
    private final String optionsJson = "{method : %s, filePath : %s, timeout : %d, retry : %d}";
    private String method = "GET";
    private String filePath = "";
    /**
     * Same defaults Downloader uses when timeout or retry is zero or missing.
     */
    private int timeout = 120;
    private int retry = 3;

    public DownloadOption() {
    }

    public DownloadOption(String method, String filePath, int timeout, int retry) {
        this.method = method;
        this.filePath = filePath;
        this.timeout = timeout;
        this.retry = retry;
    }

    public String genJson(){
        return String.format(optionsJson, JSONObject.quote(method), JSONObject.quote(filePath), timeout, retry);
    }

    public String getMethod() {
        return method;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetry() {
        return retry;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
}
