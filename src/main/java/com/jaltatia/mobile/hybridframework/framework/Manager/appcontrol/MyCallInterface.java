/*
 * Two-method callback interface; implementers react to cancle and to ok.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

public interface MyCallInterface {

	void cancle();

	void ok();
}
