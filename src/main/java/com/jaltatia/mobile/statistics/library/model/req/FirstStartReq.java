/*
 * Pairs a ReqHeader with a Data payload for the request sent on an app's first start; both fields
 * are plain holders that stay null until their setters run.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.Data;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;

/**
 *
 *
 * 第一次启动应用的请求
 */
public class FirstStartReq {

    private ReqHeader reqHeader;
    private Data data;

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
