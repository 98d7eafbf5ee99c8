/*
 * Priority levels for tasks: three UI levels, a default, and three background levels.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.task;

public enum Priority {
	UI_TOP, UI_NORMAL, UI_LOW, DEFAULT, BG_TOP, BG_NORMAL, BG_LOW
}
