/*
 * Models the install and uninstall request as a ReqHeader plus a nested IncreaseData body, which
 * holds the appVerDev string and a list of AppOperTime entries. No field is checked or given a
 * default, so an unset header, body or list stays null.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.AppOperTime;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;

import java.util.List;

/**
 *
 * 安装卸载应用的请求
 */
public class IncreaseReq {
    private ReqHeader reqHeader;
    private IncreaseData data;

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    public IncreaseData getData() {
        return data;
    }

    public void setData(IncreaseData data) {
        this.data = data;
    }

    /**
     * Body of the request; the list setter keeps the caller's list reference as given.
     */
    public static class IncreaseData {
        private String appVerDev;
        private List<AppOperTime> incrPakageList;

        public String getAppVerDev() {
            return appVerDev;
        }

        public void setAppVerDev(String appVerDev) {
            this.appVerDev = appVerDev;
        }

        public List<AppOperTime> getIncrPakageList() {
            return incrPakageList;
        }

        public void setIncrPakageList(List<AppOperTime> incrPakageList) {
            this.incrPakageList = incrPakageList;
        }
    }
}
