/*
 * Maps a URL string to a generated file name, for use by the HTTP cache package.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.cache;

public interface FileNameGenerator {

	String generate(String url);
	
}
