/*
 * Exposes SQLite databases to JavaScript as an app-scoped plugin. open creates a MyDatabase under
 * a counter id and returns a JS object literal with that id and this plugin's id. That object's
 * methods call back into call with a method name and the database id. call checks isOpen before
 * transaction and SQL work, but not for close or deleteDataBase. cursorCall takes cursor
 * operations from the objects that selectSql returns and passes them to the matching MyDatabase.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.database;

import android.util.SparseArray;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class dataBase extends InternalPluginBase {
    /**
     * The two %d slots take the database id and the plugin id (hostId). close, deleteDataBase and
     * executeSql parse the reply as an int. beginTransaction, commit and rollback discard it.
     * selectSql and selectAll return it unchanged, and return undefined when called without an SQL
     * argument.
     */
    private static final String DB_JS = "{id:%d,hostId:%d,close:function(){var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['close',this.id], true, false);return parseInt(ret);}," +
                                                        " deleteDataBase:function(){var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['deleteDataBase',this.id], true, false);return parseInt(ret);}," +
                                                        " beginTransaction:function(){exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['beginTransaction',this.id], false, false);}," +
                                                        " commit:function(){exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['commit',this.id], false, false);}," +
                                                        " rollback:function(){exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['rollback',this.id], false, false);}," +
                                                        " executeSql:function(){if (arguments == null || arguments.length == 0)return;" +
                                                        " var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['executeSql',this.id,arguments[0]], true, false);return parseInt(ret);}," +
                                                        " selectSql:function(){if (arguments == null || arguments.length == 0)return;" +
                                                        " var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['selectSql',this.id, arguments[0]], true, true);return ret;}," +
                                                        " selectAll:function(){if (arguments == null || arguments.length == 0)return;" +
                                                        " var ret = exec('RDCloud://com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase/call/'+this.hostId, ['selectAll',this.id, arguments[0]], true, true);return ret;}" +
                                                        "}";

    /**
     * Source of database ids, starting at 0 for each plugin instance.
     */
    private AtomicInteger mInteger = new AtomicInteger();
    /**
     * Databases by id; only deleteDataBase removes one, so after close the entry remains and later
     * calls get the not-opened error.
     */
    private SparseArray<MyDatabase> mDBMap = new SparseArray<MyDatabase>();

    @Override
    public PluginData.Scope getScope() {
        return PluginData.Scope.app;
    }

    @Override
    public void addMethodProp(PluginData data) {
        data.addMethod("open", true);
        data.addMethod("call", new String[]{"method", "id"}, false, true);
        data.addMethod("cursorCall", new String[]{"dbId", "method", "curId"}, true, false);
    }

    @JavascriptFunction
    public String open(RDCloudView rdCloudView, String[] params){
        String dbName = params[0];
        int id = mInteger.getAndIncrement();
        MyDatabase db = new MyDatabase(rdCloudView, id, dbName);
        mDBMap.put(id, db);
        // Example: the first open with plugin id 7 gives {id:0,hostId:7,...}.
        return String.format(DB_JS, id, getId());
    }

    private String replace(String str, Object replace, int num){
        Object[] finds = new Object[num];
        for(int i=0;i<finds.length;i++){
            finds[i] = replace;
        }
        return String.format(str, finds);
    }

    @JavascriptFunction
    public String call(RDCloudView rdCloudView, String[] params){
        String method = params[0];
        // params[1] is the database id; a non-numeric value throws NumberFormatException.
        int id = Integer.parseInt(params[1]);
        MyDatabase db = mDBMap.get(id);
        String str = null;
        // An unknown database id returns null.
        if(db == null){
        }else if("close".equals(method)){
            str = db.close();
        }else if("deleteDataBase".equals(method)){
            // The entry is removed before deletion, so the id no longer resolves afterwards.
            mDBMap.remove(id);
            str = db.deleteDatabase();
        }else if("beginTransaction".equals(method)){
            // For a closed database, returns a JS Error expression instead of running the
            // operation.
            str = db.isOpen() ? db.beginTransaction() : "new Error('database is not opened.')";
        }else if("commit".equals(method)){
            str = db.isOpen() ? db.commit() : "new Error('database is not opened.')";
        }else if("rollback".equals(method)){
            str = db.isOpen() ? db.rollback() : "new Error('database is not opened.')";
        }else if("executeSql".equals(method)){
            str = db.isOpen() ? db.executeSql(params) : "new Error('database is not opened.')";
        }else if("selectSql".equals(method)){
            str = db.isOpen() ? db.selectSql(params) : "new Error('database is not opened.')";
        }else if("selectAll".equals(method)){
            str = db.isOpen() ? db.innerSelectSql(params) : "new Error('database is not opened.')";
        }else{
            // An unrecognised method name gets a fixed string rather than null.
            str = "aaaaa";
        }

        return str;
    }

    @JavascriptFunction
    public String cursorCall(int dbId, String method, int curId, String[] params){
        MyDatabase db = mDBMap.get(dbId);
        // Up to three leading entries are dropped, so params ["2","get","5","1"] become ["1"] and
        // the column index reaches MyDatabase.call as params[0].
        ArrayList<String> paList = new ArrayList<String>(Arrays.asList(params));
        int num = params.length < 3 ? params.length : 3;
        for(int i=0;i<num;i++){
            paList.remove(0);
        }
        // An unknown database id returns null without touching any cursor.
        return db == null ? null : db.call(method, curId, paList.toArray(new String[paList.size()]));
    }
}
