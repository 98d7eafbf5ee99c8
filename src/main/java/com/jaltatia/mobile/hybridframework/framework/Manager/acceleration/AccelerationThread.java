/*
 * Holds one view's watch: the plugin to read from, the interval, the target view and the callback
 * name. accelerometer creates and starts these threads, finds them by their view, and stops them
 * with close().
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.acceleration;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

/**
 * Sends the plugin's latest raw reading to one view's success callback every mFrequency
 * milliseconds until close() is called.
 */
class AccelerationThread extends Thread {
	
	private accelerometer mAccelerometer;
	private long mFrequency;
	private RDCloudView mRDCloudView;
	/**
	 * Read by the loop and cleared by close(); set in the constructor so the loop runs as soon as
	 * start() is called.
	 */
	private boolean isRunning;
	private String mSucFunc ;
	public AccelerationThread(accelerometer mAccelerometer, long mFrequency, RDCloudView mRDCloudView,String mSucFunc) {
		super();
		this.mAccelerometer = mAccelerometer;
		this.mFrequency = mFrequency;
		this.mRDCloudView = mRDCloudView;
		this.mSucFunc = mSucFunc;
		isRunning = true;
	}
	@Override
	public void run() {
		super.run();
		while (isRunning) {
			// Sends a payload such as {xAxis : 0.1, yAxis : 9.8, zAxis : 0.0}, with unquoted keys
			// and each float written by %s.
			mAccelerometer.jsonCallBack(mRDCloudView, false,
					mSucFunc, String.format(
							"{xAxis : %s, yAxis : %s, zAxis : %s}",
							mAccelerometer.getmXAxis(),
							mAccelerometer.getmYAxis(),
							mAccelerometer.getmZAxis()));
			try {
				// Sleeping after the send makes the first reply immediate and the later ones
				// mFrequency ms apart.
				sleep(mFrequency);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Only clears the flag, so the loop ends after its current sleep, up to mFrequency ms later.
	 */
	public void close(){
		isRunning = false;
	}
	
	public RDCloudView getRDCloudView(){
		return mRDCloudView ;
	}
	
}
