/*
 * Writes one new contact into the Android contacts provider from a string array of JSON-encoded
 * fields, and deletes contacts whose display name matches a given name. save first inserts an
 * empty raw contact to get its id. It then inserts one Data row per non-empty field, each tied to
 * that id and built in the shared values object, which is cleared before every row. remove scans
 * the provider's contacts, strips spaces from each stored display name, and deletes on an exact
 * match with args[5], so a name that save stored as joined parts such as "LiLei" can be removed
 * with that same string.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every insert, query and delete goes through the ContentResolver of the Context given to the
 * constructor; the fields values and rawContactsId are overwritten by each save call and keep the
 * last call's state afterwards.
 */
public class Contact {
	private Context mContext;
	/**
	 * displayName, nickName and note are only read and written through the accessors below; save
	 * and remove take their values from args into locals of the same names, so these fields are
	 * left untouched by them.
	 */
	private String displayName = "";
	private String nickName ="";
	private String note ="";
	/**
	 * Reused for every insert in save; each Data row clears it first so no column from the
	 * previous row carries into the next one.
	 */
	private ContentValues values;
	/**
	 * Id of the raw contact created at the start of the latest save; every Data row that call
	 * inserts points at it through RAW_CONTACT_ID.
	 */
	private long rawContactsId;
	
