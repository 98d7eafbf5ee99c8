/*
 * SMS plugin for JavaScript: one call returns an empty message template, and the other sends a
 * body to a list of numbers and reports the outcome through named JavaScript callbacks. Sending
 * splits the body into SMS parts and sends every part to every number with one shared sent-status
 * PendingIntent. A one-off BroadcastReceiver counts the status results to decide which callback
 * fires. The SEND_SMS permission and its prompt text are declared when the methods are registered.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends InternalPluginBase {

	private SmsManager smsManager = SmsManager.getDefault();
	private Context mContext;

	@SuppressLint("NewApi")
	public Message() {
		mContext = RDCloudApplication.getApp();
	}

	/**
	 * 函数名称：createMessage<br>
	 * 功能说明：用来创建想要发送短信的内容<br>
	 * 
	 * 返回值：返回一个空的短信JSON模板，格式如下:<br>
	 * {to : '', body : ''}
	 * 
	 */
	@JavascriptFunction
	public String createMessage(RDCloudView rdCloudView, String[] param) {
		return "{to : '', body : ''}";
	}

	/**
	 * 函数名称：sendMessage<br>
	 * 功能说明：用来发送短信<br>
	 * 参数说明：<br>
	 * info:要发送短信的JSON对象,格式如下:<br>
	 * {to : [...], body : ''}<br>
	 * to:号码数组<br>
	 * body:短信的主体，过长时会被拆分发送<br>
	 * 
	 * onsuccess:成功回调的函数<br>
	 * onfailure:失败回调的函数
	 * 
	 */
	@SuppressLint("NewApi")
	@JavascriptFunction
	public void sendMessage(final RDCloudView rdCloudView, String[] param) {
		// Parameters are positional: the JSON message, then the success callback name, then the
		// failure callback name.
		String message = param[0];
		final String sucFunc = param[1];
		final String errFunc = param[2];

		try {

			JSONObject jsonObject = new JSONObject(message);
			JSONArray phoneArray = jsonObject.getJSONArray("to");
			String body = jsonObject.getString("body");

			final int size = phoneArray.length();

			// An empty recipient list is rejected before any receiver is registered or message
			// sent.
			if (size == 0) {
				jsCallback(errFunc, "请输入手机号");
				return;
			}

			String SENT_SMS_ACTION = "SENT_SMS_ACTION";
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
			PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
					sentIntent, PendingIntent.FLAG_IMMUTABLE);
			// the parts whose result has not come back yet
			final int[] waiting = new int[1];
			// register the Broadcast Receivers
			mContext.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context _context, Intent _intent) {

					// Each OK result lowers the counter, and only the last one fires success. The
					// first failed part fires the error callback at once. In both cases the
					// receiver unregisters itself, so any later results are ignored.
					int code = getResultCode();
					if (code == Activity.RESULT_OK) {
						if (--waiting[0] > 0) {
							return;
						}
						jsCallback(rdCloudView, true, sucFunc, "短信已发送");
					} else {
						jsCallback(rdCloudView, true, errFunc, "短信发送失败");
					}
					mContext.unregisterReceiver(this);
				}
			}, new IntentFilter(SENT_SMS_ACTION));

			List<String> content = smsManager.divideMessage(body);
			// Expected results are recipients times parts; for example, 2 numbers and a body split
			// into 3 parts wait for 6 OK results. The count is set before any send so the receiver
			// never sees an unset value.
			waiting[0] = size * content.size();
			// send a text based SMS

			for (int i = 0; i < size; i++) {

				String phone = phoneArray.getString(i);
				for (String sms : content) {

					smsManager.sendTextMessage(phone, null,
							sms, sentPI, null);
				}
			}

		} catch (JSONException e) {
			// Malformed JSON, or a missing to or body key, ends here with the error callback.
			e.printStackTrace();
			jsCallback(errFunc, "不符合json的表达形式");
		}

	}

	@Override
	public void addMethodProp(PluginData pluginData) {
		pluginData.addMethod("createMessage", null, true, true);
		// sendMessage is registered with the SEND_SMS permission, paired with a localized message
		// string for the permission request.
		pluginData.addMethod("sendMessage", null, false, false,new String[]{"android.permission.SEND_SMS"},new String[]{RDResourceManager.getInstance().getString("request_message_permission_msg")});
	}

	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}

	@Override
	public String getDefaultDomain() {
		return "message";
	}
}
