/*
 * Plain mutable holder of public type, position, size, animation, data and naming fields, with a
 * toString that prints every field.
 */
package com.jaltatia.mobile.hybridframework.engine;

public class RDCloudBrwVIewEntry {
	public int mType;
	public int mX;
	public int mY;
	public int mWidth;
	public int mHeight;
	public int mAnimId;
	public String mData;
	public String mWindName;
	public String mExtraInfo;
	public String mComponentName;
	public String mPageName;
	@Override
	public String toString() {
		// Each String field is wrapped in single quotes, so a null one prints as 'null' inside the
		// quotes.
		return "RDCloudBrwVIewEntry{" +
				"mType=" + mType +
				", mX=" + mX +
				", mY=" + mY +
				", mWidth=" + mWidth +
				", mHeight=" + mHeight +
				", mAnimId=" + mAnimId +
				", mData='" + mData + '\'' +
				", mWindName='" + mWindName + '\'' +
				", mExtraInfo='" + mExtraInfo + '\'' +
				", mComponentName='" + mComponentName + '\'' +
				", mPageName='" + mPageName + '\'' +
				'}';
	}
}
