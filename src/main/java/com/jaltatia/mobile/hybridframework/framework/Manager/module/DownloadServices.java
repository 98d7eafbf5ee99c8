/*
 * Android service that downloads files named in start intents, shows a progress notification for
 * each download and then acts on the finished file. Each start intent becomes a DownloadTask keyed
 * by URL in map_downloadtask, and a URL already present is refused. MyRunnable runs the download
 * on a new thread, while a repeating MyTimerTask keeps a progress listener attached to its
 * DownloadUtil. The listener posts DOWN_LOADING, DOWN_COMPLETE or DOWN_ERR messages to MyHandler.
 * MyHandler updates or cancels the notification, installs an APK or unzips any other file into the
 * app folder, broadcasts the result, and stops the service once no task remains.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.I18n;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.Manager.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <b>类描述：</b><br>
 * 负责从远程服务器下载文件
 */
public class DownloadServices extends Service{
	private Context mContext = this;
	protected NotificationManager mNotificationManager;
	protected Timer mTimer ;
	protected Map<String,DownloadTask> map_downloadtask ;
	/**
	 * Message codes carried in the what field of MyHandler's messages.
	 */
	private final int DOWN_LOADING = 0;
	private final int DOWN_COMPLETE = 1;
	private final int DOWN_ERR = 2;
	/**
	 * Period of the progress timer in milliseconds, 1500.
	 */
	private final int TIMER_PERIOD = 500 *3;
	class MyRunnable implements Runnable{
		private DownloadUtil mDownUtil = new DownloadUtil();
		private DownloadTask mDownTask;
		private Handler mHandler;
		private TimerTask mTimerTask;
		
		public MyRunnable(DownloadTask downTask){
			mDownTask = downTask;
			// The Handler is created here rather than in run, so it binds to the looper of the
			// thread calling onStartCommand. That is the service's main thread, so its messages
			// are handled there.
			mHandler = new MyHandler(mDownUtil, mDownTask);
			mTimerTask = new MyTimerTask(mDownUtil, mHandler, mDownTask);
			
		}
		
		@Override
		public void run() {
			// The timer task is scheduled before the download starts, so the listener is attached
			// from the first period on. All tasks share the one Timer made in onCreate.
			mTimer.schedule(mTimerTask, 0, TIMER_PERIOD);
			mDownUtil.downloadFile(mDownTask.getUrl(), mDownTask.getDest(), mDownTask.getFileName());
		}
		
	}
	
	class MyTimerTask extends TimerTask{
		private DownloadUtil mDownUtil;
		private Handler mHandler;
		private DownloadTask mDownTask;
		private DownloadUtil.IOnDownloadListener mListener;
		
		public MyTimerTask(DownloadUtil downUtil, Handler handler, DownloadTask downTask){
			mHandler = handler;
			mDownUtil = downUtil;
			mDownTask = downTask;
			mListener = new DownloadUtil.IOnDownloadListener() {
				//下载更新
				@Override
				public void updateNotification(int progress, int totalSize, File downFile) {
					if(totalSize > 0){
						// Whole percent done; for example, 750 of 3000 bytes is 0.25 and gives 25.
						int rate = (int) ((double) progress / totalSize * 100);
						mHandler.obtainMessage(DOWN_LOADING, rate, mDownTask.getNotifyID(), mDownTask.getNotification()).sendToTarget();
					}
					else if(totalSize == 0)
					{
						mHandler.obtainMessage(DOWN_LOADING, 0, mDownTask.getNotifyID(), mDownTask.getNotification()).sendToTarget();
					}
					else
					{
						// A negative total stops this task's timer, reports an error and frees the
						// URL so it can be requested again.
						cancel();
						mHandler.obtainMessage(DOWN_ERR, mDownTask).sendToTarget();
						map_downloadtask.remove(mDownTask.getUrl());
					}

					//下载完成
					if(totalSize > 0 && downFile != null && totalSize == (int) downFile.length()){
						cancel();
						mHandler.obtainMessage(DOWN_COMPLETE, 0, mDownTask.getNotifyID(), downFile).sendToTarget();
						map_downloadtask.remove(mDownTask.getUrl());
						System.out.println("DOWN_COMPLETE ==> totalSize ==> "+totalSize);
					}
				}
			};
		}
		@Override
		public void run() {
			// Each period only reattaches the same listener; progress itself arrives through the
			// listener's callbacks.
			mDownUtil.setOnDownloadListener(mListener);
		}
		
	}
	
	class MyHandler extends Handler{
		private DownloadTask mDownTask;
		private DownloadUtil mDownUtil;

