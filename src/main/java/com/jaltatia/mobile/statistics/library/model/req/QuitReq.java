/*
 * Models the app-quit request as a ReqHeader plus a nested QuitData body holding appVerDev and a
 * list of AppRunStatus entries. Its shape matches the start request, and only the list's name
 * differs; all fields are plain holders that stay null until set.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.AppRunStatus;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;

import java.util.List;

/**
 *
 *
 * 应用退出的请求
 */

public class QuitReq {

    private QuitData data;
    private ReqHeader reqHeader;

    public QuitData getData() {
        return data;
    }

    public void setData(QuitData data) {
        this.data = data;
    }

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    /**
     * Body of the quit request; the setter keeps the caller's list reference.
     */
    public static class QuitData {

        private String appVerDev;
        private List<AppRunStatus> quitList;

        public String getAppVerDev() {
            return appVerDev;
        }

        public void setAppVerDev(String appVerDev) {
            this.appVerDev = appVerDev;
        }

        public List<AppRunStatus> getQuitList() {
            return quitList;
        }

        public void setQuitList(List<AppRunStatus> quitList) {
            this.quitList = quitList;
        }
    }
}
