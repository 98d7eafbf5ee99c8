/*
 * Callback contract with four no-argument notifications: foreground, background, destroy and load.
 */
package com.jaltatia.mobile.hybridframework.engine;

public interface IAppCallback {
	void onForeground();

	void onBackground();

	void onDestroy();

	void onLoad();
}
