package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import android.os.AsyncTask;

/**
 * 下载任务的异步基类，使用系统AsyncTask完成线程切换、进度发布与取消
 */
public abstract class DownloadAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
}
