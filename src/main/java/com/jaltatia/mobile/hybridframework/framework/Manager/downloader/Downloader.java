/*
 * Exposes a "downloader" plugin that lets pages create, list, control and delete download tasks,
 * each identified by an integer id and stored as a DownloaderTaskBean row in a local database.
 * Every known task object sits in mDownloaderArray by id, and each view that touches a task also
 * gets its own id-keyed map, so the listeners that view added can be dropped when it deregisters.
 * createDownload, enumerate and enumerateById return a script defining
 * rd.downloader.taskPool.task<id> from the task's genJson, plus the expression that names that
 * variable or an array of them. onCreate must run before any jsapi call, because it opens the DAO
 * that the other methods use. Database writes are serialized on DB_LOCK.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptConfig;
import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.annotation.JavascriptProperty;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.JSFuncResult;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.util.database.BaseDAOHelper;
import com.jaltatia.mobile.hybridframework.util.database.DBFactory;
import com.jaltatia.mobile.hybridframework.util.database.IDAO;
import com.jaltatia.mobile.hybridframework.util.log.LogFactory;
import com.jaltatia.mobile.hybridframework.util.log.RDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports the task state constants -1 to 5 and an empty taskPool object to the page; taskPool is
 * the object that the generated task<id> variables are assigned into.
 */
@JavascriptConfig(domain = "downloader", properties = {
        @JavascriptProperty(name = "All", value = "-1"),
        @JavascriptProperty(name = "Ready", value = "0"),
        @JavascriptProperty(name = "Downloading", value = "1"),
        @JavascriptProperty(name = "Paused", value = "2"),
        @JavascriptProperty(name = "Aborted", value = "3"),
        @JavascriptProperty(name = "Finished", value = "4"),
        @JavascriptProperty(name = "Error", value = "5"),
        @JavascriptProperty(name = "taskPool", value = "{}")
}, scope = PluginData.Scope.app)
public class Downloader extends InternalPluginBase {

    // Shared logger for every Downloader instance, used for the plugin's task-list and warning
    // messages.
    private static final RDLog log = LogFactory.getLog(Downloader.class);

    // Static, so inserts, updates and deletes from every Downloader instance are serialized; reads
    // such as queryForAll and query are not taken under it.
    private static final Object DB_LOCK = new Object();
    // Assigned in onCreate and closed in onDestroy; every jsapi method reaches it without a null
    // check.
    private IDAO<DownloaderTaskBean> db;
    /**
     * 任务集合(全部任务，包括已经停止、完成、失败的任务)
     */
    private SparseArray<DownloaderTask> mDownloaderArray = new SparseArray<DownloaderTask>();

    /**
     * 与view关联的集合（用来添加完成监听,listener）
     */
    private Map<RDCloudView, SparseArray<DownloaderTask>> mDownloaderTaskMap = new HashMap<RDCloudView, SparseArray<DownloaderTask>>();

    // Next id to hand out, seeded lazily by createDownload from the database; clear sets it back
    // to null so the next create reseeds from the rows that remain.
    private AtomicInteger mInteger;

    // Total limit set by setSpeed; a value below 1 turns the per-task limit off.
    private int mSpeed;//整体下载速度
    // Per-task share of mSpeed computed by caculateSpeedPerTask; 0 means no limit.
    private int mSpeedPerTask;//每任务下载速度

    // Returns the live map itself, so callers see and change the same per-view task maps.
    Map<RDCloudView, SparseArray<DownloaderTask>> getTaskMap() {
        return mDownloaderTaskMap;
    }

    @Override
    public void onCreate(RDCloudView rdCloudView) {
        super.onCreate(rdCloudView);
        // Opens the "downloader" database at version 1, mapped to DownloaderTaskBean, through an
        // empty anonymous subclass of the helper.
        db = DBFactory.newDAO(new BaseDAOHelper<DownloaderTaskBean>(App.getInstance(), "downloader", 1, DownloaderTaskBean.class) {
        });
    }

