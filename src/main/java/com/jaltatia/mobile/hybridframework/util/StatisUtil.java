/*
 * Forwards app lifecycle and crash events to an optional statistics library found by reflection,
 * so the app runs without it. The static block resolves the library's Api and CrashHandler methods
 * once; if any lookup fails, mStatisticsEnabled stays false and every call is a no-op.
 * initStaticstics must run first: it reads the app id from hybrid/app/application.xml in assets
 * and obtains the Api instance that later calls are invoked on. Every reflective failure is
 * swallowed.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jaltatia.mobile.hybridframework.framework.RDApplicationInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class StatisUtil {
	private static final String TAG = StatisUtil.class.getSimpleName();
	private static Method getInstanceMethod;
	private static Method startMethod;
	private static Method startPageMethod;
	private static Method inCreateMethod;
	private static Method onRPRMethod;
	private static Method crashMethod;
	private static Method quitMethod;
	private static Method closeMethod;
	private static Method sCrashHandlerGetInstanceMethod;
	private static Method sSaveCrashInfoToFileMethod;
	/**
	 * Receiver for every Api call; null until initStaticstics obtains it.
	 */
	private static Object mApi;
	/**
	 * Crash handler instance, cast to UncaughtExceptionHandler, on which saveCrashInfoToFile is
	 * invoked.
	 */
	private static Thread.UncaughtExceptionHandler sCrashHandler;
	private static boolean mStatisticsEnabled;
	static {
		try {
            // Api类
            Class<?> apiClass = Class.forName("com.jaltatia.mobile.statistics.library.api.Api");
            getInstanceMethod = apiClass.getMethod("getInstance", new Class[] { Activity.class, Long.TYPE });
            startMethod = apiClass.getMethod("start", new Class[] { String.class });
            startPageMethod = apiClass.getMethod("startPage", new Class[] { String.class });
            inCreateMethod = apiClass.getMethod("increate");
            onRPRMethod = apiClass.getMethod("onRequestPermissionsResult", new Class[] { Integer.TYPE, String[].class, int[].class });
            crashMethod = apiClass.getMethod("crash");
            quitMethod = apiClass.getMethod("quit");
            closeMethod = apiClass.getMethod("close");
            // 崩溃统计-异常捕获
            Class<?> crashHandlerClass = Class.forName("com.jaltatia.mobile.statistics.library.exception.CrashHandler");
            sCrashHandlerGetInstanceMethod = crashHandlerClass.getMethod("getInstance");
            sSaveCrashInfoToFileMethod = crashHandlerClass.getMethod("saveCrashInfoToFile", new Class[] { Throwable.class });
            mStatisticsEnabled = true;
		} catch (Exception e) {
			// statistics library not available
		}
	}
	
	/**
	 * hybrid统计初始化
	 * 
	 * @param activity
	 */
	public static void initStaticstics(Activity activity) {

        // A null activity throws even when the library is absent.
        if (activity == null) {
			throw new IllegalArgumentException("act is null");
		}
		if (mStatisticsEnabled) {
		    try {
                // Any failure here, from a missing or unparsable application.xml to the library's
                // own getInstance, is swallowed and leaves the fields not yet assigned unchanged.
                RDApplicationInfo rdApplicationInfo = readApplicationXmlFromAssets(activity);
				mApi = getInstanceMethod.invoke(null, new Object[] { activity, Long.valueOf(rdApplicationInfo.id) });
				sCrashHandler = (Thread.UncaughtExceptionHandler) sCrashHandlerGetInstanceMethod.invoke(null, new Object[] {});
			} catch (Exception e) {
			}
		}
	}
	
    /**
     * Parses hybrid/app/application.xml from the APK assets into RDApplicationInfo; any read,
     * parse or close failure is logged and rethrown as FileNotFoundException carrying the original
     * message.
     */
    private static RDApplicationInfo readApplicationXmlFromAssets(Context context) throws FileNotFoundException {
        InputStream inputStream = null;
        try {
            String directory = "hybrid" + File.separator + "app";
            String comXmlPath = directory + File.separator + "application.xml";
            inputStream = getInputFromAssets(context, comXmlPath);
            return XmlUtil.readXml(inputStream, RDApplicationInfo.class);
        } catch (Exception e) {
            Log.e(TAG, "read application xml from assets failed.", e);
            throw new FileNotFoundException(e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e2) {
                Log.e(TAG, "read application xml from assets failed.", e2);
                throw new FileNotFoundException(e2.getMessage());
            }
        }
    }
    
    private static InputStream getInputFromStorage(String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path is null.");
        }
        return new BufferedInputStream(new FileInputStream(path), 8192);
    }
    
    /**
     * Wraps the asset stream in an 8 KB buffer; the caller closes it.
     */
    private static InputStream getInputFromAssets(Context context, String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path is null.");
        }
        return new BufferedInputStream(context.getAssets().open(path), 8192);
    }
    
    /**
	 * 页面打开调此接口
	 * @param pageName
	 */
	public static void start(final String pageName) {
		// Invokes on whatever mApi holds, which is null before initialization, and swallows any
		// exception.
		if (mStatisticsEnabled) {
		    try {
				startMethod.invoke(mApi, new Object[] { pageName });
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 启动页面调此接口
	 * @param pageName
	 */
	public static void startPage(final String pageName) {
		if (mStatisticsEnabled) {
		    try {
				startPageMethod.invoke(mApi, new Object[] { pageName });
			} catch (Exception e) {
			}
		}
	}
	/**
	 * 创建模块调此接口
	 */
	public static void increate() {
		if (mStatisticsEnabled) {
		    try {
				inCreateMethod.invoke(mApi, new Object[] {});
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 将权限请求结果转交给统计库
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks mApi rather than mStatisticsEnabled, so permission results are dropped until
		// initStaticstics has obtained the Api instance.
		if (mApi != null) {
			try {
				onRPRMethod.invoke(mApi, new Object[] { requestCode, permissions, grantResults });
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 捕获到crash调此接口
	 * @param e
	 */
	public static void crash(Exception e) {
		// A non-null exception is first written to file through the crash handler and then the
		// Api's crash method is invoked; if saving throws, the crash call is skipped.
		if (mStatisticsEnabled) {
		    try {
		        if(e != null) {
					sSaveCrashInfoToFileMethod.invoke(sCrashHandler, new Object[] { e });
		        }
				crashMethod.invoke(mApi, new Object[] {});
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Reports a crash with nothing to save to file.
	 */
	public static void crash() {
		crash(null);
	}
	
	/**
	 * 退出模块时调此接口
	 */
	public static void quit() {
		if (mStatisticsEnabled) {
		    try {
				quitMethod.invoke(mApi, new Object[] {});
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 移除模块时调此接口
	 */
	public static void close() {
        if (mStatisticsEnabled) {
            try {
                closeMethod.invoke(mApi, new Object[] {});
            } catch (Exception e) {
            }
        }
	}
}
