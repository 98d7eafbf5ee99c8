package com.jaltatia.mobile.hybridframework.framework.Manager.http.callback;

public interface RequestCallBackHandler {
    /**
     * @param total 总大小
     * @param current 已传输大小
     * @param forceUpdateUI 强制更新UI
     * @return 请求是否继续
     */
    boolean updateProgress(long total, long current, boolean forceUpdateUI);
}
