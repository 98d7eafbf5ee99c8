/*
 * Mirrors three generated build flags as compile-time constants, so code reads them without
 * touching BuildConfig.
 */
package com.jaltatia.mobile.hybridframework;

public class Config {
	public static final boolean COPY_RESOURCE = BuildConfig.COPY_RESOURCE;
	public static final boolean APP_LOADER = BuildConfig.APP_LOADER;
	public static final boolean DEBUG = BuildConfig.DEBUG;
}
