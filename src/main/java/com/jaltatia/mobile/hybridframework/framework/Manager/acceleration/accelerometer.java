/*
 * Exposes the device accelerometer to script callers in two ways. For watches, the plugin itself
 * is the sensor listener: onSensorChanged stores the latest raw axes, and one AccelerationThread
 * per view reads them on its own interval and sends them to a success callback. For one-shot
 * requests, each call registers its own EventListener, whose sample is posted to handler, which
 * answers every pending request in map and unregisters those listeners. clearWatch,
 * getCurrentAcceleration and onDeregistered stop a view's threads and unregister the shared
 * listener once the thread list is empty.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.acceleration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener itself, so the shared watch listener is this object; one-shot
 * requests use separate EventListener instances.
 */
public class accelerometer extends InternalPluginBase implements 
		SensorEventListener {

	/**
	 * Interval in milliseconds given to each new AccelerationThread; it is one field, so its value
	 * carries over between watchAcceleration calls.
	 */
	private long frequency;
	// 加速度信息
	private SensorManager mSensorManager;
	/**
	 * Default accelerometer from the system sensor service, looked up once and reused by every
	 * registration.
	 */
	private Sensor mSensor;
	/**
	 * Latest raw reading from the shared listener; it stays -1 until the first event, so a thread
	 * that fires before then reports -1 on each axis.
	 */
	private float mXAxis = -1;
	private float mYAxis = -1;
	private float mZAxis = -1;
	/**
	 * Running watch threads, at most one per view, because watchAcceleration returns early when
	 * the view already has one.
	 */
	private List<AccelerationThread> list = new ArrayList<AccelerationThread>();

	public accelerometer() {
		super();
		mSensorManager = (SensorManager) RDCloudApplication.getApp()
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Last one-shot sample, written under the plugin's lock by EventListener instances.
	 */
	float x = 0;
	float y = 0;
	float z = 0;

	/**
	 * One-shot listener: each instance carries a success callback name and forwards each matching
	 * sample to handler.
	 */
	private class EventListener implements SensorEventListener {

		private String mSucFunc;
		private String mErrFunc;

		public EventListener(String mSucFunc, String mErrFunc) {
			this.mSucFunc = mSucFunc;
			this.mErrFunc = mErrFunc;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Locks the outer plugin, the same monitor the shared onSensorChanged uses, so the two
			// paths never write at once.
			synchronized (accelerometer.this) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Each axis is negated before it is sent; a raw Z of 9.8 becomes -9.8.
					x = event.values[SensorManager.DATA_X] * (-1);
					y = event.values[SensorManager.DATA_Y] * (-1);
					z = event.values[SensorManager.DATA_Z] * (-1);

					Acceleration acceleration = new Acceleration();
					acceleration.xAxis = x;
					acceleration.yAxis = y;
					acceleration.zAxis = z;
					// Posts the sample as message code 1, the only code handleMessage acts on, so
					// the reply is built on the handler's looper thread.
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = acceleration;
					handler.sendMessage(msg);
				}
			}

		}

	}

	/**
	 * 每个视图对应的成功回调名与一次性监听器
	 */
	Map<RDCloudView, Map<String, EventListener>> map = new HashMap<>();

	/**
	 * 获取设备当前的加速器信息
	 */
	@JavascriptFunction
	public void getCurrentAcceleration(RDCloudView rdCloudView, String[] param) {
		// param[0] is the success callback name and param[1] the error name; fewer than two
		// entries throws ArrayIndexOutOfBoundsException.
		String mSucFunc = param[0];
		String mErrFunc = param[1];
		EventListener el = new EventListener(mSucFunc, mErrFunc);
		Map<String,EventListener> childMap = map.containsKey(rdCloudView) ? map.get(rdCloudView) : new HashMap<String, EventListener>();
		mSensorManager.registerListener(el, mSensor,
				SensorManager.SENSOR_DELAY_UI);
		childMap.put(mSucFunc, el);
		// Joins this view's one-shot requests still waiting, so each success callback is answered.
		map.put(rdCloudView, childMap);
		// A one-shot request also ends this view's watch; the shared listener is unregistered
		// once no other view watches.
		if (list.size() > 0) {
			Iterator<AccelerationThread> it = list.iterator();
			while (it.hasNext()) {
				AccelerationThread thr = it.next();
				// Views are matched by reference, not by equals.
				if (thr.getRDCloudView() == rdCloudView) {
					thr.close();
					it.remove();
				}
			}
			if (list.isEmpty()) {
				mSensorManager.unregisterListener(this);
			}
		}

	}

	public float getmXAxis() {
		return mXAxis;
	}

	public float getmYAxis() {
		return mYAxis;
	}

	public float getmZAxis() {
		return mZAxis;
	}

	/**
	 * 开始监听device设备的加速度信息,及时更新
	 * 
	 * @param param
	 *            成功回调、失败回调及可选的含 frequency（更新时间间隔）的配置
	 */
	@SuppressLint("NewApi")
	@JavascriptFunction
	public void watchAcceleration(RDCloudView rdCloudView, String[] param) {
		// A view that already has a watch thread is ignored, so a second call cannot change its
		// frequency or callback.
		for (AccelerationThread thr : list) {
			if (thr.getRDCloudView() == rdCloudView) {
				return;
			}
		}

		long beginTime = System.currentTimeMillis();
		String sucFunc = "";
		try {
			// Any other length leaves sucFunc empty and keeps the frequency from the previous call.
			if (param.length == 3) {
				sucFunc = param[0];
				// param[2] must be a JSON object with a numeric frequency; a missing key or bad
				// JSON throws before any listener is registered, so no thread is started.
				JSONObject jsonObject = new JSONObject(param[2]);
				frequency = jsonObject.getLong("frequency");
			} else if (param.length == 2) {
				sucFunc = param[0];
				// With two entries the interval defaults to 500 ms.
				frequency = 500;
			}
			// From API 19 (KITKAT) the shared listener asks for the fastest rate, otherwise the UI
			// rate; this sets how fresh the stored reading is, while frequency sets how often it
			// is sent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mSensorManager.registerListener(this, mSensor,
						SensorManager.SENSOR_DELAY_FASTEST);
			} else {
				mSensorManager.registerListener(this, mSensor,
						SensorManager.SENSOR_DELAY_UI);
			}
			// Passing this lets the thread read the shared axes through the getters and reply
			// through jsonCallBack.
			AccelerationThread thread = new AccelerationThread(this, frequency,
					rdCloudView, sucFunc);
			list.add(thread);
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止监听device加速信息
	 */
	@JavascriptFunction
	public void clearWatch(RDCloudView rdCloudView, String[] param) {
		// Unregisters the shared listener once no other view has a watch thread running.
		Iterator<AccelerationThread> it = list.iterator();
		while (it.hasNext()) {
			AccelerationThread thr = it.next();
			if (thr.getRDCloudView() == rdCloudView) {
				thr.close();
				it.remove();
			}
		}
		if (list.isEmpty()) {
			mSensorManager.unregisterListener(this);
		}
	}

	/**
	 * Leaves the watch threads and any pending one-shot listeners as they are.
	 */
	public void clearAll() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs the plugin.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Every pending one-shot callback receives this sample and its listener is
				// unregistered; the answered entries are then dropped.
				for(java.util.Map.Entry<RDCloudView, Map<String, EventListener>> maEntry : map.entrySet()){
					RDCloudView key = maEntry.getKey();
					Map<String,EventListener> map1 = maEntry.getValue();
					for (java.util.Map.Entry<String, EventListener> entry : map1.entrySet()) {
						String sucFunc = entry.getKey();
						EventListener value = entry.getValue();
						Acceleration acceleration = (Acceleration) msg.obj;
						String format = "{xAxis : %s, yAxis : %s, zAxis : %s}" ;
						jsonCallBack(key, false, sucFunc , String.format(format, acceleration.xAxis, acceleration.yAxis, acceleration.zAxis));
						mSensorManager.unregisterListener(value);
					}
				}
				// Cleared only after the loop, so map is not changed while it is being iterated.
				map.clear();
			}

		}
	};

	/**
	 * Only these three names are listed; clearAll is not among them.
	 */
	@Override
	public void addMethodProp(PluginData methodData) {
		methodData.addMethod("getCurrentAcceleration");
		methodData.addMethod("watchAcceleration");
		methodData.addMethod("clearWatch");
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Stores the raw values without negation; watch threads pick them up on their own schedule,
	 * not on each event.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mXAxis = event.values[SensorManager.DATA_X];
				mYAxis = event.values[SensorManager.DATA_Y];
				mZAxis = event.values[SensorManager.DATA_Z];
			}
		}
	}

	/**
	 * After the base class handles deregistration, closes every watch thread of the departing
	 * view, matched by reference.
	 */
	@Override
	public void onDeregistered(RDCloudView rdCloudView) {
		super.onDeregistered(rdCloudView);
		if (list.size() > 0) {
			Iterator<AccelerationThread> it = list.iterator();
			while (it.hasNext()) {
				AccelerationThread thr = it.next();
				if (thr.getRDCloudView() == rdCloudView) {
					thr.close();
					it.remove();
				}
			}
		}
		if (list.isEmpty()) {
			mSensorManager.unregisterListener(this);
		}
		// Drops the pending one-shot requests of the deregistered view, with their listeners.
		Map<String, EventListener> pending = map.remove(rdCloudView);
		if (pending != null) {
			for (EventListener el : pending.values()) {
				mSensorManager.unregisterListener(el);
			}
		}
	}

	/**
	 * App scope, the same scope that component declares through its annotation.
	 */
	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}
}
