/*
 * Loads java.util.Properties from a file path or stream and writes them back to a file, logging
 * failures under this class's name instead of throwing.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	
	/**
	 * Returns null when the file cannot be opened; otherwise returns whatever the stream overload
	 * returns.
	 */
	public static Properties getProperties(String filePath){
		Properties p = null;
		try {
			InputStream is = new FileInputStream(filePath);
			p = getProperties(is);
		} catch (FileNotFoundException e) {
			Log.e(PropertiesUtils.class.getSimpleName(), "can not find file: " + filePath, e);
		}
		return p;
	}
	
	/**
	 * Closes the stream after loading and returns null if loading or closing throws an
	 * IOException, so callers must check for null.
	 */
	public static Properties getProperties(InputStream is){
		Properties pro = new Properties();
		try {
			pro.load(is);
			is.close();
		} catch (IOException e) {
			Log.e(PropertiesUtils.class.getSimpleName(), "can not load properties", e);
			return null;
		}finally{
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(PropertiesUtils.class.getSimpleName(), "can not load properties", e);
					return null;
				}
			}
		}
		return pro;
	}
	
	/**
	 * Overwrites the file rather than appending; a null Properties writes nothing, and open, write
	 * or close errors are only logged.
	 */
	public static void saveProperties(Properties pro, String file) {
		if (pro == null) {
			return;
		}
		FileOutputStream oFile = null;
		try {
			oFile = new FileOutputStream(file, false);
			pro.store(oFile, "modify properties file");
		} catch (FileNotFoundException e) {
			Log.e(PropertiesUtils.class.getSimpleName(), "can not find file: " + file, e);
		} catch (IOException e) {
			Log.e(PropertiesUtils.class.getSimpleName(), "can not write file: " + file, e);
		} finally {
			if (oFile != null) {
				try {
					oFile.close();
				} catch (IOException e) {
					Log.e(PropertiesUtils.class.getSimpleName(), "can not close output stream: " + file, e);
				}
			}
		}
	}
	
}
