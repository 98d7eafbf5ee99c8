/*
 * Stand-in for the system contacts provider (authority com.android.contacts) under Robolectric.
 * Rows live in an in-memory SQLite database: raw_contacts, and data rows (raw_contact_id,
 * mimetype, data1..data15). Each raw contact is its own aggregate contact, whose display_name is
 * its structured-name row's data1. Serves contacts, raw_contacts, data and the data/phones,
 * data/emails and data/postals views; deleting contacts/<id> removes the contact with its data.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Answers contacts queries from an in-memory SQLite database, where each raw contact is its own
 * contact, unlike the Android contacts provider, which merges matching raw contacts into one
 * aggregate. Only raw_contacts and data take inserts, and only contacts/<id> takes deletes; other
 * URIs throw.
 */
public class ContactsProvider extends ContentProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5, EMAILS = 6, POSTALS = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/postals", POSTALS);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT");
		for (int i = 1; i <= 15; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(")").toString());
		return true;
	}

	private static String table(int match) {
		String named = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "')";
		switch (match) {
			case CONTACTS:
				return "(SELECT r._id AS _id, " + named + " AS display_name FROM raw_contacts r)";
			case RAW_CONTACTS:
				return "(SELECT r._id AS _id, r.account_name AS account_name, " + named + " AS display_name FROM raw_contacts r)";
			case DATA:
				return "(SELECT *, raw_contact_id AS contact_id FROM data)";
			case PHONES:
				return "(SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2')";
			case EMAILS:
				return "(SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = 'vnd.android.cursor.item/email_v2')";
			case POSTALS:
				return "(SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = 'vnd.android.cursor.item/postal-address_v2')";
			default:
				throw new IllegalArgumentException("unknown uri");
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(MATCHER.match(uri)), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != RAW_CONTACTS && match != DATA) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (match == RAW_CONTACTS && values.size() == 0) {
			values.putNull("account_name");
		}
		long id = db.insert(match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != CONTACT) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		String[] id = {uri.getLastPathSegment()};
		db.delete("data", "raw_contact_id = ?", id);
		return db.delete("raw_contacts", "_id = ?", id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws here, whereas the Android contacts provider updates rows such as
		// data and raw_contacts.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