	public Contact(Context context) {
		mContext = context;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	/**
	 * Reads args[5] to args[12] in this order: display name, name JSON object, nickname, then JSON
	 * arrays of phones, emails, addresses and organizations, then note. This is the order of the
	 * array built by the saveJson function in contacts. Empty fields are skipped, and an array
	 * field is parsed only when it contains "[". A JSONException inside one array stops the rest
	 * of that array but keeps the rows already inserted and still processes the later fields.
	 * Returns "1" whenever it reaches the end.
	 */
	public String save(String[] args) {
		String displayName = args[5];
		String joinedName= null;
		// If args[6] is not a JSON object, joinedName stays null. Missing keys give "" through
		// optString. For example, {"familyName":"Li","givenName":"Lei"} gives "LiLei": family,
		// middle and given names joined in that order with no separator.
		try{
			String name = args[6];
			JSONObject nameObject = new JSONObject(name);
			String familyName = nameObject.optString("familyName");
			String givenName = nameObject.optString("givenName");
			String middleName = nameObject.optString("middleName");
			joinedName = familyName+middleName+givenName;  
		}catch(Exception e){
			e.printStackTrace();
		}
		// The raw contact is inserted empty first because each following Data row needs its id;
		// parseId takes the trailing number of the returned row Uri, e.g. a Uri ending in
		// /raw_contacts/42 gives 42.
		values = new ContentValues(); 
		Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
		rawContactsId = ContentUris.parseId(rawContactUri);
		// This row is written only when args[5] is non-empty. The name stored is joinedName, built from
		// the name object above, or args[5] itself when that gives no name.
		if(!TextUtils.isEmpty(displayName)){
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
			values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型
			values.put(StructuredName.DISPLAY_NAME,TextUtils.isEmpty(joinedName) ? displayName : joinedName);  //联系人姓名
			mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		//添加姓名，只能有一个姓氏，名字，中间名
		// 姓名各字段目前不单独写入，下面的分支不会执行
		String nameJson = "";
		if(!TextUtils.isEmpty(nameJson)){
			try {
				JSONObject jsonobjectName = new JSONObject(nameJson);
				String familyName = jsonobjectName.optString("familyName");
				if(!TextUtils.isEmpty(familyName)){
					values.clear();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
					values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型 
					values.put(StructuredName.FAMILY_NAME, familyName);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				String givenName = jsonobjectName.optString("givenName");
				if(!TextUtils.isEmpty(givenName)){
					values.clear();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
					values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型
					values.put(StructuredName.GIVEN_NAME, givenName);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				String middleName = jsonobjectName.optString("middleName");
				if(!TextUtils.isEmpty(middleName)){
					values.clear();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
					values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型 
					values.put(StructuredName.MIDDLE_NAME, middleName);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				String honorificPrefix = jsonobjectName.optString("honorificPrefix");
				if(!TextUtils.isEmpty(honorificPrefix)){
					values.clear();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
					values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型
					values.put(StructuredName.PREFIX, honorificPrefix);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				String honorificSuffix = jsonobjectName.optString("honorificSuffix");
				if(!TextUtils.isEmpty(honorificSuffix)){
					values.clear();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
					values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); // 内容类型
					values.put(StructuredName.SUFFIX, honorificSuffix);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Stored as a single Nickname row with TYPE_DEFAULT.
		String nickName = args[7];
		if(!TextUtils.isEmpty(nickName)){
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
			values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE); // 内容类型
			values.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
			values.put(Nickname.NAME, nickName);
			mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		String phoneNumbers = args[8];
		if(!TextUtils.isEmpty(phoneNumbers)){
			// A non-empty value without "[" is ignored; one with "[" that is not a valid array
			// throws JSONException, which is caught, and no phone row is written.
			if(phoneNumbers.contains("[")){
				try {
					JSONArray jsonPhoneNumbers = new JSONArray(phoneNumbers);
					for(int j = 0; j < jsonPhoneNumbers.length(); j++){
						String jsonStr = jsonPhoneNumbers.getString(j);
						JSONObject jsonobject = new JSONObject(jsonStr);
						String type = jsonobject.optString("type");
						String value= jsonobject.optString("value");
						// Each element is parsed again as a JSON object string. Only type "mobile"
						// (stored as TYPE_MOBILE) and "main" (stored as TYPE_HOME) produce a row;
						// any other or missing type is skipped, so [{"type":"work","value":"123"}]
						// inserts nothing.
						if("mobile".equals(type)){
							values.clear();
							values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
							values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); // 内容类型
							values.put(Phone.NUMBER, value);
							values.put(Phone.TYPE, Phone.TYPE_MOBILE);
							mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
						}else if("main".equals(type)){
							values.clear();
							values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
							values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); // 内容类型
							values.put(Phone.NUMBER, value);
							values.put(Phone.TYPE, Phone.TYPE_HOME);
							mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String emails = args[9];
		if(!TextUtils.isEmpty(emails)){
			if(emails.contains("[")){
				try {
					JSONArray jsonEmails = new JSONArray(emails);
					for(int k = 0; k < jsonEmails.length(); k++){
						String jsonEmailsStr = jsonEmails.getString(k);
						JSONObject jsonobject = new JSONObject(jsonEmailsStr);
						String type = jsonobject.optString("type");
						String value= jsonobject.optString("value");
						// Only "home" and "work" emails are stored, with the matching Email type;
						// entries with any other type are skipped.
						if("home".equals(type)){
							values.clear();
							values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
							values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE); // 内容类型
							values.put(Email.TYPE, Email.TYPE_HOME);
							values.put(Email.ADDRESS, value); // 联系人的Email地址
							mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
						}else if("work".equals(type)){
							values.clear();
							values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
							values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE); // 内容类型
							values.put(Email.TYPE, Email.TYPE_WORK);
							values.put(Email.ADDRESS, value); // 联系人的Email地址
							mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String addresses = args[10];
		if(!TextUtils.isEmpty(addresses)){
			if(addresses.contains("[")){
				try {
					JSONArray jsonAddresses = new JSONArray(addresses);
					for(int l = 0; l < jsonAddresses.length(); l++){
						String jsonAddressesStr = jsonAddresses.getString(l);
						JSONObject jsonobject = new JSONObject(jsonAddressesStr);
						String type = jsonobject.optString("type");
						String streetAddress = jsonobject.optString("streetAddress");
						String locality = jsonobject.optString("locality");
						String region = jsonobject.optString("region");
						String country = jsonobject.optString("country");
						String postalCode = jsonobject.optString("postalCode");
						// Unlike phones and emails, every address entry is inserted. For "home" or
						// "work" a type value is added, and any other type leaves it unset;
						// missing parts become empty strings through optString.
						values.clear();
						values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
						if("home".equals(type)){
							values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
						}else if("work".equals(type)){
							values.put(Email.TYPE, StructuredPostal.TYPE_WORK);
						}
						values.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE); // 输入地址数据
						values.put(StructuredPostal.STREET, streetAddress); // 设定街道
						values.put(StructuredPostal.CITY, locality); // 设定城市
						values.put(StructuredPostal.REGION, region); // 设定州，省
						values.put(StructuredPostal.COUNTRY, country); // 设定国家
						values.put(StructuredPostal.POSTCODE, postalCode);// 设定邮编
						mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		//添加公司联系人
		/*
		 * 一个组织ContentValues包括以下字段：
		 * CommonDataKinds.Organization.TYPE：组织的类型。这个字段必须使用以下常量：
		 * CommonDataKinds.Organization.TYPE_CUSTOM:自定义的类型 
		 * CommonDataKinds.Organization.TYPE_OTHER：其他类型 
		 * CommonDataKinds.Organization.TYPE_WORK：工作单位地址类型
		 * CommonDataKinds.Organization.TITLE：岗位 string
		 * CommonDataKinds.Organization.COMPANY：具体公司名称
		 */
		String organizations = args[11];
		if(!TextUtils.isEmpty(organizations)){
			if(organizations.contains("[")){
				try {
					JSONArray jsonOrganizations = new JSONArray(organizations);
					for(int m = 0; m < jsonOrganizations.length(); m++){
						String jsonOrganizationsStr = jsonOrganizations.getString(m);
						JSONObject jsonobject = new JSONObject(jsonOrganizationsStr);
						String oName = jsonobject.optString("name");
						String department =jsonobject.optString("department");
						String title = jsonobject.optString("title");
						// Company is name and department concatenated with no separator, e.g. name
						// "Acme" and department "Sales" give "AcmeSales"; every organization row
						// is stored as TYPE_WORK.
						String company = oName+department;
						values.clear();
						values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
						values.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE); // 内容类型
						values.put(Organization.COMPANY, company);
						values.put(Organization.TITLE, title);
						values.put(Organization.TYPE, Organization.TYPE_WORK);
						mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String note = args[12];
		if(!TextUtils.isEmpty(note)){
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
			values.put(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE); // 内容类型
			values.put(Note.NOTE, note);
			mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return "1";
	}

	/**
	 * args[5] is the name to delete. The query and the matching run inside the try, and any
	 * exception thrown while querying or deleting is caught and ignored, so the method returns "1"
	 * in every case.
	 */
	@JavascriptFunction
	public String remove(String[] args) {
		String inName = args[5];
		ContentResolver cr = mContext.getContentResolver();
		String id = null;
		try{
			if(inName != null){
				Cursor cur;
				// On SDK levels above ICE_CREAM_SANDWICH the aggregated Contacts table is scanned
				// and only the first match is deleted before the loop stops; otherwise RawContacts
				// is scanned and every row whose name matches is deleted.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
					while (cur.moveToNext()) { 
						String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME)); 
						id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)); 
						
						// Spaces are removed from the stored name only, not from inName. Stored
						// "Li Lei" therefore matches inName "LiLei", while an inName containing a
						// space never matches anything.
						String betweenName = name;
						if(betweenName != null){
							if(betweenName.indexOf(" ") != -1){
								betweenName = betweenName.replaceAll(" ", "");
							}
						}
						
						if(name!=null&&betweenName.equals(inName)){
							Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
							cr.delete(uri, null, null);
							break;
						}
					}
					cur.close();
					// The later return covers the older-SDK path and a null inName.
					return "1";
				}else{
					cur = cr.query(RawContacts.CONTENT_URI, null, null, null, null);
					cur.getColumnNames();
					while (cur.moveToNext()) { 
						String name = cur.getString(cur.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)); 
						id = cur.getString(cur.getColumnIndex(RawContacts._ID)); 
						
						String betweenName = name;
						if(betweenName != null){
							if(betweenName.indexOf(" ") != -1){
								betweenName = betweenName.replaceAll(" ", "");
							}
						}
					
						if(name!=null&&betweenName.equals(inName)){
							Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(id));
							cr.delete(uri, null, null); 
						}
					}
					cur.close();
				}
			}
		}catch (Exception e) {
		}
		return "1";
	}
}
