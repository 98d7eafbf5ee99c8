/*
 * Builds a status-bar notification that uses the "remote_view" layout as its content and cancels
 * itself when tapped. A tap opens the runtime class of App.getInstance() as an activity, with
 * FLAG_ACTIVITY_SINGLE_TOP.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.App;

public class NotificationBean extends Notification{

	private Context mContext;
	
	public NotificationBean(Context context, int icon, CharSequence tickerText,
			long when) {
		super(icon, tickerText, when);
		this.mContext = context;
		this.flags = Notification.FLAG_AUTO_CANCEL;
		this.contentView = new RemoteViews(mContext.getPackageName(), RDResourceManager.getInstance().getLayoutId("remote_view"));
		//点击状态栏打开界面
		Intent intent = new Intent(mContext, App.getInstance().getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
		// FLAG_IMMUTABLE keeps receivers from changing this intent.
		this.contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

}
