package com.jaltatia.mobile.hybridframework.engine;

import com.jaltatia.mobile.hybridframework.util.ResourceUtil;

/**
 * By-name lookups in the application's resources (see ResourceUtil, set up when the application
 * starts). Each id getter returns 0 when no resource of that name exists.
 */
public class RDResourceManager {

	private static final RDResourceManager sInstance = new RDResourceManager();

	public static RDResourceManager getInstance() {
		return sInstance;
	}

	public int getLayoutId(String name) {
		return ResourceUtil.getIdentifier(name, "layout");
	}

	public int getId(String name) {
		return ResourceUtil.getIdentifier(name, "id");
	}

	public int getAnimId(String name) {
		return ResourceUtil.getIdentifier(name, "anim");
	}

	public int getStringId(String name) {
		return ResourceUtil.getIdentifier(name, "string");
	}

	public int getMipmapId(String name) {
		return ResourceUtil.getIdentifier(name, "mipmap");
	}

	public int getDrawableId(String name) {
		return ResourceUtil.getIdentifier(name, "drawable");
	}

	public int getResDimenId(String name) {
		return ResourceUtil.getIdentifier(name, "dimen");
	}

	public int getArrayId(String name) {
		return ResourceUtil.getIdentifier(name, "array");
	}

	public String getString(String name) {
		return ResourceUtil.getString(name);
	}
}
