/*
 * Plain holder for one accelerometer sample, passed from a sensor callback to the handler.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.acceleration;

public class Acceleration {

	public double xAxis;
	public double yAxis;
	public double zAxis;

}
