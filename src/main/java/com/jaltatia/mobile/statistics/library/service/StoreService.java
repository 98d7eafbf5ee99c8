/*
 * Wraps one SharedPreferences file behind a lazily created shared instance, writing with commit so
 * each write finishes before the call returns. put chooses the typed setter by the object's
 * runtime class. The getters fall back to null, zero or a default given by the caller when a key
 * is missing.
 */
package com.jaltatia.mobile.statistics.library.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 *
 * 存储的服务层
 *
 */

public class StoreService {

    private static final String SHARED_NAME = "rd_statics";

    private static StoreService mInstance = null;

    private SharedPreferences mSharedPreferences;

    /**
     * Only the first context opens the preferences; later calls reuse them.
     */
    public static StoreService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StoreService(context);
        }
        return mInstance;
    }

    private StoreService(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_APPEND);
    }

    public void putString(String key, String value) {
        // Empty or null keys are skipped without a write.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit().putString(key, value);
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Returns true only when the key is non-empty and obj is non-null and of a handled type; for
     * example, a Double reaches the else branch and nothing is written.
     */
    public boolean put(String key, Object obj) {
        if (obj != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            boolean isCasted = true;
            if (obj instanceof String) {
                editor.putString(key, (String) obj);
            } else if (obj instanceof Boolean) {
                editor.putBoolean(key, (Boolean) obj);
            }
            else if (obj instanceof Integer) {
                editor.putInt(key, (Integer) obj);
            }
            else if (obj instanceof Float) {
                editor.putFloat(key, (Float) obj);
            }
            else if (obj instanceof Long) {
                editor.putLong(key, (Long) obj);
            } else {
                isCasted = false;
            }

            if(isCasted) {
                editor.commit();
                return true;
            }
        }

        return false;
    }

    public String getString(String key) {
        return mSharedPreferences.getString(key, null);
    }

    /**
     * A missing key reads as 0, the same as a stored zero.
     */
    public float getFloat(String key) {
        return mSharedPreferences.getFloat(key, 0);
    }

    public int getInt(String key) {
        return mSharedPreferences.getInt(key, 0);
    }

    public long getLong(String key) {
        return mSharedPreferences.getLong(key, 0L);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

}
