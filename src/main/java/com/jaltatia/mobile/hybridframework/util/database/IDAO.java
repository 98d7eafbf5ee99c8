package com.jaltatia.mobile.hybridframework.util.database;

import java.util.List;

/**
 * Rows of one table as objects of T. where is an SQL condition with ? placeholders filled from
 * args, as in "id=?" with {"3"}; a null where matches every row.
 */
public interface IDAO<T> {

	List<T> queryForAll();

	List<T> queryForAll(String where, String[] args, String orderBy);

	/**
	 * limit is SQL text, for example "1".
	 */
	List<T> queryForAll(String where, String[] args, String orderBy, String limit);

	/**
	 * The first matching row, or null.
	 */
	T query(String where, String[] args, String orderBy);

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	long insert(T obj);

	/**
	 * Writes every column of obj into the matching rows; returns how many were changed.
	 */
	int update(String where, String[] args, T obj);

	int delete();

	int delete(String where, String[] args);

	void close();
}
