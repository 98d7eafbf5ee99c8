/*
 * Collects name-value pairs in insertion order, duplicates included, and encodes them as a UTF-8
 * form body.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求参数，以application/x-www-form-urlencoded表单发送
 */
public class RequestParams {
	private static final String CHARSET = "UTF-8";
	private List<String[]> bodyParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/**
	 * 生成表单请求体，没有参数时返回null
	 */
	byte[] getFormBody() throws UnsupportedEncodingException {
		if (bodyParams.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String[] param : bodyParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder turns spaces into + and reserved characters into %XX, so ("a b", "x&y")
			// becomes "a+b=x%26y"; a null value leaves just "name=".
			sb.append(URLEncoder.encode(param[0], CHARSET)).append('=');
			if (param[1] != null) {
				sb.append(URLEncoder.encode(param[1], CHARSET));
			}
		}
		return sb.toString().getBytes(CHARSET);
	}
}
