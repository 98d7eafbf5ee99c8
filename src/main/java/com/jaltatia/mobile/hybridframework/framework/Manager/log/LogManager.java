/*
 * Exposes three logging calls to JavaScript, one per severity, and each writes its message both to
 * Android's log and over UDP to a log server. The server host and port come from the app info on
 * first use, and the socket is created lazily and reused until onDestroy closes it. Each message
 * is sent on its own new thread by SendTask, which splits it into pieces of at most 512 bytes and
 * prefixes every datagram with a tag such as [w].
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.log;

import android.util.Log;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * <b>类描述：</b><br>
 * 负责处理Log的相关操作	
 *
 */
public class LogManager extends InternalPluginBase{
	public static final String TAG = "LogManager";

	/**
	 * Server host; it stays null until sendLog loads it, and a blank value makes the next call
	 * load it again.
	 */
	private String mLogServerIp = null;
	private int mLogServerPort = 40050;
	private DatagramSocket mDatagramSocket = null;

	@JavascriptFunction
	public void i(String windowName,String[] param)
	{
		// Only the first parameter is logged; the string concatenation below turns a null message
		// into the text null rather than passing null to Log.
		String msg = param[0];
		sendLog("[i]", msg);
		Log.i(TAG,""+msg);
	}

	@JavascriptFunction
	public void w(String windowName,String[] param)
	{
		String msg = param[0];
		sendLog("[w]", msg);
		Log.w(TAG,""+msg);
	}

	@JavascriptFunction
	public void e(String windowName,String[] param)
	{
		String msg = param[0];
		sendLog("[e]", msg);
		Log.e(TAG,""+msg);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDatagramSocket != null)
			mDatagramSocket.close();
	}

	private void sendLog(String type, String logStr) {
		// The settings are re-read whenever the socket or host is missing, so a failed setup is
		// retried with the next message. Exceptions other than SocketException are ignored and can
		// leave the socket null, in which case SendTask sends nothing.
		if(mDatagramSocket == null || mLogServerIp == null || "".equals(mLogServerIp.trim())) {
			try {
				mLogServerIp = App.getInstance().getRDCloudAppInfo().logServer.trim();
				mLogServerPort = App.getInstance().getRDCloudAppInfo().logPort;
				mDatagramSocket = new DatagramSocket();
			} catch (SocketException e) {
				Log.e(this.getClass().getSimpleName(), "intialize DatagramSocket failed with " + mLogServerIp + ":" + mLogServerPort, e);
			} catch (Exception e) {}
		}
		// Empty or null messages still reach Logcat but start no network thread.
		if(logStr != null && logStr.length() != 0)
			new Thread(new SendTask(type, logStr.getBytes(), mDatagramSocket, mLogServerIp, mLogServerPort)).start();
	}
	
	private static class SendTask implements Runnable {
		private byte[] mData;
		private String mType;
		private DatagramSocket mDatagramSocket;
		private String mLogServerIp;
		private int mLogServerPort;
		
		public SendTask(String type, byte[] data, DatagramSocket datagramSocket, String logServerIp, int logServerPort) {
			mData = data;
			mType = type;
			mDatagramSocket = datagramSocket;
			mLogServerIp = logServerIp;
			mLogServerPort = logServerPort;
		}
		
		@Override
		public void run() {
			if(mDatagramSocket != null)
			{
				try {
					//为了处理较大数据，将log拆分成512Byte的数据报发送
		            int pieceSize = 512;
					// Datagram count, rounded up: 1100 bytes gives 1100/512 = 2 with remainder 76,
					// so 3 sends.
					int uploadTimes = mData.length > pieceSize ? (mData.length%pieceSize > 0 ? (mData.length/pieceSize + 1) : mData.length/pieceSize) : 1;
					int startIndex = 0;
					byte[] dataByteTemp = null;
					for (int i = 0; i < uploadTimes; i++) {
						// The last piece always ends at the data length, so 1100 bytes are sent as
						// 0 to 512, 512 to 1024 and 1024 to 1100.
						int endIndex = i+1 == uploadTimes ? mData.length : startIndex + pieceSize;
		            	dataByteTemp = Arrays.copyOfRange(mData, startIndex, endIndex);
		            	startIndex += pieceSize;
		            	// The tag is added after slicing, so a packet can be a few bytes longer
		            	// than 512.
		            	dataByteTemp = (mType + new String(dataByteTemp, "UTF-8")).getBytes();
		            	DatagramPacket sendPacket = new DatagramPacket(dataByteTemp, dataByteTemp.length,InetAddress.getByName(mLogServerIp), mLogServerPort);
		            	mDatagramSocket.send(sendPacket);
					}
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(), "send log failed.", e);
				}
			}
		}
	}
	
	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}

	@Override
	public void addMethodProp(PluginData pluginData) {
		pluginData.addMethod("i");
		pluginData.addMethod("w");
		pluginData.addMethod("e");
	}

	@Override
	public String getDefaultDomain() {
		return "log";
	}
}
