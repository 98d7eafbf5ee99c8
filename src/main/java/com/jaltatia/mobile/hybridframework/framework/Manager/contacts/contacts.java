/*
 * Exposes the device address book to page JavaScript as a plugin. getAddressBook registers a new
 * AddressBook under a counter-issued id and hands back a JavaScript object literal. That literal's
 * create and find functions exec back into call with that id and this plugin's id. call dispatches
 * on args[0]: create returns a literal, find delivers an array of them through callbacks, and save
 * and remove pass the whole args array to the stored AddressBook. Each contact literal from find
 * carries save and remove functions that send its fields in the index order Contact.save reads.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.contacts;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录插件
 */
public class contacts extends InternalPluginBase {
	/**
	 * Holds the most recently issued address book id.
	 */
	private int id;
	/**
	 * Issues address book ids 0, 1, 2, and so on in call order, unique within this plugin
	 * instance.
	 */
	private AtomicInteger mInteger = new AtomicInteger();
	/**
	 * Formatted with the address book id and getId(). find sends ['find', id] plus its first three
	 * arguments, which call reads as args[2], the success callback, and args[3], the failure
	 * callback. create evals the text call returns, so that text must be a valid JavaScript
	 * expression.
	 */
	private static final String ADDRESSBOOK_JSON = "{id:%d,hostId:%d,create:function(){var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts/call/'+this.hostId, ['create',this.id], true, false);return eval('('+ret+')');}, find:function(){if (arguments == null || arguments.length == 0)return; var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts/call/'+this.hostId, ['find',this.id,arguments[0],arguments[1],arguments[2]], false, false);return eval('('+ret+')');} }";
	/**
	 * Thirteen placeholders: ids, the contact's fields already rendered as JavaScript literals,
	 * then saveJson and removeJson, which become the object's methods. Keys stay unquoted, so the
	 * result is a JavaScript object literal rather than JSON.
	 */
	private String contactsJson = "{id:%d,hostId:%d,addressBookId:%d, displayName : %s, name : %s, nickname : %s, phoneNumbers : %s, emails : %s, addresses : %s, organizations : %s, note : %s, %s, %s}";
	/**
	 * The sent array holds displayName at index 5 through note at index 12, the positions
	 * Contact.save reads by index; reordering it changes which field is stored where.
	 */
	private String saveJson = "save:function(){if (arguments == null || arguments.length == 0)return; exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts/call/'+this.hostId, ['save',this.addressBookId,this.id,arguments[0],arguments[1],this.displayName,this.name,this.nickname,this.phoneNumbers,this.emails,this.addresses,this.organizations,this.note], false, false);} ";
	private String removeJson="remove:function(){if (arguments == null || arguments.length == 0)return; exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts/call/'+this.hostId, ['remove',this.addressBookId,this.id,arguments[0],arguments[1],this.displayName,this.name,this.nickname,this.phoneNumbers,this.emails,this.addresses,this.organizations,this.note], false, false);} ";
	private Context mContext = RDCloudApplication.getApp();
	/**
	 * Entries are added by getAddressBook and never removed here; call looks them up by the id in
	 * args[1].
	 */
	private SparseArray<AddressBook> mAddressBookList = new SparseArray<AddressBook>();
	
	@JavascriptFunction
	public void getAddressBook(RDCloudView v, String[] args){
		String pgType = args[0];
		String sucFunc = args[1];
		String address = args[2];
		id = mInteger.getAndIncrement();
		AddressBook addressBook = new AddressBook(mContext, id);
		mAddressBookList.put(id, addressBook);
		String json = String.format(ADDRESSBOOK_JSON, id, getId());
		jsonCallBack(sucFunc, json);
	}

