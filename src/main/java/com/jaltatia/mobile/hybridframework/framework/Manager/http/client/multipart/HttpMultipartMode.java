/*
 * Two modes for multipart bodies: strict, or compatible with browsers.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client.multipart;

public enum HttpMultipartMode {
    STRICT,
    BROWSER_COMPATIBLE
}
