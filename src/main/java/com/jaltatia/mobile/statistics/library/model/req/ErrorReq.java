package com.jaltatia.mobile.statistics.library.model.req;

import java.util.List;

/**
 *
 *
 * 崩溃信息的请求
 */
public class ErrorReq extends BaseReq {

    private ErrorData data;

    public ErrorData getData() {
        return data;
    }

    public void setData(ErrorData data) {
        this.data = data;
    }

    /**
     * Crash payload: the version string plus every crash reported together in one request.
     */
    public static class ErrorData extends BaseData {
        private List<ErrorInfo> errorInfo;

        public List<ErrorInfo> getErrorInfo() {
            return errorInfo;
        }

        public void setErrorInfo(List<ErrorInfo> errorInfo) {
            this.errorInfo = errorInfo;
        }
    }

    /**
     * One crash: its description, the page it happened on and the time in milliseconds.
     */
    public static class ErrorInfo {
        private String errorDec;
        private String appAccessUrl;
        private long errorTime;

        public String getErrorDec() {
            return errorDec;
        }

        public void setErrorDec(String errorDec) {
            this.errorDec = errorDec;
        }

        public String getAppAccessUrl() {
            return appAccessUrl;
        }

        public void setAppAccessUrl(String appAccessUrl) {
            this.appAccessUrl = appAccessUrl;
        }

        public long getErrorTime() {
            return errorTime;
        }

        public void setErrorTime(long errorTime) {
            this.errorTime = errorTime;
        }
    }
}
