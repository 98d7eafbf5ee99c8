/*
 * Lets a request body be given a callback handler for reporting transfer progress.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.entity;

import com.jaltatia.mobile.hybridframework.framework.Manager.http.callback.RequestCallBackHandler;

public interface UploadEntity {
    void setCallBackHandler(RequestCallBackHandler handler);
}