	@JavascriptFunction
	public String call(RDCloudView v, String[] args){
		Log.e("call-------------->", "method: "+args[0]);    
		String method = args[0];
		// args[1] must parse as an int and be an id issued by getAddressBook, since each branch
		// uses the looked-up AddressBook without a null check.
		int addressId = Integer.parseInt(args[1]);
		if("create".equals(method)){
			AddressBook addressBook = mAddressBookList.get(addressId);
			String contact = addressBook.create();
			// Rewrites "hostId:-1" in the returned literal to this plugin's id, e.g. getId() of 3
			// gives "hostId:3", so the new contact's exec calls reach this plugin.
			contact = contact.replace("hostId:-1", "hostId:"+getId());
			return contact;
		} else if("save".equals(method)){
			AddressBook addressBook = mAddressBookList.get(addressId);
			addressBook.call(args);
			jsCallback(args[3], "sunc");
		} else if("find".equals(method)){
			
			AddressBook addressBook = mAddressBookList.get(addressId);
			JSONArray found = addressBook.find(args);
			
			// A null or empty result goes to the failure callback args[3]; otherwise the success
			// callback args[2] receives a JavaScript array of contact literals.
			if(found != null&&found.length() > 0){
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				for(int i = 0; i < found.length(); i++){
					try {
						String json = found.getString(i);
						JSONObject jsonobject = new JSONObject(json);
						String displayName = jsonobject.optString("displayName");
						String name = jsonobject.optString("name"); // 姓名
						String nickname = jsonobject.optString("nickname");
						String phoneNumbers = jsonobject.optString("phoneNumbers");
						
						// Each of the four list fields must be a JSON array string; a missing key
						// gives "", new JSONArray("") throws, and the catch below drops that whole
						// contact while the loop continues.
						JSONArray phoneNumberJsonArray = new JSONArray(phoneNumbers);
						String phoneFieldJson = "{type : %s, value : %s}";
						StringBuilder phonesb = new StringBuilder();
						
						phonesb.append("[");
						for (int j = 0; j < phoneNumberJsonArray.length(); j++) {
							String jsonPhone = phoneNumberJsonArray.getString(j);
							JSONObject jsonobject1 = new JSONObject(jsonPhone);
							String type = jsonobject1.optString("type");
							String value = jsonobject1.optString("value");
							String phoneRes = String.format(phoneFieldJson, quote(type), quote(value));
							phonesb.append(phoneRes).append(",");
						}
						// Drops the comma after the last element: two phones give "[{..},{..},"
						// and then "[{..},{..}]". For an empty array the last char is "[", so the
						// result is "[]".
						if(phonesb.charAt(phonesb.length()-1) == ','){//最后有一个","的去掉
							phonesb.deleteCharAt(phonesb.length()-1);
						}
						phonesb.append("]");
						
						
						String emails = jsonobject.optString("emails");
						JSONArray emailJsonArray = new JSONArray(emails);
						String emailFieldJson = "{type : %s, value : %s}";
						
						StringBuilder emailssb = new StringBuilder();
						emailssb.append("[");
						for (int j = 0; j < emailJsonArray.length(); j++) {
							String jsonEmail = emailJsonArray.getString(j);
							JSONObject jsonobject1 = new JSONObject(jsonEmail);
							String type = jsonobject1.optString("type");
							String value = jsonobject1.optString("value");
							String emailRes = String.format(emailFieldJson, quote(type), quote(value));
							
							emailssb.append(emailRes).append(",");
						}
						if(emailssb.charAt(emailssb.length()-1) == ','){
							emailssb.deleteCharAt(emailssb.length()-1);
						}
						emailssb.append("]");
						
						String addresses = jsonobject.optString("addresses");
						JSONArray addressesJsonArray = new JSONArray(addresses);
						String addressFieldJson ="{type : %s, streetAddress : %s,locality : %s,region : %s,country : %s,postalCode : %s}";
						StringBuilder addressessb = new StringBuilder();
						addressessb.append("[");
						for (int j = 0; j < addressesJsonArray.length(); j++) {
							String jsonAddresses = addressesJsonArray.getString(j);
							JSONObject jsonobject1 = new JSONObject(jsonAddresses);
							String type = jsonobject1.optString("type");
							String streetAddress = jsonobject1.optString("streetAddress");
							String locality = jsonobject1.optString("locality");
							String region = jsonobject1.optString("region");
							String country = jsonobject1.optString("country");
							String postalCode = jsonobject1.optString("postalCode");
							String addressesRes =String.format(addressFieldJson, quote(type), quote(streetAddress), quote(locality), quote(region), quote(country), quote(postalCode));
							
							addressessb.append(addressesRes).append(",");
						}
						if(addressessb.charAt(addressessb.length()-1) == ','){
							addressessb.deleteCharAt(addressessb.length()-1);
						}
						addressessb.append("]");
						
						String organizations = jsonobject.optString("organizations");
						JSONArray organizationsJsonArray = new JSONArray(organizations);
						String organizationFieldJson ="{name : %s, department : %s,title : %s}";
						StringBuilder organizationssb = new StringBuilder();
						organizationssb.append("[");
						for (int j = 0; j < organizationsJsonArray.length(); j++) {
							String jsonOrganizations = organizationsJsonArray.getString(j);
							JSONObject jsonobject1 = new JSONObject(jsonOrganizations);
							String orgName = jsonobject1.optString("name");
							String department = jsonobject1.optString("department");
							String title = jsonobject1.optString("title");
							
							String organizationsRes =String.format(organizationFieldJson, quote(orgName), quote(department), quote(title));
							organizationssb.append(organizationsRes).append(",");
						}
						if(organizationssb.charAt(organizationssb.length()-1) == ','){
							organizationssb.deleteCharAt(organizationssb.length()-1);
						}
						organizationssb.append("]");
						
						String note = jsonobject.optString("note");
						
						String resultString = String.format(contactsJson, jsonobject.optInt("id"), getId(), addressId, quote(displayName), objectLiteral(name), quote(nickname), phonesb.toString(), emailssb.toString(), addressessb.toString(),organizationssb.toString(), quote(note), saveJson, removeJson);
						sb.append(resultString).append(",");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// If no contact could be rendered, sb holds only "[", and the success callback
				// still receives "[]".
				if(sb.charAt(sb.length()-1)==','){
					sb.deleteCharAt(sb.length()-1);
				}
				sb.append("]");
				jsonCallBack(v, true, args[2], sb.toString());
			}else{
				jsCallback(v, false, args[3], "未找到任何符合条件的联系人");
			}
		} else if("remove".equals(method)){
			AddressBook addressBook = mAddressBookList.get(addressId);
			addressBook.call(args);
			jsCallback(args[3], "sunc");
		}
		return "";
	}
	
	/**
	 * JSONObject.quote escapes quotes, backslashes and control characters but leaves U+2028 and
	 * U+2029, which JavaScript string literals did not allow before ES2019; escaping them keeps
	 * the eval on the page from failing.
	 */
	private static String quote(String value) {
		return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	/**
	 * Re-serializes a JSON object string with the same separator escaping; text that is not a JSON
	 * object, e.g. Lei, is emitted as the quoted string "Lei" instead.
	 */
	private static String objectLiteral(String json) {
		try {
			return new JSONObject(json).toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		} catch (JSONException e) {
			return quote(json);
		}
	}

	@Override
	protected void addMethodProp(PluginData data) {
		// getAddressBook is declared as needing both READ_CONTACTS and WRITE_CONTACTS, paired with
		// the request_contacts_permission_msg resource string.
		data.addMethod("getAddressBook", new String[]{"android.permission.READ_CONTACTS","android.permission.WRITE_CONTACTS"}, new String[]{
				RDResourceManager.getInstance().getString("request_contacts_permission_msg")
		});
	}
	
	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}

}
