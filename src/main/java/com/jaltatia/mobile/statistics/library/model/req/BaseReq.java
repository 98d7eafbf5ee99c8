/*
 * Carries a ReqHeader for a request; the getter returns whatever the setter last stored, and null
 * until then.
 */
package com.jaltatia.mobile.statistics.library.model.req;

import com.jaltatia.mobile.statistics.library.model.ReqHeader;

/**
 *
 *
 * 请求基类
 */
public class BaseReq {
    private ReqHeader reqHeader;

    public ReqHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(ReqHeader reqHeader) {
        this.reqHeader = reqHeader;
    }
}
