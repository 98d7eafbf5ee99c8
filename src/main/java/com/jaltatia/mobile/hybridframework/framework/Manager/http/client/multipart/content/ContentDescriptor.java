package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.multipart.content;

/**
 * multipart内容体的描述
 */
public interface ContentDescriptor {
}
