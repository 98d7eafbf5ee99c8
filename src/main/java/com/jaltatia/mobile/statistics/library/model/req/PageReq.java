/*
 * Models the page-visit request as a ReqHeader plus a nested PageData body. Its accessInfo list
 * holds AccessInfo entries, each pairing an access URL string with an access time string. Every
 * class here is a plain getter and setter holder with no checks, so fields left unset stay null.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.ReqHeader;

import java.util.List;

/**
 *
 *
 * 页面访问的请求
 */
public class PageReq {

    private PageData data;
    private ReqHeader reqHeader;

    public PageData getData() {
        return data;
    }

    public void setData(PageData data) {
        this.data = data;
    }

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    /**
     * One access record; the time is kept as a String, so a numeric timestamp must be turned into
     * text by the caller.
     */
    public static class AccessInfo {
        private String appAccessUrl;
        private String appAccessTime;

        public String getAppAccessUrl() {
            return appAccessUrl;
        }

        public void setAppAccessUrl(String appAccessUrl) {
            this.appAccessUrl = appAccessUrl;
        }

        public String getAppAccessTime() {
            return appAccessTime;
        }

        public void setAppAccessTime(String appAccessTime) {
            this.appAccessTime = appAccessTime;
        }
    }

    /**
     * Body of the request, carrying appVerDev alongside the list; the list reference is stored as
     * given.
     */
    public static class PageData {
        private String appVerDev;
        private List<AccessInfo> accessInfo;

        public String getAppVerDev() {
            return appVerDev;
        }

        public void setAppVerDev(String appVerDev) {
            this.appVerDev = appVerDev;
        }

        public List<AccessInfo> getAccessInfo() {
            return accessInfo;
        }

        public void setAccessInfo(List<AccessInfo> accessInfo) {
            this.accessInfo = accessInfo;
        }
    }
}
