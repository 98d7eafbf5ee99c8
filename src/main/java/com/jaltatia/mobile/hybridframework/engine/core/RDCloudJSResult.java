/*
 * Resolves a pending JavaScript dialog by confirming, with or without text, or by cancelling.
 */
package com.jaltatia.mobile.hybridframework.engine.core;

public interface RDCloudJSResult  {
    void confirm();
    void confirm(String arg);
    void cancel();
}
