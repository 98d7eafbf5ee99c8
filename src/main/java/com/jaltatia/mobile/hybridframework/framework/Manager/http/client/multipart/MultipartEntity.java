package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.multipart;

/**
 * multipart/form-data请求实体
 */
public class MultipartEntity {

	/**
	 * 上传进度回调信息，交给各ContentBody
	 */
	public static class CallBackInfo {
	}
}
