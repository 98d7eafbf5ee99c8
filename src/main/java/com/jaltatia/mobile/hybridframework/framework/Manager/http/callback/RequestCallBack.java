/*
 * Receiver for one request's lifecycle: onStart and onLoading do nothing unless overridden, while
 * each subclass must handle onSuccess and onFailure.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.callback;

import com.jaltatia.mobile.hybridframework.framework.Manager.http.ResponseInfo;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.exception.HttpException;

/**
 * 请求回调，均在主线程调用
 */
public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	/**
	 * @param total 总大小
	 * @param current 已传输大小
	 * @param isUploading true表示上传请求体，false表示下载响应
	 */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
