/*
 * Models the app-start request as a ReqHeader plus a nested StartData body holding appVerDev and a
 * list of AppRunStatus entries, the same shape the quit request uses. It has getters and setters
 * only, and nothing is checked or given a default.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.AppRunStatus;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;

import java.util.List;

/**
 *
 *
 * 应用启动的请求
 */
public class StartReq {

    private StartData data;
    private ReqHeader reqHeader;

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    public StartData getData() {
        return data;
    }

    public void setData(StartData data) {
        this.data = data;
    }

    /**
     * Body of the start request; startList is stored by reference and stays null if never set.
     */
    public static class StartData {
        private String appVerDev;
        private List<AppRunStatus> startList;

        public String getAppVerDev() {
            return appVerDev;
        }

        public void setAppVerDev(String appVerDev) {
            this.appVerDev = appVerDev;
        }

        public List<AppRunStatus> getStartList() {
            return startList;
        }

        public void setStartList(List<AppRunStatus> startList) {
            this.startList = startList;
        }
    }
}
