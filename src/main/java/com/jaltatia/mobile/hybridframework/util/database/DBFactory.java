/*
 * Wraps the given helper in a new BaseDAO on each call.
 */
package com.jaltatia.mobile.hybridframework.util.database;

public class DBFactory {
	public static <T> IDAO<T> newDAO( BaseDAOHelper<T> helper ) {
		return new BaseDAO<T>( helper );
	}
}
