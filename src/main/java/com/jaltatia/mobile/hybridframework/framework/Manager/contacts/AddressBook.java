/*
 * Bridges the device contacts database to a JavaScript layer, with contact objects built as script
 * text that call back into Java. create() and find() both take ids from the shared counter
 * mInteger; create() stores a new Contact under its id in mContactsList and returns an object
 * literal whose save and remove functions pass that id back through exec. find() walks every
 * contact whose space-stripped display name contains the filter name and returns a JSONArray with
 * name, phones, emails, addresses, organizations, note and nickname for each. call() receives the
 * arrays those save/remove functions send, finds or lazily creates the Contact for the id at index
 * 2, and dispatches on the action at index 0.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.framework.App;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBook {
    
    /**
     * Source of contact ids for create() and find(); getAndIncrement starts at 0, so the first
     * create() returns id 0, and one find() with two matches consumes three ids (one placeholder,
     * one per match).
     */
    private AtomicInteger mInteger;
    /**
     * Registry of Contact objects keyed by the ids handed to script, read by call() to resolve the
     * contact a save or remove refers to.
     */
    private SparseArray<Contact> mContactsList;
    private Context mContext;
    /**
     * Address book id written into each contact's addressBookId, and in find() also into hostId.
     */
    private int id;
    private Cursor mCursor;
    
    /**
     * 保存
     */
    private String saveJson = "save:function(){" +
                "if (arguments == null || arguments.length == 0)return; " +
                "exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts." +
                    "contacts/call/'+this.hostId, ['save',this.addressBookId,this.id,arguments[0],arguments[1],this.displayName," +
                    "this.name,this.nickname,this.phoneNumbers,this.emails,this.addresses," +
                    "this.organizations,this.note], false, false);" +
            "} ";

    
    
    /**
     * 移除
     */
    private String removeJson = "remove:function(){" +
                "if (arguments == null || arguments.length == 0)return; " +
                "exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.contacts." +
                    "contacts/call/'+this.hostId, ['remove',this.addressBookId,this.id,arguments[0],arguments[1],this.displayName," +
                    "this.name,this.nickname,this.phoneNumbers,this.emails,this.addresses," +
                    "this.organizations,this.note], false, false);" +
            "} ";
    
    /**
     * Ids restart at 0 for each AddressBook instance, so ids are only unique within one instance.
     */
    public AddressBook(Context context, int id) {
        this.id = id;
        mContext = context;
        mInteger = new AtomicInteger();
        mContactsList = new SparseArray<Contact>();
    }

    /**
     * Returns a JavaScript object literal, not strict JSON: keys are unquoted, strings use single
     * quotes, and save/remove are real function members.
     */
    @JavascriptFunction
    public String create() {
        Contact contact = new Contact(mContext);
        // The id is reserved before the contact is registered so the same number is both the
        // registry key and the id written into the script object.
        int id = mInteger.getAndIncrement();
        mContactsList.put(id, contact);
        
        // The display name is set before generating the text so it appears in the displayName
        // field of the returned literal.
        contact.setDisplayName("xhrd");
        
        String resultString = generateContactsJson(contact);
        // Replacement works on the literal "id:-1"; "hostId:-1" and "addressBookId:-1" are not
        // touched because their "Id" is capitalised, so with id 3 and address book 7 the text
        // starts "{id:3,hostId:-1,addressBookId:7".
        resultString = resultString.replace("id:-1", "id:"+id);
        resultString = resultString.replace("addressBookId:-1", "addressBookId:"+this.id);
        
        return resultString;
    }

    /**
     * 生成联系人的json格式
     */
    private String generateContactsJson(Contact contact){
        // The ten %s slots are filled in order; displayName, nickname and note sit inside single
        // quotes and are inserted as-is, and the last two slots receive saveJson and removeJson so
        // they become methods of the object.
        String CONTACTS_JSON = "{id:-1,hostId:-1,addressBookId:-1, displayName : '%s', name : %s, " +
                       "nickname : '%s', phoneNumbers : %s, " +
                       "emails : %s, addresses : %s, " +
                       "organizations : %s, note : '%s', %s, %s" +
                       "}";
        // Nested name, field, address and organization parts are fixed empty templates;
        // phoneNumbers and emails both receive the same single object, not an array.
        String CONTACTS_NAME_JSON = "{familyName : '', givenName : '', middleName : '', " +
                    "honorificPrefix : '', honorificSuffix : ''}";
        String CONTACTS_FIELD_JSON = "{type : '', value : ''}";
        String CONTACTS_ADDRESS_JSON = "{type : '', streetAddress : '', " +
                    "locality : '', region : '', " +
                    "country : '', postalCode : ''}";
        String CONTACTS_ORGANIZATION_JSON = "{name : '', department : '', title : ''}";
        
        return String.format(CONTACTS_JSON, contact.getDisplayName(), 
                        CONTACTS_NAME_JSON, 
                        contact.getNickName(), 
                        CONTACTS_FIELD_JSON, 
                        CONTACTS_FIELD_JSON, 
                        CONTACTS_ADDRESS_JSON, 
                        CONTACTS_ORGANIZATION_JSON, 
                        contact.getNote(), 
                        saveJson,removeJson);
    }
    
    
    /**
     * params[4] must hold the filter as JSON text; any exception during the scan discards the
     * partial result, shows a toast and returns null.
     */
    @JavascriptFunction
    public JSONArray find(String[] params) {
        // A placeholder Contact is registered under a fresh id even though the results carry ids
        // of their own.
        Contact contact = new Contact(mContext);
        int id = mInteger.getAndIncrement();
        mContactsList.put(id, contact);
        String filter = params[4];
        String name="";
        JSONObject filterJO;
        try {
            filterJO = new JSONObject(filter);
            // optString yields "" when "name" is absent, and if parsing fails name keeps its ""
            // default; either way every contact with a display name matches.
            name=filterJO.optString("name");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        ContentResolver cr = mContext.getContentResolver();
        JSONArray result=new JSONArray();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
        try{
            if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst(); 
            do { 
                String displayName = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME)); 
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)); 
                // Spaces are stripped before matching and in the output, but the filter is not, so
                // "Ann Lee" is returned as "AnnLee" and only a filter such as "AnnLee" or "Ann"
                // matches it.
                if(displayName!=null&& displayName.indexOf(" ")!=-1){
                    displayName=displayName.replaceAll(" ", "");
                }
                if(displayName != null){
                    if(displayName.indexOf(name)>-1||name.length()==0){
                        JSONObject singleContact=new JSONObject();  
                        singleContact.put("displayName", displayName);
                        // Reads the StructuredName data row; only the first row is used, and if
                        // none exists the "name" key is left out entirely.
                        Cursor cu = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
                                null, "contact_id = ? AND mimetype = ?", new String[] {contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
                        //query name
                        if (cu !=null&& cu.getCount() > 0){
                            cu.moveToFirst();
                            // In StructuredName rows data3 is the family name, data2 the given
                            // name, data5 the middle name, data4 the prefix and data6 the suffix.
                            String FamilyName =cu.getString(cu.getColumnIndex("data3"));
                            String GivenName =cu.getString(cu.getColumnIndex("data2"));
                            String MiddleName =cu.getString(cu.getColumnIndex("data5"));
                            String HonorificPrefix =cu.getString(cu.getColumnIndex("data4"));
                            String HonorificSuffix =cu.getString(cu.getColumnIndex("data6"));
                            JSONObject contactsNameJO = new JSONObject();
                            contactsNameJO.put("familyName", FamilyName);
                            contactsNameJO.put("givenName", GivenName);
                            contactsNameJO.put("middleName", MiddleName);
                            contactsNameJO.put("honorificPrefix", HonorificPrefix);
                            contactsNameJO.put("honorificSuffix", HonorificSuffix);
                            singleContact.put("name", contactsNameJO);
                            cu.close();
                            } 
                        //query phoneNumbers
                        singleContact.put("phoneNumbers", new JSONArray());
                        Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null); 
                        if(phones!= null&&phones.moveToFirst()){
                            JSONArray phoneJSONArray = new JSONArray();

                            do{
                                JSONObject phoneNumberJson = new JSONObject();
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // TYPE is stored as a numeric column, so type carries its number
                                // as text, for example "2", not a label.
                                String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                
                                phoneNumberJson.put("value", phoneNumber);
                                phoneNumberJson.put("type", type);
                                phoneJSONArray.put(phoneNumberJson);
                            }while(phones.moveToNext());
                            
                            phones.close();
                            singleContact.put("phoneNumbers", phoneJSONArray);
                        }
                        //email
                        Cursor emails = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);
                        JSONArray jsonArrayEmail = new JSONArray();
                        if(emails!= null&&emails.moveToFirst()){
                            do{
                               JSONObject Emailjson = new JSONObject(); 
                                String emailAddress=emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                String type =emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                Emailjson.put("value", emailAddress);
                                Emailjson.put("type", type);
                                jsonArrayEmail.put(Emailjson);
                            }while(emails.moveToNext());
                        }else{
                            // Unlike phones, a contact without emails gets one placeholder entry
                            // with empty strings rather than an empty array.
                            JSONObject Emailjson = new JSONObject(); 
                            Emailjson.put("value", "");
                            Emailjson.put("type", "");
                            jsonArrayEmail.put(Emailjson);
                        }
                        // Closed after both branches; reaching this line with a null cursor would
                        // throw and fail the whole search.
                        emails.close();
                        singleContact.put("emails", jsonArrayEmail);

                        //address
                        Cursor address = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, 
                                ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null); 
                        JSONArray jsonArrayAddress = new JSONArray();
                        if(address.moveToFirst()){
                            do{
                            // In StructuredPostal rows data2 is the type, data4 the street, data7
                            // the city, data8 the region, data9 the postcode and data10 the
                            // country.
                            String type = address.getString(address.getColumnIndex("data2"));
                            String streetAddress = address.getString(address.getColumnIndex("data4"));
                            String locality = address.getString(address.getColumnIndex("data7"));
                            String country = address.getString(address.getColumnIndex("data10"));
                            String region = address.getString(address.getColumnIndex("data8"));
                            String postalCode = address.getString(address.getColumnIndex("data9"));
                            address.getString(address.getColumnIndex("data1"));
                            JSONObject addressjson = new JSONObject();
                            addressjson.put("type", type);
                            addressjson.put("streetAddress", streetAddress); 
                            addressjson.put("postalCode", postalCode);
                            addressjson.put("region", region);
                            addressjson.put("locality", locality);
                            addressjson.put("country", country);
                            
                            jsonArrayAddress.put(addressjson);
                            }while(address.moveToNext());
                        }else{
                            // As with emails, no address rows produce a single all-empty entry so
                            // script always sees at least one element.
                            JSONObject addressjson = new JSONObject();
                            addressjson.put("type", "");
                            addressjson.put("streetAddress", "");
                            addressjson.put("postalCode", "");
                            addressjson.put("region", "");
                            addressjson.put("locality", "");
                            addressjson.put("country", "");
                            
                            jsonArrayAddress.put(addressjson);
                        }
                        address.close();
                        singleContact.put("addresses", jsonArrayAddress);
                          //organizations
                        Cursor organizations=mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
                                         new String[] {"_id", "data1", "data4", "data5"},
                                         "contact_id=? AND mimetype='vnd.android.cursor.item/organization'", 
                                         new String[] {contactId}, null);
                        JSONArray jsonArrayOrganizations=new JSONArray();
                        if(organizations.moveToFirst()){
                            do{
                            String orgName = organizations.getString(organizations.getColumnIndex("data1")); 
                            String title = organizations.getString(organizations.getColumnIndex("data4"));
                            String department =organizations.getString(organizations.getColumnIndex("data5"));
                                JSONObject organizationsjson=new JSONObject();
                                organizationsjson.put("name", orgName);
                                organizationsjson.put("department", department);
                                organizationsjson.put("title", title);
                                jsonArrayOrganizations.put(organizationsjson);
                            }while(organizations.moveToNext());
                        }else{
                            JSONObject organizationsjson=new JSONObject();
                            organizationsjson.put("name", "");
                            organizationsjson.put("department", "");
                            organizationsjson.put("title", "");
                            jsonArrayOrganizations.put(organizationsjson);
                        }
                        organizations.close();
                        singleContact.put("organizations", jsonArrayOrganizations);
                        
                          //notes
                           
                        Cursor notes = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.CommonDataKinds.Note._ID, ContactsContract.CommonDataKinds.Note.NOTE},
                                    ContactsContract.Data.CONTACT_ID+"=? AND "+
                                    ContactsContract.Data.MIMETYPE+"='"+
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE+"'",
                                    new String[]{ contactId }, null);
                         // Every note row writes the same key, so with several notes the last one
                         // returned wins.
                         if(notes.moveToFirst()){
                             do{
                                 String note=notes.getString(notes.getColumnIndex("data1")); 
                                 singleContact.put("note", note);
                             }while(notes.moveToNext());
                         }else{
                             singleContact.put("note","");
                         }
                         notes.close();
                         Cursor nickName = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.CommonDataKinds.Nickname._ID, ContactsContract.CommonDataKinds.Nickname.NAME},
                                    ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "='" +
                                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'",
                                    new String[]{ contactId }, null);
                         
                         // Same overwrite rule as notes: the last nickname row is the one kept,
                         // and none gives "".
                         if(nickName.moveToFirst()){
                             do{
                                 String nickname=nickName.getString(nickName.getColumnIndex("data1"));
                                 singleContact.put("nickname", nickname);
                             }while(nickName.moveToNext());
                         }else{
                             singleContact.put("nickname","");
                         }
                         nickName.close();
                        // Each match takes a fresh id that is not stored in mContactsList; call()
                        // creates a Contact for it on the first save or remove.
                        singleContact.put("id", mInteger.getAndIncrement());
                        singleContact.put("hostId", this.id);
                        singleContact.put("addressBookId", this.id);
                        // The functions are stored as string values with the "save:" or "remove:"
                        // prefix removed, so each value begins with "function(){".
                        singleContact.put("save", saveJson.replace("save:", ""));
                        singleContact.put("remove", removeJson.replace("remove:", ""));

                        result.put(singleContact); 
                    }
                    }
            } while (cursor.moveToNext()); 
        }
        }catch(Exception e){
            Toast.makeText(mContext, "plugin_contact_find_fail", Toast.LENGTH_SHORT).show();
            result = null;
        }finally{
            // The outer cursor is closed on success and failure alike; inner cursors are closed
            // only on the normal path.
            if(cursor!=null){
            cursor.close();}
        }
    return result;
    }

    /**
     * Expects the array built by saveJson/removeJson: index 0 is the action, 1 the addressBookId,
     * 2 the contact id, then the two caller arguments and the contact fields.
     */
    @JavascriptFunction
    public String call(String[] arguments) {
        // A non-numeric id throws NumberFormatException here before any lookup.
        int id = Integer.parseInt(arguments[2]);
        Contact contact = mContactsList.get(id);
        if(contact == null){
            // The application context is used because the contact may come from find(), which
            // never registered it.
            contact = new Contact(App.getInstance());
            mContactsList.put(id, contact);
        }
        
        String action = arguments[0];
        if("save".equals(action)){
            contact.save(arguments);
        }else if("remove".equals(action)){
            // Only remove returns its own result; save and any unknown action fall through to "0".
            return contact.remove(arguments);
        }
        
        return "0";
    }

    
}
