/*
 * Reads and writes T rows through the SQLiteDatabase that BaseDAOHelper opens. The helper supplies
 * the table name, turns T into ContentValues for insert and update, and builds a T from each
 * cursor row for queries. Every query path runs through the four-argument queryForAll, and query
 * simply caps it at one row.
 */
package com.jaltatia.mobile.hybridframework.util.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * IDAO over the table of a BaseDAOHelper. Values always travel as SQL parameters.
 */
public class BaseDAO<T> implements IDAO<T> {

	private final BaseDAOHelper<T> mHelper;

	public BaseDAO(BaseDAOHelper<T> helper) {
		mHelper = helper;
	}

	@Override
	public List<T> queryForAll() {
		return queryForAll(null, null, null, null);
	}

	@Override
	public List<T> queryForAll(String where, String[] args, String orderBy) {
		return queryForAll(where, args, orderBy, null);
	}

	@Override
	public List<T> queryForAll(String where, String[] args, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		// A null column list selects every column, so fromCursor can find each mapped column by
		// name; null groupBy and having leave the rows ungrouped.
		Cursor cursor = mHelper.getWritableDatabase().query(mHelper.getTableName(), null, where, args,
				null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				list.add(mHelper.fromCursor(cursor));
			}
		} finally {
			// Closed in finally, so a failure inside fromCursor still releases the cursor.
			cursor.close();
		}
		return list;
	}

	@Override
	public T query(String where, String[] args, String orderBy) {
		List<T> list = queryForAll(where, args, orderBy, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public long insert(T obj) {
		return mHelper.getWritableDatabase().insert(mHelper.getTableName(), null, mHelper.toValues(obj));
	}

	@Override
	public int update(String where, String[] args, T obj) {
		return mHelper.getWritableDatabase().update(mHelper.getTableName(), mHelper.toValues(obj), where, args);
	}

	@Override
	public int delete() {
		return delete(null, null);
	}

	@Override
	public int delete(String where, String[] args) {
		return mHelper.getWritableDatabase().delete(mHelper.getTableName(), where, args);
	}

	@Override
	public void close() {
		mHelper.close();
	}
}