    /**
     * 设置同时执行的下载任务最大个数(jsapi)
     */
    @JavascriptFunction(name = "setMaxRunningSize")
    public void setMaxRunningSize(String[] params) {
        // Parameters after the first are ignored; a non-numeric size is only logged, and the pool
        // size is passed on unchecked.
        if (params.length >= 1) {
            try {
                int maxRunningSize = Integer.parseInt(params[0]);
                DownloaderTask.setCorePoolSize(maxRunningSize);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "runningSize is not number", e);
            }
        }
    }

    /**
     * 创建下载任务(jsapi)
     */
    @JavascriptFunction(name = "createDownload", hasReturn = true, convertJS = true)
    public JSFuncResult createDownload(RDCloudView target, String[] params) {
        // Needs the url and an options JSON string; with fewer parameters the call returns an
        // empty result.
        if (params.length >= 2) {
            // Seeding example: if the database holds ids 3 and 7, the "id desc" query limited to
            // "1" returns 7, so the next id is 8; an empty table starts at 1.
            if (mInteger == null) {
                mInteger = new AtomicInteger();
                mInteger.set(1);
                List<DownloaderTaskBean> beans = db.queryForAll(null, null, "id desc", "1");
                if (!beans.isEmpty()) {
                    mInteger.set(beans.get(0).id + 1);
                }
            }
            String url = params[0];
            String optionJson = params[1];
            try {
                JSONObject object = new JSONObject(optionJson);
                String method = object.optString("method", "GET");
                // filePath is required: a missing key throws JSONException and the call returns an
                // empty result. A missing timeout or retry counts as 0, the default.
                String fileProtocolPath = object.getString("filePath");
                int timeout = object.optInt("timeout");
                int retry = object.optInt("retry");
                if (TextUtils.isEmpty(fileProtocolPath)) {
                    return new JSFuncResult("", "");
                }
                // The task downloads to the resolved path, while the option keeps the protocol
                // form the page passed; the duplicate check uses the resolved path.
                String filePath = ResManagerFactory.getResManager().getPath(target, fileProtocolPath);
                DownloaderTaskBean bean = db.query("url=? and filePath=?", new String[]{url, filePath}, null);
                // 检查是否存在相同url的任务
                if (bean != null) {
                    // A task with the same url and resolved path is returned through enumerateById
                    // as it is, so the new method, timeout and retry are not applied to it.
                    return enumerateById(target, new String[]{bean.id + ""});
                }
                // Method names are compared case-insensitively, so "post" is kept as given, while
                // anything else, such as "PUT", becomes GET.
                if (!"GET".equalsIgnoreCase(method) && !"POST".equalsIgnoreCase(method)) {
                    method = "GET";
                }
                // Only zero is replaced: {"filePath":"x"} gives timeout 120 and retry 3, but
                // negative values are kept.
                if (timeout == 0) {
                    timeout = 120;
                }
                if (retry == 0) {
                    retry = 3;
                }
                DownloadOption option = new DownloadOption(method, fileProtocolPath, timeout, retry);
                // Returns the current counter and then advances it, so two creates in a row get
                // ids such as 8 and 9.
                int id = mInteger.getAndIncrement();
                DownloaderTask task = new DownloaderTask(id, getId(), url, filePath, option, this);
                mDownloaderArray.put(task.getId(), task);
                //rdCloudView与task关联
                linkTask(task, target);
                // The row is inserted only after the task is in memory and linked to the calling
                // view.
                putDownloaderTaskOnDB(task);
                // For id 8 the script is rd.downloader.taskPool.task8 = {method : "GET", ...}, and
                // the returned value is the variable name, which the page resolves after the
                // script runs.
                String preScript = RD_DOWNLOADER_TASK_X + id + " = " + task.genJson();
                return new JSFuncResult(preScript, RD_DOWNLOADER_TASK_X + id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSFuncResult("", "");
    }

    /**
     * 下载任务回调（jsapi）
     */
    @JavascriptFunction(name = "downloadCall")
    public void downloadCall(RDCloudView target, String[] params) {
        // params[0] is the command and params[1] the task id; the listener commands also read
        // params[2] as the callback.
        if (params.length >= 2) {
            String method = params[0];
            int id = 0;
            try {
                id = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
                return;
            }
            // An unknown id or unknown command does nothing.
            DownloaderTask task = mDownloaderArray.get(id);
            if (task != null) {
                if ("start".equals(method)) {
                    // start and resume may return a replacement task object; when they do, it
                    // takes the old object's place under the same id and is linked to this view,
                    // and null keeps the current object.
                    DownloaderTask newTask = task.start();
                    if (newTask != null) {
                        mDownloaderArray.put(task.getId(), newTask);
                        //rdCloudView与task关联
                        linkTask(newTask, target);
                    }
                    log.i("mDownloaderArray:" + mDownloaderArray);
                } else if ("pause".equals(method)) {
                    task.pause();
                } else if ("resume".equals(method)) {
                    DownloaderTask newTask = task.resume();
                    if (newTask != null) {
                        mDownloaderArray.put(task.getId(), newTask);
                        //rdCloudView与task关联
                        linkTask(newTask, target);
                    }
                    log.i("mDownloaderArray:" + mDownloaderArray);
                } else if ("abort".equals(method)) {
                    task.abort();
                } else if ("addEventListener".equals(method)) {
                    task.addEventListener(target, params[2]);
                } else if ("removeEventListener".equals(method)) {
                    task.removeEventListener(target);
                } else if ("addCompletedListener".equals(method)) {
                    task.addCompletedListener(target, params[2]);
                } else if ("removeCompletedListener".equals(method)) {
                    task.removeCompletedListener(target);
                }
            }
        }
    }

    @JavascriptFunction(name = "startAll")
    public void startAll(RDCloudView target, String[] params) {
        // Every database row is started, not only paused ones; rows without an in-memory task are
        // rebuilt from the bean and linked to this view first.
        List<DownloaderTaskBean> beans = db.queryForAll();
        if (!beans.isEmpty()) {
            for (DownloaderTaskBean bean : beans) {
                log.i("db--》bean：" + bean);
                DownloaderTask downloaderTask = mDownloaderArray.get(bean.id);
                if (downloaderTask == null) {
                    downloaderTask = genTaskByBean(bean);
                    mDownloaderArray.put(bean.id, downloaderTask);
                    linkTask(downloaderTask, target);
                }
                DownloaderTask task = downloaderTask.start();
                if (task != null) {
                    mDownloaderArray.put(downloaderTask.getId(), task);
                    linkTask(task, target);
                }
            }
        }
    }

    /**
     * 遍历任务集合（仅仅只是遍历从数据库取出的任务数据，并不对其他数据进行查询，即只创建任务对象，以javascript变量的形式返回，不去启动和回调）(jsapi)
     */
    @JavascriptFunction(name = "enumerate", hasReturn = true, convertJS = true)
    public JSFuncResult enumerate(RDCloudView target, String[] params) {
        // Without a state parameter, the page gets an empty array expression and no script.
        if (params.length == 0) {
            return new JSFuncResult("", "[]");
        } else {
            int state = 0;
            try {
                state = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
                return new JSFuncResult("", "[]");
            }
            List<DownloaderTaskBean> beans;
            // -1 表示全部状态
            if (state == DownloaderTask.STATE_ALL) {
                beans = db.queryForAll();
            } else {
                beans = db.queryForAll("state=?", new String[]{state + ""}, null);
            }
            if (beans.isEmpty()) {
                return new JSFuncResult("", "[]");
            } else {
                StringBuilder downArray = new StringBuilder("[");
                StringBuilder js = new StringBuilder();
                // Only tasks not yet linked to this view get a variable definition in the script;
                // tasks already in its map are only named in the returned array.
                SparseArray<DownloaderTask> tasks = mDownloaderTaskMap.get(target);
                for (DownloaderTaskBean bean : beans) {
                    DownloaderTask task = null;
                    if (tasks != null) {
                        task = tasks.get(bean.id);
                    }
                    if (task == null) {
                        task = mDownloaderArray.get(bean.id);
                        if (task == null) {
                            task = genTaskByBean(bean);
                            mDownloaderArray.put(task.id, task);
                        }
                        //rdCloudView和task建立关系
                        linkTask(task, target);
                        js.append(RD_DOWNLOADER_TASK_X).append(task.id)
                                .append(" = ").append(task.genJson()).append(";");
                    }

                    downArray.append(RD_DOWNLOADER_TASK_X).append(task.id)
                            .append(",");
                }
                // Drops the trailing comma, so tasks 2 and 5 give
                // [rd.downloader.taskPool.task2,rd.downloader.taskPool.task5].
                if (downArray.charAt(downArray.length() - 1) == ',') {
                    downArray.deleteCharAt(downArray.length() - 1);
                }
                return new JSFuncResult(js.toString(), downArray.append("]").toString());
            }
        }
    }

    /**
     * 按id取得下载任务，以javascript变量的形式返回(jsapi)
     */
    @JavascriptFunction(name = "enumerateById", hasReturn = true, convertJS = true)
    public JSFuncResult enumerateById(RDCloudView target, String[] params) {
        // Looks in the view's own map, then the shared array, then the database, and rebuilds the
        // task from its row only in that last case.
        if (params.length == 0) {
            return new JSFuncResult("", "");
        } else {
            String preScript = "";
            int id = 0;
            try {
                id = Integer.parseInt(params[0]);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
                return new JSFuncResult("", "");
            }
            //优先取与rdCloudview关联的任务
            DownloaderTask task = null;
            if (mDownloaderTaskMap.containsKey(target)) {
                // A task already linked to this view is returned with an empty preScript, so the
                // page must already hold its variable.
                task = mDownloaderTaskMap.get(target).get(id);
            }
            if (task == null) {
                //下载任务集合中已经存在该id的任务
                task = mDownloaderArray.get(id);
                if (task == null) {
                    //下载任务集合中找不到该id的任务，从数据库中取出，创建一个新的任务
                    DownloaderTaskBean bean = queryDownloaderTaskFromDBById(id);
                    if (bean != null) {
                        task = genTaskByBean(bean);
                        if (task != null) {
                            mDownloaderArray.put(bean.id, task);
                            //与relationview建立联系
                            linkTask(task, target);
                            preScript = RD_DOWNLOADER_TASK_X + id + " = " + task.genJson();
                        }
                    }
                } else {
                    //与relationview建立联系
                    linkTask(task, target);
                    preScript = RD_DOWNLOADER_TASK_X + id + " = " + task.genJson();
                }
            }
            // An id absent from memory and the database, or whose row cannot be rebuilt, gives an
            // empty result.
            return task != null ? new JSFuncResult(preScript, RD_DOWNLOADER_TASK_X + id) : new JSFuncResult("", "");
        }
    }

    /**
     * 清空任务 (jsapi)
     */
    @JavascriptFunction(name = "clear")
    public void clear(RDCloudView target, String[] params) {
        // Deletes the matching database rows first, then aborts matching in-memory tasks, and
        // removes them only after the scan so that removal does not shift the SparseArray indices
        // mid-loop.
        if (params.length != 0) {
            int state = 0;
            try {
                state = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
                return;
            }
            //先将数据库中的数据删除
            removeDownloaderTaskFromDBByState(state);
            //清空数量记录，每次都清空了，所以直接置为null
            mInteger = null;
            if (mDownloaderArray.size() == 0) {
                log.w("本地没有可清除的下载任务");
            } else {
                List<Integer> idList = new ArrayList<Integer>();
                DownloaderTask task;
                int key;
                for (int i = 0; i < mDownloaderArray.size(); i++) {
                    key = mDownloaderArray.keyAt(i);
                    task = mDownloaderArray.get(key);
                    // Matches against each task's current in-memory state, which can differ from
                    // the state in its deleted row.
                    if (task != null && (state == DownloaderTask.STATE_ALL || state == task.getState())) {
                        task.abort();
                        idList.add(task.getId());
                    }
                }
                // For ids 2 and 5 the script is function(){delete
                // rd.downloader.taskPool.task2;delete rd.downloader.taskPool.task5;}; it is sent
                // even if no task matched.
                StringBuilder js = new StringBuilder("function(){");
                for (int id : idList) {
                    removeDownloaderTask(id);
                    js.append("delete ").append(RD_DOWNLOADER_TASK_X).append(id).append(";");
                }
                js.append("}");
                jsCallback(target, false, js.toString());
            }
        }
    }

    /**
     * 删除id为**的任务 (jsapi)
     */
    @JavascriptFunction(name = "remove")
    public void remove(RDCloudView target, String[] params) {
        // A task in memory is aborted, removed everywhere, and its variable deleted on the page;
        // otherwise only its database row is deleted and no script is sent.
        if (params.length != 0) {
            int id = 0;
            try {
                id = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
                return;
            }
            if (mDownloaderArray.size() == 0) {
                log.w("本地没有可清除的下载任务");
                //数据库中也有可能存在
                removeDownloaderTaskFromDB(id);
            } else {
                DownloaderTask task = mDownloaderArray.get(id);
                if (task != null) {
                    task.abort();
                    removeDownloaderTask(id);
                    jsCallback(target, true, "function(){delete " + RD_DOWNLOADER_TASK_X + id + ";}");
                } else {
                    log.w("没有id为" + id + "的下载任务");
                    //数据库中也有可能存在
                    removeDownloaderTaskFromDB(id);
                }
            }
        }
    }


    /**
     * 控制下载速度（jsapi）
     */
    @JavascriptFunction(name = "setSpeed")
    public void setSpeed(String[] params) {
        // Recomputes the share straight away, using the number of tasks loading at that moment.
        if (params.length != 0) {
            try {
                mSpeed = Integer.parseInt(params[0]);
                caculateSpeedPerTask();
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "params is invalid value", e);
            }
        }
    }

    // Read-only accessor for the share last computed by caculateSpeedPerTask.
    public int getmSpeedPerTask() {
        return mSpeedPerTask;
    }

    // 将整体速度平分给正在下载(状态1)的任务
    void caculateSpeedPerTask() {
        // Example: a limit of 300 gives 300 to a single loading task and 100 each to three; with a
        // limit of 100 and three loading tasks, integer division gives 33.
        if (mSpeed < 1) {
            mSpeedPerTask = 0;
            return;
        }
        int count = 0;
        int key;
        for (int i = 0; i < mDownloaderArray.size(); i++) {
            key = mDownloaderArray.keyAt(i);
            if (mDownloaderArray.get(key).getState() == DownloaderTask.State.LOADING) {
                count++;
            }
        }

        if (count < 2) {
            mSpeedPerTask = mSpeed;
        } else if (mDownloaderArray.size() > 0) {
            mSpeedPerTask = mSpeed / count;
        } else {
            mSpeedPerTask = mSpeed;
        }
    }

    // Left empty, so this plugin adds no method properties to the plugin data.
    @Override
    protected void addMethodProp(PluginData pluginData) {

    }

    @Override
    public void onRegistered(RDCloudView rdCloudView) {
        // Adds nothing to the base class on registration; cleanup happens on deregistration.
        super.onRegistered(rdCloudView);
    }

    @Override
    public void onDeregistered(RDCloudView rdCloudView) {
        // Removes only the listeners this view added and forgets its map; the tasks stay in
        // mDownloaderArray and in the database and keep their state.
        super.onDeregistered(rdCloudView);
        SparseArray<DownloaderTask> tasks = mDownloaderTaskMap.get(rdCloudView);
        if (tasks != null) {
            int key;
            DownloaderTask task;
            for (int i = 0; i < tasks.size(); i++) {
                key = tasks.keyAt(i);
                task = tasks.get(key);
                if (task != null) {
                    task.removeListenersByRDCloudView(rdCloudView);
                }
            }
            mDownloaderTaskMap.remove(rdCloudView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the DAO opened in onCreate; jsapi calls after this point would use a closed
        // database.
        db.close();
    }

    // Returns the row for this id, or null when no row matches, which enumerateById checks.
    DownloaderTaskBean queryDownloaderTaskFromDBById(int id) {
        return db.query("id=?", new String[]{id + ""}, null);
    }


    // Writes a new row built from the task's current fields and serialized option.
    void putDownloaderTaskOnDB(DownloaderTask task) {
        synchronized (DB_LOCK) {
            db.insert(genBeanByTask(task));
        }
    }

    // Rewrites every column of the row with the same id from the task's current fields.
    void updateDownloaderTaskOnDB(DownloaderTask task) {
        synchronized (DB_LOCK) {
            db.update("id=?", new String[]{task.id + ""}, genBeanByTask(task));
        }
    }

    /**
     * 删除任务（包括数据库，relationview）
     */
    void removeDownloaderTask(int id) {
        // Drops the task from memory, the database and every view's map, so no later lookup can
        // find it by this id.
        mDownloaderArray.remove(id);
        //数据库
        removeDownloaderTaskFromDB(id);
        //Relation
        Set<Map.Entry<RDCloudView, SparseArray<DownloaderTask>>> set = mDownloaderTaskMap.entrySet();
        SparseArray<DownloaderTask> tasks;
        for (Map.Entry<RDCloudView, SparseArray<DownloaderTask>> m : set) {
            tasks = m.getValue();
            tasks.remove(id);
        }
    }

    void removeDownloaderTaskFromDB(int id) {
        synchronized (DB_LOCK) {
            db.delete("id=?", new String[]{id + ""});
        }
    }

    // State -1 empties the whole table; other values delete only rows stored with that state.
    void removeDownloaderTaskFromDBByState(int state) {
        synchronized (DB_LOCK) {
            if (state == DownloaderTask.STATE_ALL) {
                db.delete();
            } else {
                db.delete("state=?", new String[]{state + ""});
            }
        }
    }

    // Creates the view's map on first use; putting an existing id replaces the entry, so a newer
    // task object supersedes the older one for this view.
    private void linkTask(DownloaderTask task, RDCloudView target) {
        SparseArray<DownloaderTask> rdCloudViewSparseArray = mDownloaderTaskMap.get(target);
        if (rdCloudViewSparseArray == null) {
            rdCloudViewSparseArray = new SparseArray<DownloaderTask>();
            mDownloaderTaskMap.put(target, rdCloudViewSparseArray);
        }
        rdCloudViewSparseArray.put(task.id, task);
    }

    // The option is stored as genJson's text, with unquoted keys, which genTaskByBean parses back
    // with JSONObject.
    DownloaderTaskBean genBeanByTask(DownloaderTask task) {
        DownloaderTaskBean bean = new DownloaderTaskBean();
        bean.id = task.id;
        bean.downloadedSize = task.downloadedSize;
        bean.filePath = task.filePath;
        bean.isRangesAcceptable = task.isRangesAcceptable;
        bean.state = task.state;
        bean.totalSize = task.totalSize;
        bean.url = task.url;
        bean.option = task.option.genJson();
        return bean;
    }

    // Missing option keys fall back to GET, an empty path, 120 and 3; unreadable option text is
    // logged and gives null.
    DownloaderTask genTaskByBean(DownloaderTaskBean bean) {
        DownloaderTask task = null;
        try {
            JSONObject json = new JSONObject(bean.option);
            DownloadOption option = new DownloadOption(json.optString("method", "GET"), json.optString("filePath"),
                    json.optInt("timeout", 120),
                    json.optInt("retry", 3));
            task = new DownloaderTask(bean.id, getId(), bean.url, bean.filePath, option, this);
            // Restores the stored state and progress fields, so a rebuilt task reports the same
            // state and sizes as before.
            task.state = bean.state;
            task.downloadedSize = bean.downloadedSize;
            task.totalSize = bean.totalSize;
            task.isRangesAcceptable = bean.isRangesAcceptable;
        } catch (Exception e) {
            task = null;
            e.printStackTrace();
        }
        return task;
    }

    // Prefix of each task's page variable: adding the id 8 gives rd.downloader.taskPool.task8.
    static final String RD_DOWNLOADER_TASK_X = "rd.downloader.taskPool.task";
}
