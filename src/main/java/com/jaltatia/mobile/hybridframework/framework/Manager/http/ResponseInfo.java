/*
 * Immutable wrapper that carries one request's decoded result to onSuccess.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http;

/**
 * 请求的响应结果
 */
public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
