/*
 * Wraps one SQLite database for a JavaScript bridge and returns every result as a string that the
 * page side evaluates or parses. The constructor opens the database, and the transaction and SQL
 * methods then act on it, mostly reporting "1" or "0". selectSql keeps each query's Cursor in a
 * map under a counter id. It returns a JS object whose methods call back through cursorCall with
 * this database's id and that cursor id, and call() then handles them. innerSelectSql instead
 * reads all rows at once into a JS array literal and closes its cursor.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.SparseArray;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class MyDatabase{
    /**
     * Template with sixteen %d slots, filled in pairs of (database id, cursor id) by replace with
     * num 8. getCount parses the reply as an int, and the moveTo methods compare it with '1'.
     * getAll tries eval on the returned literal and falls back to the raw string.
     */
    protected static final String CURSOR_JS = "{getCount:function(){return parseInt(rd.require('dataBase').cursorCall(%d, 'getCount', %d, arguments[0]));}," +
                                               "get:function(){return rd.require('dataBase').cursorCall(%d, 'get', %d, arguments[0]);}," +
                                               "getAll:function(){var ret = rd.require('dataBase').cursorCall(%d, 'getAll', %d, arguments[0]); try{return eval('('+ret+')');}catch(e){return ret;}}," +
                                               "moveToNext:function(){return rd.require('dataBase').cursorCall(%d, 'moveToNext', %d, arguments[0])=='1';}," +
                                               "moveToPrevious:function(){return rd.require('dataBase').cursorCall(%d, 'moveToPrevious', %d, arguments[0])=='1';}," +
                                               "moveToFirst:function(){return rd.require('dataBase').cursorCall(%d, 'moveToFirst', %d, arguments[0])=='1';}," +
                                               "moveToLast:function(){return rd.require('dataBase').cursorCall(%d, 'moveToLast', %d, arguments[0])=='1';}," +
                                               "close:function(){rd.require('dataBase').cursorCall(%d, 'close', %d, arguments[0]);},}";

    /**
     * Source of cursor ids for this database, starting at 0 and never reused.
     */
    private AtomicInteger mInteger = new AtomicInteger();
    /**
     * Open cursors by id; an entry leaves only when JS calls close on that cursor.
     */
    private SparseArray<Cursor> mCursorMap = new SparseArray<Cursor>();
    private SQLiteDatabase mDB;
    /**
     * Set after rollback has ended the transaction, so the next commit skips
     * setTransactionSuccessful; beginTransaction clears it.
     */
    private boolean isRollback = false;
    /**
     * This database's id in the plugin's map; it is embedded in cursor JS so cursor callbacks can
     * find this instance again.
     */
    private int mId;
    public MyDatabase(RDCloudView rdCloudView, int id, String dbName){
        mId = id;
        String path = ResManagerFactory.getResManager().getPath(rdCloudView, dbName);
        // An absolute path from the resource manager is opened as a file; any other result opens
        // dbName in the app's private database storage.
        if(path.startsWith("/")){
            mDB = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        }else{
            mDB = App.getInstance().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        }
    }

    public boolean isOpen(){
        return mDB != null && mDB.isOpen();
    }

    /**
     * Runs a cursor method chosen by name. An unknown cursor id or method yields null, and so does
     * close. For get, params[0] must be a numeric column index, or parseInt throws.
     */
    public String call(String method, int id, String[] params){
        String str = null;
        Cursor cursor = mCursorMap.get(id);
        if(cursor != null){
            if("getCount".equals(method)){
                str = cursor.getCount() + "";
            }else if("get".equals(method)){
                int index = Integer.parseInt(params[0]);
                str = cursor.getString(index);
            }else if("getAll".equals(method)){
                str = convertColumnToJS(cursor);
            }else if("moveToNext".equals(method)){
                // Booleans travel as "1"/"0", matching the =='1' test in CURSOR_JS.
                str = cursor.moveToNext() ? "1" : "0";
            }else if("moveToPrevious".equals(method)){
                str = cursor.moveToPrevious() ? "1" : "0";
            }else if("moveToFirst".equals(method)){
                str = cursor.moveToFirst() ? "1" : "0";
            }else if("moveToLast".equals(method)){
                str = cursor.moveToLast() ? "1" : "0";
            }else if("close".equals(method)){
                cursor.close();
                mCursorMap.remove(id);
            }
        }
        return str;
    }

    public String close(){
        mDB.close();
        return "1";
    }

    public String deleteDatabase(){
        // The path is read before closing, because the file is deleted only after close.
        File file = new File(mDB.getPath());
        String res = close();
        file.delete();
        return res;
    }

    public String beginTransaction(){
        mDB.beginTransaction();
        isRollback = false;
        return "1";
    }

    /**
     * Returns "1" once endTransaction completes, or "0" if either call throws
     * IllegalStateException.
     */
    public String commit(){
        String ret = "0";
        try {
            if(isRollback) {
                mDB.endTransaction();
            } else{
                mDB.setTransactionSuccessful();
                mDB.endTransaction();
            }
            ret = "1";
        }catch (IllegalStateException e){
        }
        return ret;
    }

    /**
     * Ends the transaction without marking it successful, so changes since beginTransaction are
     * discarded. It returns "1" even if ending throws.
     */
    public String rollback(){
        try {
            mDB.endTransaction();
            isRollback = true;
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        return "1";
    }

    public String executeSql(String[] params){
        // The SQL is at params[2], after the method name and database id that the JS wrapper sends
        // first.
        String sql = params[2];
        String ret = "0";
        try {
            // Any RuntimeException from execSQL, such as a SQL error, leaves the result at "0".
            mDB.execSQL(sql);
            ret = "1";
        }catch (RuntimeException e){
        }
        return ret;
    }

    public String selectSql(String[] params){
        String sql = params[2];
        String ret;
        try {
            Cursor cursor = mDB.rawQuery(sql, null);
            // The cursor stays open and registered until JS calls close on it.
            int id = mInteger.getAndIncrement();
            mCursorMap.put(id, cursor);
            // Example: database 2 and cursor 5 turn every cursorCall(%d, ..., %d) into
            // cursorCall(2, 'getCount', 5, ...) and so on.
            ret = replace(CURSOR_JS, mId, id, 8);
        }catch (RuntimeException e){
            // The message is quoted as a JSON string, so evaluating the result in JS yields an
            // Error object.
            ret = String.format("new Error(%s)", JSONObject.quote(e.getMessage()));
        }
        return ret;
    }

    /**
     * Builds an argument array that alternates find and replace, num times, so the %d slots fill
     * in pairs; num 8 gives the 16 arguments the template needs.
     */
    private String replace(String str, Object find, Object replace, int num){
        Object[] finds = new Object[num*2];
        for(int i=0;i<finds.length;i+=2){
            finds[i] = find;
            finds[i+1] = replace;
        }
        return String.format(str, finds);
    }

    /**
     * Wraps a value as a single-quoted JS string literal, escaping characters that would break it.
     */
    private static String toJSString(String value){
        // A SQL NULL read as a string becomes the text 'null', not JS null.
        if(value == null){
            return "'null'";
        }
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r") + "'";
    }

    /**
     * Turns the current row into a JS object literal keyed by column name, for example columns
     * id=3 and name=Ann give {'id':3,'name':'Ann'}.
     */
    private String convertColumnToJS(Cursor cursor){
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        String column;
        for(int i=0;i<cursor.getColumnCount();i++){
            column = cursor.getColumnName(i);
            sb.append(toJSString(column)).append(':');
            // getType is only called on Honeycomb and later; on older versions every value is read
            // as a string.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        sb.append(cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        // A blob column throws and aborts the whole conversion.
                        throw new UnsupportedOperationException("blob is not supported now.");
                    case Cursor.FIELD_TYPE_INTEGER:
                        sb.append(cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        sb.append("null");
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        sb.append(toJSString(cursor.getString(i)));
                        break;
                }
            }else{
                sb.append(toJSString(cursor.getString(i)));
            }
            sb.append(',');
        }
        // Drops the trailing comma; a row with no columns stays "{}".
        if(sb.charAt(sb.length() - 1) == ','){
            sb.deleteCharAt(sb.length()-1);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Reads every row of the query into a JS array of row objects; an empty result gives "[]".
     */
    String innerSelectSql(String[] params){
        String sql = params[2];
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Cursor cursor = mDB.rawQuery(sql, null);
        while(cursor.moveToNext()){
            stringBuilder.append(convertColumnToJS(cursor));
            stringBuilder.append(",");
        }
        if(stringBuilder.charAt(stringBuilder.length()-1) == ','){
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
        }
        cursor.close();
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
