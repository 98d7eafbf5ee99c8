/*
 * Callback contract for routing a bridged JavaScript call's return value back to its dialog
 * result.
 */
package com.jaltatia.mobile.hybridframework.engine.core;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

public interface RDCloudChromeInterfaceClient {
    void preResultBack(RDCloudView view, RDCloudJSResult result, Object tempRet);
    void exec(RDCloudView view, Object tempRet, RDCloudJSResult result);
}
