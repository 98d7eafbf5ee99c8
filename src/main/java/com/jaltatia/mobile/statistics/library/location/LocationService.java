/*
 * Keeps the most recent GPS latitude and longitude for the statistics library. request() builds a
 * listener and, on Marshmallow and later, checks location permissions through the Api. If they are
 * missing, it asks for them and waits for onRequestPermissionsResult to start updates. Otherwise
 * it registers for GPS updates at once. Each fix overwrites the two cached coordinates, which the
 * getters read.
 */
package com.jaltatia.mobile.statistics.library.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jaltatia.mobile.hybridframework.util.SystemUtil;
import com.jaltatia.mobile.statistics.library.api.Api;

public class LocationService implements Api.RequestPermissionCallback {
	/**
	 * Passed with the permission request and checked again in the callback, so results for other
	 * requests are ignored.
	 */
	private static final int REQUEST_LOCATION = 0x1;
	private Context mContext;
	LocationManager mLocationManager;
	LocationListener mLocationListener;
	private static LocationService mInstance;
	private static Api mApi;

	/**
	 * Not synchronized. The first call fixes both the context and the Api, and later calls ignore
	 * their arguments.
	 */
	public static LocationService getInstance(Context context, Api api) {
		if (mInstance == null) {
			mInstance = new LocationService(context);
			mApi = api;
		}
		return mInstance;
	}

	private LocationService(Context context) {
		mContext = context;
	}

	@SuppressWarnings("deprecation")
	public void request() {
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// 定义LocationListener
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				makeUseOfNewLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};
		// Below Marshmallow, permissions are granted at install, so updates are registered without
		// a check.
		if (SystemUtil.isMarshmallow()) {
			String[] locationPermission = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION };
			if (!mApi.existsPermissions(locationPermission)) {
				mApi.requestPermission(this, locationPermission,
						REQUEST_LOCATION);
			} else {
				// Zero minimum time and distance ask for every update the GPS provider delivers.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
						0, mLocationListener);
			}
		} else {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					mLocationListener);
		}
	}

	/**
	 * Both stay 0.0 until the first location arrives.
	 */
	private double mLongitude;
	private double mLatitude;

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	/**
	 * Called from the listener, so the coordinates change on the thread that delivers location
	 * updates.
	 */
	private void makeUseOfNewLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Updates start only when every result is granted and the request code matches. An empty
		// result array (a cancelled request) counts as not allowed.
		if (grantResults == null) {
			return;
		}
		int permissionLength = grantResults.length;
		boolean isAllow = permissionLength > 0;
		for (int i = 0; i < permissionLength; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				isAllow = false;
				break;
			}
		}
		if (isAllow && requestCode == REQUEST_LOCATION) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
						mLocationListener);
		}
	}
}
