/*
 * Checks a configured server for a newer full or incremental package, then downloads it or unzips
 * it into the app's resource folder and reports back to JavaScript or the user. checkVersion posts
 * a JSON request to the meta-data url, and the callback from getRequestCallBack parses the reply.
 * With a view or a JS success callback it reports the reply to JavaScript; otherwise it shows a
 * dialog whose download button calls download. download starts DownloadServices and registers a
 * DownloadReceiver, which promotes the pending increment id and reloads the app when the file
 * arrives. The steps share instance fields (increment id, url, callback names) and the
 * "IncrementUpdate" SharedPreferences, so checkVersion must run before download or unZipUpdate for
 * those values to come from the server.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudContainer;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Constants;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.I18n;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.ShowDialog;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.HttpUtils;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.RequestParams;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.ResponseInfo;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.callback.RequestCallBack;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.client.HttpRequest;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.exception.HttpException;
import com.jaltatia.mobile.hybridframework.framework.Manager.zip.ZipUtils;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDApplicationInfo;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.util.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleUpdate extends InternalPluginBase {

    private static final String TAG = ModuleUpdate.class.getSimpleName();
    /**
     * Replaced on each download call and set back to null by unRegisterReceiver after the first
     * broadcast it handles.
     */
    private DownloadReceiver mDownloadReceiver;
    /**
     * Built during class initialization, so its field initializers, including the meta-data lookup
     * for BASE_URL, run then and need RDCloudApplication.getApp() to be available.
     */
    private static final ModuleUpdate mModuleUpdate = new ModuleUpdate();
    private String mFileName = "module_update.zip";
    /**
     * Passed with mFileName to DownloadServices as the "dest" and "fileName" extras.
     */
    private String mDest = Constants.SDPATH + "/xhrdDownload";
    private String mSrc;
    private String mSucFunc;
    /**
     * Error callback name, written by checkVersion (second param) and download (third param) and
     * read by the callback, unZipUpdate's caller-free paths and the receiver's error branch.
     */
    private String mErrFunc;
    /**
     * Set from checkVersion's first param; when non-empty and there is no view, results go to
     * JavaScript instead of a native dialog.
     */
    private String mSuccess;
    /**
     * Controls only the "no new version" toast after a non-success response code.
     */
    private boolean isNewVersionHint = true;
    /**
     * Starts from the committed "mIncrementId" preference, is overwritten by the server reply, is
     * sent to the download service, and is written back after unzip; it is placed unquoted into
     * request and callback JSON, so it must be numeric text.
     */
    private String mIncrementId = "0";
    /**
     * Cleared at the start of every reply and filled from the reply's "url" field.
     */
    private String mDownloadUrl = "";
    /**
     * True only after checkVersion was called with null params; it adds a third "no prompt" button
     * to the update dialog.
     */
    private boolean isShowNoPrompt = false;
    /**
     * Opened lazily from "IncrementUpdate"; stays null until checkVersion, the no-prompt button or
     * the receiver opens it, and several writes are skipped while it is null.
     */
    private SharedPreferences mSp;
    /**
     * Read once per instance from the manifest meta-data; empty or null makes checkVersion return
     * at once.
     */
    private String BASE_URL = getVersionUpdateUrl();
    /**
     * Broadcast actions that DownloadReceiver listens for; the error action is this value with
     * "ERROR" appended.
     */
    public static final String DOWNLOAD_FINISHED = "com.jaltatia.mobile.hybridframework.framework.Manager.module.ModuleUpdate";
    /**
     * 文件下载失败
     */
    public static final String DOWNLOAD_ERROR = DOWNLOAD_FINISHED + "ERROR";

    public static ModuleUpdate getInstance() {
        return mModuleUpdate;
    }

    /**
     * Param forms: null turns the hint off and shows the no-prompt button; one element is both the
     * success callback name and the hint flag, e.g. ["true"] sets mSuccess "true" and the hint on;
     * two or more give success, error and an optional url override, with the hint off. An empty
     * array leaves all earlier values unchanged.
     */
    @JavascriptFunction
    public void checkVersion(final RDCloudView pView, String[] pParams) {
        // Returns before pParams is read, so a url given in the third param cannot stand in for a
        // missing meta-data url.
        if (TextUtils.isEmpty(BASE_URL)) {
            LogFactory.getLog(getClass()).w("获取更新host错误，请检查rd_version_update_url是否配置正确");
            return;
        }

        RDApplicationInfo appInfo = App.getInstance().getRDCloudAppInfo();
        // The stored id is reloaded on every call, defaulting to "0" when nothing has been
        // committed yet.
        mSp = App.getInstance().getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
        if (mSp != null) {
            mIncrementId = mSp.getString("mIncrementId", "0");
        }

        // Request body with app id, app version, the current increment id and clientType 1; it is
        // sent as the form field "json".
        String json = "{\"reqHeader\":{\"reqCode\":\"INTER000016\"},\"data\":{\"appid\":\"" + appInfo.id + "\",\"version\":\"" + appInfo.version + "\",\"incrementId\":" + mIncrementId + ",\"clientType\":1}}";
        String url = BASE_URL;
        if (pParams != null) {
            final int len = pParams.length;
            if (len > 0) {
                mSuccess = pParams[0];
                if (len == 1) {
                    isNewVersionHint = "true".equals(pParams[0]);
                } else {
                    isNewVersionHint = false;
                    if (len > 1) {
                        mErrFunc = pParams[1];
                    }
                    if (len > 2) {
                        url = pParams[2];
                    }
                }
            }
        } else {
            isNewVersionHint = false;
            isShowNoPrompt = true;
        }
        Log.e("ModuleUpdate", url + "?" + json);
        // Any exception from building or sending the request is only printed, so neither callback
        // function is called in that case.
        try {
            HttpUtils http = new HttpUtils();
            RequestParams requestParams = new RequestParams();
            Log.i("result request json", json);
            requestParams.addBodyParameter("json", json);
            http.send(HttpRequest.HttpMethod.POST,
                    url,
                    requestParams,
                    getRequestCallBack(pView));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bundle.getString gives null when the key is absent, and a lookup failure gives "", so both
     * cases end checkVersion early.
     */
    private String getVersionUpdateUrl() {
        try {
            ApplicationInfo appInfo = RDCloudApplication.getApp().getPackageManager()
                    .getApplicationInfo(RDCloudApplication.getApp().getPackageName(), PackageManager.GET_META_DATA);

            // A manifest without meta-data gives no metaData bundle, hence no update url.
            return appInfo.metaData == null ? "" : appInfo.metaData.getString("rd_version_update_url");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The captured view decides the reply path: non-null sends every result to JavaScript, null
     * chooses between dialogs and the stored JS callbacks.
     */
    private RequestCallBack getRequestCallBack(final RDCloudView view) {
        RequestCallBack<Object> requestCallBack = new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                String result = (String) responseInfo.result;
                Log.i("result", result);
                // Reset so a reply without a url never reuses the previous one.
                mDownloadUrl = "";
                String updateDec = "";
                // Defaults for a full update; an incremental reply (type 2) swaps the title and
                // button text.
                String check_version = I18n.getInstance().getString("check_version");
                String ok = I18n.getInstance().getString("download_update");
                int goUpType = 1;
                // 0 is what JavaScript receives for "no update" when nothing in the reply sets
                // another value.
                int updateType = 0;
                boolean isExistsNewVersion = false;
                boolean appisFailure = false;

                try {
                    JSONObject json = new JSONObject(result);
                    if (json != null) {
                        JSONObject rspJson = json.optJSONObject("rspHeader");
                        if (rspJson != null) {
                            String rspCode = rspJson.optString("rspCode", "");
                            JSONObject dataJson = json.optJSONObject("data");
                            // -2 when the reply has no data object; -1 ends handling with no
                            // callback and no dialog, and 1 marks the app as failed.
                            int failureState = dataJson != null ? dataJson.optInt("appFailure", -2) : -2;
                            if (failureState == -1) {
                                //升级关闭
                                Log.e("update", "关闭");
                                return;//不走以下代码
                            }
                            if (1 == failureState) {
                                appisFailure = true;
                            } else {
                                appisFailure = false;
                            }

                            // Only this response code reads the data object; any other code
                            // reports type 0 and may toast.
                            if (rspCode.equals("00000000")) {
                                if (dataJson != null) {
                                    mIncrementId = dataJson.optString("incrementId", "0");
                                    mDownloadUrl = dataJson.optString("url", "");
                                    updateDec = dataJson.optString("desc", "");
                                    goUpType = dataJson.optInt("goUpType", 1);
                                    // 1 is a full update, 2 an incremental one; any other value,
                                    // or -1 when the field is missing, is logged and passed to
                                    // JavaScript unchanged with no new version flagged.
                                    updateType = dataJson.optInt("goUpOrUpdata", -1);

                                    if (updateType == 1) {
                                        isExistsNewVersion = true;
                                    } else if (updateType == 2) {
                                        check_version = I18n.getInstance().getString("check_version2");
                                        ok = I18n.getInstance().getString("download_update2");
                                        // An increment counts as new only if the server id is not
                                        // "0" and differs from the committed id, e.g. committed
                                        // "5" with server "6" is new, server "5" gives type 0. The
                                        // server id is saved as the temp id either way, for the
                                        // receiver to promote; without mSp the type stays 2 but
                                        // nothing is flagged as new.
                                        if (mSp != null) {
                                            String incrementId = mSp.getString("mIncrementId", "0");
                                            if (!mIncrementId.equals("0") && !mIncrementId.equals(incrementId)) {
                                                isExistsNewVersion = true;
                                            } else {
                                                updateType = 0;
                                            }
                                            mSp.edit().putString("mIncrementId_temp", mIncrementId).commit();
                                        }
                                    } else {
                                        Log.e(ModuleUpdate.class.getSimpleName(), "这是什么类型的更新包？");
                                    }
                                }
                            } else {
                                updateType = 0;
                                if (isNewVersionHint) {
                                    Toast.makeText(view != null ? view.getContext() : RDCloudApplication.getApp(),
                                            I18n.getInstance().getString("no_new_version"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        updateType = 0;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                if (view != null) {
                    // Arguments are a quoted type then an object, e.g. type 2, id 6, channel 1
                    // gives "2",{"incrementId":6,"url":"…","description":"…","channel":1}.
                    String callbackArgs = "\"" + updateType + "\",{\"incrementId\":" + mIncrementId + ",\"url\":\"" + mDownloadUrl
                            + "\",\"description\":\"" + updateDec + "\",\"channel\":" + goUpType + "}";
                    jsonCallBack(view, false, mSuccess, callbackArgs);
                } else {
                    // Without a view, the dialog and the success callback are used only when a new
                    // version was flagged.
                    if (isExistsNewVersion) {
                        // The native dialog is used only when no JS success callback was given and
                        // a url came back.
                        if (TextUtils.isEmpty(mSuccess) && !TextUtils.isEmpty(mDownloadUrl)) {

                            //弹出对话框
                            String exitBtn;
                            String cancel;
                            if (appisFailure) {
                                cancel = I18n.getInstance().getString("download_exit");

                            } else {
                                cancel = I18n.getInstance().getString("download_cancel");
                            }
                            final String okBtn = ok;
                            final String cancleBtn = cancel;
                            final String noPromptBtn = I18n.getInstance().getString("download_no_prompt");
                            String noPromptButtonJson = "";
                            if (isShowNoPrompt) {
                                noPromptButtonJson = ",{text:" + "\"" + noPromptBtn + "\"}";
                            }

                            exitBtn = I18n.getInstance().getString("update_exit_app");
                            final String exitBtnFinal = exitBtn;
                            final boolean failure = appisFailure;
                            // A failed app replaces the whole dialog with a warning and a single
                            // exit button, passed as dialogType 0 instead of 1.
                            int dialogType = 1;
                            String json = "{" +
                                    "                    title : " + "\"" + check_version + "\"," +
                                    "                    msg : " + "\"" + updateDec + "\"," +
                                    "                    buttons : [{text:" + "\"" + ok + "\"}," +
                                    "{text:" + "\"" + cancel + "\"}" + noPromptButtonJson + "]" +
                                    "                }";
                            if (failure) {
                                dialogType = 0;
                                json = "{" +
                                        "                    title : " + "\"" + I18n.getInstance().getString("update_warning") + "\"," +
                                        "                    msg : " + "\"" + I18n.getInstance().getString("update_error_msg") + "\"," +
                                        "                    buttons : [{text:" + "\"" + exitBtn + "\"}]" +
                                        "                }";
                            }
                            ShowDialog instance = new ShowDialog();
                            Dialog confirmDialog = instance.createDialog(new String[]{json}, dialogType, new ShowDialog.IDialogListener() {
                                @Override
                                public void confirm(View v) {
                                    // Buttons are matched by their visible text, so if two labels
                                    // are equal the earlier branch wins, e.g. equal ok and cancel
                                    // text always starts the download.
                                    Button btn = (Button) v;
                                    String btnText = btn.getText().toString();
                                    if (btnText.equals(okBtn)) {
                                        //下载
                                        download(null, new String[]{mDownloadUrl});
                                    } else if (btnText.equals(cancleBtn)) {
                                        // Cancel exits the app only when it is marked failed;
                                        // otherwise this handler does nothing for it.
                                        if (failure) {
                                            App.getInstance().exit();
                                        }
                                    } else if (btnText.equals(exitBtnFinal)) {
                                        if (failure) {
                                            App.getInstance().exit();
                                        }
                                    } else if (btnText.equals(noPromptBtn)) {
                                        if (mSp == null) {
                                            mSp = App.getInstance().getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
                                        }
                                        // The no-prompt choice is stored as the "isNoPrompt"
                                        // preference.
                                        mSp.edit().putBoolean("isNoPrompt", true).commit();
                                    }
                                }
                            });
                            // Back and outside taps are disabled, so the user must pick a button.
                            confirmDialog.setCancelable(false);
                            confirmDialog.setCanceledOnTouchOutside(false);
                            confirmDialog.show();
                        } else if (!TextUtils.isEmpty(mSuccess)) {
                            if (TextUtils.isEmpty(mDownloadUrl)) {
                                jsCallback(mErrFunc, I18n.getInstance().getString("no_new_version"));
                            } else {
                                jsonCallBack(mSuccess, result);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(mSuccess)) {
                            jsCallback(mErrFunc, I18n.getInstance().getString("no_new_version"));
                        } else {
                            // With no JS callback and no new version, a failed app still gets a
                            // warning that can only exit.
                            if (appisFailure) {
                                Dialog dialog = new AlertDialog.Builder(App.getInstance()).setTitle(I18n.getInstance().getString("update_warning"))
                                        .setMessage(I18n.getInstance().getString("update_error_msg"))
                                        .setPositiveButton(I18n.getInstance().getString("update_exit_app"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                App.getInstance().exit();
                                            }
                                        }).create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogFactory.getLog(ModuleUpdate.this.getClass()).e(msg + "," + error.getMessage());
                // Reports type "-1" with the last known id and url, only when a success callback
                // name was given.
                if (!TextUtils.isEmpty(mSuccess)) {
                    jsonCallBack(view, false, mSuccess, "\"-1\",{\"incrementId\":" + mIncrementId + ",\"url\":\"" + mDownloadUrl
                            + "\",\"description\":\"\",\"channel\":1}");
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        };
        return requestCallBack;
    }

    /**
     * Params: first the url, then success and error callback names when at least three are given.
     * A receiver is registered before the service starts so the finished or error broadcast can
     * reach it.
     */
    @JavascriptFunction
    public void download(final RDCloudView view, String[] pParams) {
        if (pParams.length > 2) {
            mSucFunc = pParams[1];
            mErrFunc = pParams[2];
        }
        App.getInstance().increate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ModuleUpdate.DOWNLOAD_FINISHED);
        filter.addAction(ModuleUpdate.DOWNLOAD_ERROR);
        mDownloadReceiver = new DownloadReceiver();
        App.getInstance().registerReceiver(mDownloadReceiver, filter);
        //开启下载服务
        Intent i = new Intent(App.getInstance(), DownloadServices.class);
        String url = pParams[0];
        Log.i("result", "文件下载url:" + url);
        i.putExtra("url", url);
        // Fixed notification id 1 and the current increment id go to the service with the
        // destination folder and file name.
        i.putExtra("notifyId", 1);
        i.putExtra("dest", mDest);
        i.putExtra("incrementId", mIncrementId);
        i.putExtra("fileName", mFileName);
        App.getInstance().startService(i);
    }

    /**
     * The null check makes repeated calls harmless; the receiver calls this after each broadcast,
     * so one registration serves one result.
     */
    private void unRegisterReceiver() {
        if (mDownloadReceiver != null) {
            App.getInstance().unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    /**
     * Params: zip path, success callback, error callback. Missing or non-zip files fail at once;
     * extraction runs on its own thread, so the later callbacks come from that thread.
     */
    @JavascriptFunction
    public void unZipUpdate(RDCloudView view, String[] pParams) {
        final String src = pParams[0];
        final String sucFunc = pParams[1];
        final String errFunc = pParams[2];

        boolean isExits = ZipUtils.isExits(src);
        if (!isExits) {
            jsCallback(errFunc, "file is not exits");
            return;
        }
        boolean isZip = ZipUtils.isZip(src);
        if (!isZip) {
            jsCallback(errFunc, "file is not zip file");
            return;
        }
        //unzip
        new Thread("unZipFile--Thread") {
            @Override
            public void run() {
                try {
                    // Extracts into the parent of the app resource path when that path exists,
                    // e.g. ".../app" gives "...", otherwise into the path itself.
                    String appPath = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
                    File file = new File(appPath);
                    if (file.exists()) {
                        appPath = file.getParent();
                    }
                    // Every entry is checked before anything is written, so a rejected archive
                    // leaves the target folder untouched.
                    if (!entriesStayInside(src, appPath)) {
                        jsCallback(errFunc, "zip entry outside target folder");
                        return;
                    }
                    ZipUtils.upZipFile(src, appPath);

                    // Commits the id from the last server reply as the installed one, only if
                    // preferences were opened.
                    if (mSp != null) {
                        mSp.edit().putString("mIncrementId", mIncrementId).commit();
                    }

                    jsCallback(sucFunc, I18n.getInstance().getString("update_finished"));
                } catch (IOException e) {
                    e.printStackTrace();
                    jsCallback(errFunc, "unzip failed");
                }
            }
        }.start();
    }

    /**
     * Compares canonical paths with a trailing separator, so base "/d/app/" rejects entry "../x"
     * ("/d/x/") and sibling "/d/apps/", and accepts "." since "/d/app/" starts with itself. An
     * archive with no entries returns true; the zip is closed even when an exception is thrown.
     */
    static boolean entriesStayInside(String zipPath, String destDir) throws IOException {
        File destFile = new File(destDir);
        String base = destFile.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String target = new File(destFile, entries.nextElement().getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }

    /**
     * Walks container, main component and its last window; returns "" when the container,
     * component name, component or window is missing.
     */
    private String getWindowName() {
        String windowName = "";
        RDCloudContainer container = App.getInstance().getContainer();
        if (container != null) {
            String componentName = container.getMainComponentName();
            if (!TextUtils.isEmpty(componentName)) {
                RDCloudComponent component = container.findComponentByName(componentName);
                if (component != null) {
                    RDCloudWindow window = component.getWindowList().getLast();
                    if (window != null) {
                        windowName = window.getName();
                    }
                }
            }
        }
        return windowName;
    }

    /**
     * Registers the three JavaScript-callable methods by name.
     */
    @Override
    protected void addMethodProp(PluginData data) {
        data.addMethod("unZipUpdate", null, false, false);
        data.addMethod("checkVersion", null, false, false);
        data.addMethod("download", null, false, false);

    }

    /**
     * Inner class so it can use the outer instance's preferences, error callback and
     * unRegisterReceiver.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (ModuleUpdate.DOWNLOAD_FINISHED.equals(action)) {
                Bundle bundle = intent.getExtras();
                //下载完成
                if (bundle != null) {
                    String path = bundle.getString("filePath");
                    // Paths ending in ".apk" take no action here; any other finished file is
                    // treated as an incremental package.
                    if (path.endsWith(".apk")) {

                    } else {
                        //判断异步请求后拿到的闪屏页文件夹splash是否存在
                        String appPath = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
                        // The splash flag is only ever set to true here, never cleared.
                        File mSplashFolder = new File(appPath, "splash");
                        if(mSp == null){
                            mSp = App.getInstance().getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
                        }
                        if(mSplashFolder.exists()){
                            mSp.edit().putBoolean("splashIsExists",true).commit();
                        }
                        //将临时保存的mIncrementId正式保存起来
                        if(mSp != null){
                            // The temp id is read before it is reset to "0"; doing these in the
                            // other order would commit "0".
                            mSp.edit().putString("mIncrementId",mSp.getString("mIncrementId_temp","0")).commit();
                            mSp.edit().putString("mIncrementId_temp","0").commit();
                        }

                        // Reload comes after the preference commits so the reloaded app sees the
                        // new id.
                        App.getInstance().reload();
                    }
                }
            } else if (ModuleUpdate.DOWNLOAD_ERROR.equals(action)) {
                //下载失败
                jsCallback(mErrFunc, I18n.getInstance().getString("download_error"));
            }
            // Runs for finished, error and any other action, ending this registration.
            unRegisterReceiver();
        }
    }
}
