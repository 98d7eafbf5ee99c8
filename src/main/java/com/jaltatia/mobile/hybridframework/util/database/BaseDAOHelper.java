/*
 * Maps objects of T to one SQLite table by reflection. The constructor collects the annotated
 * fields once; onDBCreate turns them into the table and its indexes; toValues writes an object's
 * fields into a row; and fromCursor reads a row back into a new object. SQLiteOpenHelper's
 * lifecycle callbacks forward to the DBListener methods, so create, upgrade and downgrade all run
 * the same schema code. BaseDAO reaches the table name and the conversions through the
 * package-private methods.
 */
package com.jaltatia.mobile.hybridframework.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseColumn;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseIndex;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabasePrimaryKey;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseTable;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseUnique;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens database name and keeps one table for T: the table named by T's @DatabaseTable, with a
 * column for each field marked @DatabaseColumn (any access level). Supported field types are
 * String, byte[], the primitive numbers and boolean and their wrappers; boolean is stored as 0/1.
 * A new version drops the table and builds it again.
 */
public abstract class BaseDAOHelper<T> extends SQLiteOpenHelper implements DBListener {

	private final Class<T> mClass;
	private final String mTable;
	/**
	 * Mapped fields in the order they were collected; this order sets the column order of CREATE
	 * TABLE.
	 */
	private final List<Field> mFields = new ArrayList<Field>();

	public BaseDAOHelper(Context context, String name, int version, Class<T> clazz) {
		super(context, name, null, version);
		mClass = clazz;
		// T must carry @DatabaseTable; without it getAnnotation returns null and the constructor
		// throws NullPointerException.
		mTable = clazz.getAnnotation(DatabaseTable.class).name();
		// Walks from T up to, but not including, Object, so mapped fields inherited from
		// superclasses also become columns, after the subclass's own.
		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(DatabaseColumn.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					mFields.add(f);
				}
			}
		}
	}

	String getTableName() {
		return mTable;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onDBCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onDBUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onDBDowngrade(db, oldVersion, newVersion);
	}

	/**
	 * For example CREATE TABLE "popover_index" ("url" TEXT PRIMARY KEY, "time" INTEGER, ...),
	 * then one index per @DatabaseIndex column.
	 */
	@Override
	public void onDBCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a second run against an existing table do nothing, so its rows are
		// kept.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTable).append("\" (");
		for (int i = 0; i < mFields.size(); i++) {
			Field f = mFields.get(i);
			DatabaseColumn col = f.getAnnotation(DatabaseColumn.class);
			sql.append(i == 0 ? "\"" : ", \"").append(col.name()).append("\" ").append(getColumnType(f.getType()));
			if (f.isAnnotationPresent(DatabasePrimaryKey.class)) {
				sql.append(" PRIMARY KEY");
			}
			if (f.isAnnotationPresent(DatabaseUnique.class)) {
				sql.append(" UNIQUE");
			}
			if (!col.isNullable()) {
				sql.append(" NOT NULL");
			}
		}
		db.execSQL(sql.append(')').toString());
		for (Field f : mFields) {
			if (f.isAnnotationPresent(DatabaseIndex.class)) {
				String col = f.getAnnotation(DatabaseColumn.class).name();
				// Index names join the table and column names, so a table popover_index with
				// column url gets the index "popover_index_url".
				db.execSQL("CREATE INDEX IF NOT EXISTS \"" + mTable + "_" + col + "\" ON \"" + mTable
						+ "\" (\"" + col + "\")");
			}
		}
	}

	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every row is lost: the table, and with it SQLite's indexes on it, is dropped and rebuilt
		// from the current fields, whatever oldVersion was.
		db.execSQL("DROP TABLE IF EXISTS \"" + mTable + "\"");
		onDBCreate(db);
	}

	@Override
	public void onDBDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Treating a lower version like a higher one replaces SQLiteOpenHelper's default
		// downgrade, which throws, with the same drop and rebuild.
		onDBUpgrade(db, oldVersion, newVersion);
	}

	private static String getColumnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		} else if (type == byte[].class) {
			return "BLOB";
		} else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		// Every other type, including int, long, short, byte, boolean and their wrappers, maps to
		// INTEGER.
		return "INTEGER";
	}

	ContentValues toValues(T obj) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : mFields) {
				String name = f.getAnnotation(DatabaseColumn.class).name();
				Object v = f.get(obj);
				if (v == null) {
					values.putNull(name);
				} else if (v instanceof Boolean) {
					// Booleans are stored as 1 or 0, which fromCursor reads back with getInt(i) !=
					// 0.
					values.put(name, (Boolean) v ? 1 : 0);
				} else if (v instanceof byte[]) {
					values.put(name, (byte[]) v);
				} else if (v instanceof Double || v instanceof Float) {
					// Float and Double are widened to double, so 1.5f is stored as 1.5; other
					// numbers, such as Integer and Short, are stored as long.
					values.put(name, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(name, ((Number) v).longValue());
				} else {
					values.put(name, v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/**
	 * A new T filled from the cursor's current row. Columns the cursor lacks keep the field's
	 * initial value; NULL leaves primitives at their initial value and sets other fields to null.
	 */
	T fromCursor(Cursor cursor) {
		try {
			Constructor<T> ctor = mClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			T obj = ctor.newInstance();
			for (Field f : mFields) {
				// getColumnIndex returns -1 for a column missing from the cursor's projection, and
				// such a column is skipped below.
				int i = cursor.getColumnIndex(f.getAnnotation(DatabaseColumn.class).name());
				if (i < 0) {
					continue;
				}
				Class<?> type = f.getType();
				if (cursor.isNull(i)) {
					// A primitive cannot hold null, so an int field read as NULL keeps the value
					// its constructor gave it.
					if (!type.isPrimitive()) {
						f.set(obj, null);
					}
				} else if (type == String.class) {
					f.set(obj, cursor.getString(i));
				} else if (type == byte[].class) {
					f.set(obj, cursor.getBlob(i));
				} else if (type == boolean.class || type == Boolean.class) {
					f.set(obj, cursor.getInt(i) != 0);
				} else if (type == int.class || type == Integer.class) {
					f.set(obj, cursor.getInt(i));
				} else if (type == long.class || type == Long.class) {
					f.set(obj, cursor.getLong(i));
				} else if (type == short.class || type == Short.class) {
					f.set(obj, cursor.getShort(i));
				} else if (type == byte.class || type == Byte.class) {
					// Cursor has no byte getter, so the int is narrowed; 300 would become 44.
					f.set(obj, (byte) cursor.getInt(i));
				} else if (type == float.class || type == Float.class) {
					f.set(obj, cursor.getFloat(i));
				} else if (type == double.class || type == Double.class) {
					f.set(obj, cursor.getDouble(i));
				}
			}
			return obj;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(mClass.getName() + " cannot be built from a row", e);
		}
	}
}
