package com.jaltatia.mobile.statistics.library.api;

/**
 * 网络请求回调接口
 * <p>
 * Filename: StatisticsCallback.java
 * Package: com.jaltatia.mobile.statistics.library.api
 */
public interface StatisticsCallback {
    /**
     * Receives the raw response text, which may be empty or "error".
     */
    void onCallback(String response);
}
