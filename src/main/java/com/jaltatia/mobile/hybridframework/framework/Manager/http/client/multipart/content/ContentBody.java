/*
 * A single part of a multipart form body: it writes its own bytes to a stream, exposes an optional
 * file name, and accepts the entity's progress callback info.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.multipart.content;

import com.jaltatia.mobile.hybridframework.framework.Manager.http.client.multipart.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract multipart/form-data content body.
 */
public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

    void setCallBackInfo(MultipartEntity.CallBackInfo callBackInfo);
}
