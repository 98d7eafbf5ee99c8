/*
 * Wraps an HTTP entity so that reading its content yields gzip-decompressed bytes instead of the
 * raw compressed stream.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class GZipDecompressingEntity extends DecompressingEntity {

	public GZipDecompressingEntity(final HttpEntity entity) {
		super(entity);
	}

	/**
	 * Wraps the raw stream in GZIPInputStream, whose constructor reads the gzip header and throws
	 * IOException on non-gzip data.
	 */
	@Override
	InputStream decorate(final InputStream wrapped) throws IOException {
		return new GZIPInputStream(wrapped);
	}

	@Override
	public Header getContentEncoding() {
		/* This HttpEntityWrapper has dealt with the Content-Encoding. */
		return null;
	}
}
