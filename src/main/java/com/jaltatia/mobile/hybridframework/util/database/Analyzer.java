/*
 * Converts values between a Java type T and a database form V, and names the matching column type.
 */
package com.jaltatia.mobile.hybridframework.util.database;

import android.database.Cursor;

public interface Analyzer<T, V> {
	V getValueForDB(T data);
	
	T getValueFromDB(Class<? extends T> clazz, Cursor cursor, int columnIndex);
	
	String getColumnType(Class<? extends T> clazz);
}
