/*
 * Carries the fields of one component.xml as a Parcelable so the object can be passed in Intents
 * and Bundles. The nine strings are written and read in the same fixed order, and any of them may
 * be null.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The fields of a component's component.xml. path is the component's folder; url is its first
 * page, relative to that folder.
 */
public class RDComponentInfo implements Parcelable {
	public String name;
	public String path;
	public String bgcolor;
	public String className;
	public String absUrl;
	public String version;
	public String entry;
	public String description;
	public String url;

	public RDComponentInfo() {
	}

	/**
	 * The order must match writeToParcel exactly. Reading one field out of place would shift every
	 * later value into the wrong field.
	 */
	private RDComponentInfo(Parcel in) {
		name = in.readString();
		path = in.readString();
		bgcolor = in.readString();
		className = in.readString();
		absUrl = in.readString();
		version = in.readString();
		entry = in.readString();
		description = in.readString();
		url = in.readString();
	}

	@Override
	public int describeContents() {
		// There are no file descriptors or other special contents, so this is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(bgcolor);
		dest.writeString(className);
		dest.writeString(absUrl);
		dest.writeString(version);
		dest.writeString(entry);
		dest.writeString(description);
		dest.writeString(url);
	}

	public static final Creator<RDComponentInfo> CREATOR = new Creator<RDComponentInfo>() {
		@Override
		public RDComponentInfo createFromParcel(Parcel in) {
			return new RDComponentInfo(in);
		}

		@Override
		public RDComponentInfo[] newArray(int size) {
			return new RDComponentInfo[size];
		}
	};
}
