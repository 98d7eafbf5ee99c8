/*
 * Turns a received HTTP response into the next request to send, for redirect handling.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.callback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpRedirectHandler {

	public HttpRequestBase getDirectRequest(HttpResponse response);

}
