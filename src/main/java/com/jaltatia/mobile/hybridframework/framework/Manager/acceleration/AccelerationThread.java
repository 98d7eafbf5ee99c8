package com.jaltatia.mobile.hybridframework.framework.Manager.acceleration;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

/**
 * Sends the plugin's latest raw reading to one view's success callback every mFrequencry
 * milliseconds until close() is called.
 */
class AccelerationThread extends Thread {
	
	private accelerometer mAccelerometer;
	private long mFrequencry;
	private RDCloudView mRDCloudView;
	private boolean isRunning;
	private String mSunc ;
	public AccelerationThread(accelerometer mAccelerometer, long mFrequencry, RDCloudView mRDCloudView,String mSunc) {
		super();
		this.mAccelerometer = mAccelerometer;
		this.mFrequencry = mFrequencry;
		this.mRDCloudView = mRDCloudView;
		this.mSunc = mSunc;
		isRunning = true;
	}
	@Override
	public void run() {
		super.run();
		while (isRunning) {
			mAccelerometer.jsonCallBack(mRDCloudView, false,
					mSunc, String.format(
							"{xAxis : %s, yAxis : %s, zAxis : %s}",
							mAccelerometer.getmXAxis(),
							mAccelerometer.getmYAxis(),
							mAccelerometer.getmZAxis()));
			try {
				// An interrupt only cuts the pause short; the loop keeps running until close()
				// clears isRunning.
				sleep(mFrequencry);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void close(){
		isRunning = false;;
	}
	
	public RDCloudView getRDCloudView(){
		return mRDCloudView ;
	}
	
}