		public MyHandler(DownloadUtil downUtil, DownloadTask downTask){
			mDownUtil = downUtil;
			mDownTask = downTask;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_COMPLETE:
					// Drops queued progress messages so that a late one cannot post the
					// notification again after it is cancelled below.
					removeMessages(DOWN_LOADING);
					File file = (File)msg.obj;
					if(file != null && file.exists())
					{
						if(file.getName().toLowerCase().endsWith(".apk"))//apk
						{
							mDownUtil.installApk(mContext, file);
							
							//重置本地保存的增量id
							SharedPreferences mSp = App.getInstance().getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
							if(mSp!=null)
							{
								// After an APK install, the stored mIncrementId in the
								// IncrementUpdate preferences is reset to "0".
								mSp.edit().putString("mIncrementId", "0").commit();
							}
						}
						else {
							new Thread("unZipFile--Thread") {
								@Override
								public void run() {
									// Unzipping runs off the main thread. The target is the parent
									// of the app path when that path exists, and otherwise the
									// path itself.
									String appPath = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
									File tempfile = new File(appPath);
									if (tempfile.exists())
										appPath = tempfile.getParent();
									try {
										// An archive with an entry that would land outside the
										// target is not extracted and leads to the error broadcast
										// instead.
										if (!ModuleUpdate.entriesStayInside(file.getAbsolutePath(), appPath))
											throw new IOException("zip entry outside target folder");
										ZipUtils.upZipFile(file.getAbsolutePath(), appPath);
										Intent i = new Intent(ModuleUpdate.DOWNLOAD_FINISHED);
										i.putExtra("filePath", file.getAbsolutePath());
										App.getInstance().sendBroadcast(i);
									} catch (IOException e) {
										Intent i = new Intent(ModuleUpdate.DOWNLOAD_ERROR);
										App.getInstance().sendBroadcast(i);
									}
									stopService();
								}

							}.start();
						}
					}
					// arg2 carries the notification id for both progress and completion messages.
					mNotificationManager.cancel(msg.arg2);
					break;
					
				case DOWN_LOADING:
					RDResourceManager rm = RDResourceManager.getInstance();
					((Notification)msg.obj).contentView.setProgressBar(rm.getId("pb"), 100, msg.arg1, false);
					((Notification)msg.obj).contentView.setTextViewText(rm.getId("tv"), I18n.getInstance().getString("download_progress")+msg.arg1+"%");
					// arg1 is the percent from the listener, and the same notification object is
					// posted again under the task's id.
					mNotificationManager.notify(msg.arg2, (Notification)msg.obj);
					System.out.println("DOWN_LOADING --> mNotifyId --> "+msg.arg2+" --> "+msg.arg1+"%");
					break;
				
				case DOWN_ERR: //下载出错
					DownloadTask downloadTask = (DownloadTask)msg.obj;
					mNotificationManager.cancel(downloadTask.getNotifyID());
					App.getInstance().sendBroadcast(new Intent(ModuleUpdate.DOWNLOAD_ERROR));
					removeMessages(DOWN_LOADING);
					map_downloadtask.remove(downloadTask.getUrl());
					Toast.makeText(mContext, I18n.getInstance().getString("download_error"), Toast.LENGTH_LONG).show();
					stopService();
					break;
			}
		}
		private void stopService() {
			// The service stops only when no download is left. -1 is the id that the no-argument
			// stopSelf() passes, so no start id has to match.
			if(map_downloadtask.isEmpty())
			{
				DownloadServices.this.stopSelf(-1);
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mTimer = new Timer();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		map_downloadtask = new HashMap<String, DownloadTask>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//如果intent为空或者bundle为空，就不产生新的下载任务。保护服务的健壮性
		if(intent == null || intent.getExtras() == null)
			return super.onStartCommand(intent, flags, startId);

		
		String mUrl = intent.getExtras().getString("url");
		int mNotifyId = intent.getExtras().getInt("notifyId");
		String dest = intent.getExtras().getString("dest");
		String fileName = intent.getExtras().getString("fileName");
		String title = I18n.getInstance().getString("start_download");
		String incrementId = intent.getExtras().getString("incrementId");
		RDResourceManager rm = RDResourceManager.getInstance();
		Notification mNotification = new NotificationBean(this, rm.getDrawableId("ic_rd_icon"), title, System.currentTimeMillis());
		
		System.out.println("NotifyId = "+mNotifyId);
		// A URL that is already downloading only shows a toast, and the new request's notification
		// and other extras are dropped.
		if(map_downloadtask.containsKey(mUrl)){
			Toast.makeText(mContext, I18n.getInstance().getString("download_task_exists"), Toast.LENGTH_SHORT).show();
		}
		else{
			DownloadTask mDownloadTask = new DownloadTask();
			mDownloadTask.setUrl(mUrl);
			mDownloadTask.setNotifyID(mNotifyId);
			mDownloadTask.setDest(dest);
			mDownloadTask.setFileName(fileName);
			mDownloadTask.setNotification(mNotification);
			mDownloadTask.setIncrementId(incrementId);
			map_downloadtask.put(mUrl, mDownloadTask);
			Runnable mRunnable = new MyRunnable(mDownloadTask);
			// Each task gets one thread; MyRunnable's run schedules the timer and then performs
			// the download on that thread.
			new Thread(mRunnable).start();

		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
