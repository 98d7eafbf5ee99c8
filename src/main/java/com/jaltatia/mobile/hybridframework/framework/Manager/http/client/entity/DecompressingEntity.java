/*
 * Wraps an Apache HTTP entity so its content is read through a decompressing stream that a
 * subclass supplies; writeTo copies the decompressed bytes out.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 解压缩响应实体的基类，子类在decorate中包装解压流
 */
public abstract class DecompressingEntity extends HttpEntityWrapper {
	private InputStream content;

	public DecompressingEntity(final HttpEntity wrapped) {
		super(wrapped);
	}

	abstract InputStream decorate(final InputStream wrapped) throws IOException;

	@Override
	public InputStream getContent() throws IOException {
		if (wrappedEntity.isStreaming()) {
			// 流式实体只能读取一次，复用同一个解压流
			if (content == null) {
				content = decorate(wrappedEntity.getContent());
			}
			return content;
		}
		// A repeatable entity gets a fresh decompressing stream on each call.
		return decorate(wrappedEntity.getContent());
	}

	/**
	 * 解压后的长度未知
	 */
	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				outstream.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when writing fails.
			in.close();
		}
	}
}
