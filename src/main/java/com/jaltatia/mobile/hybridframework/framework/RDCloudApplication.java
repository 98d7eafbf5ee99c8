/*
 * Bootstraps a hybrid web framework at process level and tracks the most recently resumed activity
 * through the lifecycle callbacks it registers on itself. onCreate sets global state and cookie
 * policy. A later call to init starts a background thread that refreshes the on-disk plugin and
 * app folders from bundled assets when the bundled application.xml version differs, then loads
 * component info. It then posts to the main thread, where framework and plugin managers generate
 * JavaScript that is wrapped into an rd.require function, appended to RDCloudScript.RDScript and
 * announced by a local broadcast. Further helpers copy plugin jars and native libraries and
 * install a DexClassLoader over them.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.jaltatia.mobile.hybridframework.engine.RDCloudScript;
import com.jaltatia.mobile.hybridframework.engine.RDCloudSystemInfo;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.I18n;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.Manager.acceleration.accelerometer;
import com.jaltatia.mobile.hybridframework.framework.Manager.actionsheet.actionSheet;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.AppWidget;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.component;
import com.jaltatia.mobile.hybridframework.framework.Manager.audio.audio;
import com.jaltatia.mobile.hybridframework.framework.Manager.camera.camera;
import com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts;
import com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.decryptkey.DecryptKeyManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.device.device;
import com.jaltatia.mobile.hybridframework.framework.Manager.device.display;
import com.jaltatia.mobile.hybridframework.framework.Manager.device.networkInfo;
import com.jaltatia.mobile.hybridframework.framework.Manager.device.os;
import com.jaltatia.mobile.hybridframework.framework.Manager.device.screen;
import com.jaltatia.mobile.hybridframework.framework.Manager.downloader.Downloader;
import com.jaltatia.mobile.hybridframework.framework.Manager.eventbus.EventListener;
import com.jaltatia.mobile.hybridframework.framework.Manager.gallery.gallery;
import com.jaltatia.mobile.hybridframework.framework.Manager.geolocation.geolocation;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.HttpManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.log.LogManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.message.Message;
import com.jaltatia.mobile.hybridframework.framework.Manager.progress.progress;
import com.jaltatia.mobile.hybridframework.framework.Manager.properties.PropertiesManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager.SocketManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.storage.storage;
import com.jaltatia.mobile.hybridframework.framework.Manager.tabmark.TabMark;
import com.jaltatia.mobile.hybridframework.framework.Manager.toast.ToastManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.zip.zip;
import com.jaltatia.mobile.hybridframework.util.AssetUtil;
import com.jaltatia.mobile.hybridframework.util.CpuUtil;
import com.jaltatia.mobile.hybridframework.util.FileUtil;
import com.jaltatia.mobile.hybridframework.util.ResourceUtil;
import com.jaltatia.mobile.hybridframework.util.XmlUtil;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance per process; other code reaches it through the static getApp, and it registers
 * itself for its own activity lifecycle events.
 */
public class RDCloudApplication extends Application implements ActivityLifecycleCallbacks {
	
    // 插件jar所在的资源目录
    private static final String mDexJar = "hybrid/plugin/jar";
    // 依赖jar所在的资源目录
    private static final String mDexJarDepend = "hybrid/plugin/jar_dependencies";
    /**
     * Asset folder whose files copyLib copies into the plugin folder's armeabi directory.
     */
    private static final String mDexLib = "hybrid/plugin/armeabi";
    // 生成缓存dex的位置
    private static final String mOptFile = "hybrid/plugin/out";
    /**
     * Fully qualified class name, so log lines can be filtered by this class.
     */
    public static final String TAG = RDCloudApplication.class.getName();
    /**
     * Assigned in onCreate, so getApp returns null before then.
     */
    private static RDCloudApplication mAPP;
    /**
     * Shared counter behind getAtomicId; it starts at 0.
     */
    private static AtomicInteger mInteger = new AtomicInteger();
    /**
     * Bare asset file names, not paths. mPluginJars is filled by copyJar; initClassLoader lists
     * the asset folders itself when either array is still null.
     */
    private String[] mPluginJars,mPluginDependJars;
    /**
     * Both stay null until the main-thread runnable posted by init has called initFrameworkManager
     * and initPluginManager.
     */
    private PluginManagerBase mPluginManager,mFrameworkManager;
    /**
     * Static flag set on the main thread once the rd.require script has been appended;
     * isLoadFinished reports it.
     */
    private static boolean sIsLoadFinish;
    /**
     * Taken from getCacheDir in onCreate.
     */
    private File mCacheFolder;
    
    /**
     * Updated only in onActivityResumed and never cleared, so it can point at an activity that has
     * since been paused or destroyed.
     */
    private Activity mTopActivity;
    
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The class probe and the install share one catch that ignores every exception, so startup
        // continues with a single dex if MultiDex cannot be used.
        try{
            Class.forName("android.support.multidex.MultiDex");  

            MultiDex.install(base);            
        }
        catch(Exception e)
        {

        }  
    }
    
    @SuppressLint("NewApi")
    @Override
	public void onCreate() {
        // The platform requires this call before any WebView is created, which is why it comes
        // first in onCreate; the call exists only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
            WebView.enableSlowWholeDocumentDraw();  
        }
    	// ResourceUtil and RDCloudSystemInfo receive the application here, before any activity
    	// runs.
    	ResourceUtil.init(this);
    	mAPP = this;
        RDCloudSystemInfo.getInstance().init(this);
        // On older platforms a CookieSyncManager instance must exist before CookieManager is used.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        // Session cookies and expired cookies are removed on every process start, so web sessions
        // do not survive a restart.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeExpiredCookie();
        mCacheFolder = getCacheDir();
        super.onCreate();
        // This registration is what keeps mTopActivity updated through onActivityResumed.
        registerActivityLifecycleCallbacks(this);
	}
    
    /**
     * Returns at once; the work runs on "init-resource-thread". Callers learn that it has finished
     * through isLoadFinished or the loadfinish broadcast. Each call starts another thread and
     * appends another script.
     */
    public void init(){                
        final CountDownLatch latch = new CountDownLatch(1);
        Thread initResourceThread = new Thread("init-resource-thread"){

            @Override
            public void run() {
                // Runs first so that the plugin and app folders, including plugins.xml, are on
                // disk before component info and the plugin manager read them.
                copyResource();
                // 以防数据的未初始化
                try {
                    // A FileNotFoundException here does not stop the script build below; its
                    // message is placed into the invalid_component_x string of the toast.
                    RDComponentInfoManager.getInstance().init();
                } catch (final FileNotFoundException e) {
                    // A toast needs a looper, which this thread lacks.
                    new Handler(getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(RDCloudApplication.this, getString(RDResourceManager.getInstance().getStringId("invalid_component_x"),e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Posted after any toast runnable, so the main looper runs them in that order; the
                // managers are therefore built on the main thread.
                new Handler(getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Builds one JavaScript function. It returns when called with no
                        // arguments, logs the first argument otherwise, and then runs the
                        // framework JS followed by the plugin JS. The result has the shape
                        // "rd.require=function(name){if (...){return;} console.log(arguments[0]);"
                        // + frameworkJs + pluginJs + "};".
                        String head = "rd.require=function(name){";
                        String subhead = "if (!arguments || arguments.length == 0){return;} console.log(arguments[0]);";
                        String tail = "};";
                        StringBuffer sb = new StringBuffer();
                        sb.append(head);
                        sb.append(subhead);sb.append(initFrameworkManager());
                        sb.append(initPluginManager());
                        sb.append(tail);
                        // Appended to a shared static string rather than assigned, so any script
                        // already held there is kept.
                        RDCloudScript.RDScript += sb.toString();                        
                        // Set before the broadcast, so a receiver that checks isLoadFinished
                        // already sees true.
                        sIsLoadFinish = true;                                           
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // process.
                        LocalBroadcastManager.getInstance(RDCloudApplication.this).sendBroadcast(new Intent("com.jaltatia.mobile.hybridframework.framework.loadfinish"));             
                    }
                });
            }
            
        };
        initResourceThread.start();
    }
    
    /**
     * LIFO order starts the most recently requested images first. Disk cache file names are MD5
     * hashes of the image key, only one decoded size per image is kept in memory, and the memory
     * cache gets 30 percent of the available memory.
     */
    private void initImageLoader() {
        //配置基本图片加载功能
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
        .threadPriority(Thread.NORM_PRIORITY)
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCacheSizePercentage(30);
        // ImageLoader must be initialised like this before it can display images.
        ImageLoader.getInstance().init(config.build());
        
    }
    
    /**
     * Static, so it can be asked before getApp returns an instance; it is false until init's
     * main-thread runnable has finished.
     */
    public static boolean isLoadFinished() {
        
        return sIsLoadFinish;
    }
    
    
    /**
     * Registers the built-in plugin classes on the framework manager in this order, then returns
     * the JavaScript the manager generates for them. It is called only from the main-thread
     * runnable in init.
     */
    private String initFrameworkManager() {
        mFrameworkManager = PluginManagerFactory.getFrameworkManager();
        mFrameworkManager.addPlugin(progress.class);
        mFrameworkManager.addPlugin(DecryptKeyManager.class);
        mFrameworkManager.addPlugin(SocketManager.class);
        mFrameworkManager.addPlugin(AppWidget.class);
        mFrameworkManager.addPlugin(Message.class);
        mFrameworkManager.addPlugin(device.class);
        mFrameworkManager.addPlugin(display.class);
        mFrameworkManager.addPlugin(networkInfo.class);
        mFrameworkManager.addPlugin(os.class);
        mFrameworkManager.addPlugin(screen.class);
        mFrameworkManager.addPlugin(accelerometer.class);
        mFrameworkManager.addPlugin(dataBase.class);
        mFrameworkManager.addPlugin(ResManager.class);
        mFrameworkManager.addPlugin(I18n.class);
        mFrameworkManager.addPlugin(audio.class);
        mFrameworkManager.addPlugin(camera.class);
        mFrameworkManager.addPlugin(accelerometer.class);
        mFrameworkManager.addPlugin(Window.class);
        mFrameworkManager.addPlugin(component.class);
        mFrameworkManager.addPlugin(geolocation.class);
        mFrameworkManager.addPlugin(storage.class);   
        mFrameworkManager.addPlugin(zip.class);       
        mFrameworkManager.addPlugin(gallery.class);
        mFrameworkManager.addPlugin(Downloader.class);
        mFrameworkManager.addPlugin(EventListener.class);
        mFrameworkManager.addPlugin(ToastManager.class);
        mFrameworkManager.addPlugin(LogManager.class);
        mFrameworkManager.addPlugin(gallery.class);
        mFrameworkManager.addPlugin(PropertiesManager.class);
        mFrameworkManager.addPlugin(HttpManager.class);    
        mFrameworkManager.addPlugin(actionSheet.class);    
        mFrameworkManager.addPlugin(contacts.class);    
        mFrameworkManager.addPlugin(TabMark.class);    
        mFrameworkManager.addPlugin(com.jaltatia.mobile.hybridframework.framework.Manager.module.ModuleUpdate.class);
        // This string is placed inside the rd.require body, before the plugin JS.
        return mFrameworkManager.genJavascript();
    }
    
    /**
     * Reads plugins.xml from the plugin folder that copyResource fills. If the file is missing, it
     * still builds a plugin manager with a null parser. A parse or IO error leaves mPluginManager
     * as it was, which is null on the first run. Every failure returns "", so rd.require then has
     * no plugin part.
     */
    private String initPluginManager() {    
        //从XML实例化插件管理器
        try {         
            String xmlPath = ResManagerFactory.getResManager().getPath(ResManager.PLUGIN_URI) + File.separator + "plugins.xml";
            FileReader reader = new FileReader(xmlPath);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser =
            factory.newPullParser();
            parser.setInput(reader);
            // An empty LinkedList is passed in for the manager to use.
            mPluginManager = PluginManagerFactory.getPluginManager(parser, new LinkedList<>(), this);
            String js = mPluginManager.genJavascript();
            reader.close();
            return js;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mPluginManager = PluginManagerFactory.getPluginManager(null, new LinkedList<>() ,this);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Null until initPluginManager has run, and also after an XML or IO error on the first run.
     */
    public PluginManagerBase getPluginManager() {
        return mPluginManager;
    }
    
    /**
     * Null until initFrameworkManager has run on the main thread.
     */
    public PluginManagerBase getFrameworkManager() {
        return mFrameworkManager;
    }
    
    /**
     * A path that starts with the file separator is opened from the file system, for example
     * "/data/.../application.xml"; any other path is opened as an asset, for example
     * "hybrid/app/application.xml".
     */
    private InputStream getInput(String path)
    {
    	if(path != null)
    	{
			try {
	    		return path.startsWith(File.separator) ? new FileInputStream(new File(path))
						: getAssets().open(path);
			} catch (IOException e) {
				// After an IOException is logged, control falls through to the
				// NullPointerException below, so this method never returns null.
				e.printStackTrace();
			}
    	}
    	throw new NullPointerException("path is null.");
    }
    
    /**
     * Replaces the on-disk plugin and app folders with the bundled assets when the disk copy of
     * application.xml is missing or carries a different version. With disk version "1.0" and
     * bundled version "1.1", isCopy becomes true; with "1.1" on both sides it stays false. An
     * IOException while reading leaves isCopy false, so the existing files are kept.
     */
    private void copyResource() {
    	ResManager rm = ResManagerFactory.getResManager();
        // AssetUtil.shutdown is reached only on the copy branch.
        AssetUtil.init();
    	boolean isCopy = false;
    	File oldAppInfoFile = new File(rm.getPath(ResManager.APP_URI), "application.xml");
    	if (!oldAppInfoFile.exists()) {
    		isCopy = true;
    	} else {
    		String comXmlPath = rm.getPath(ResManager.APP_URI) + File.separator + "application.xml";
        	InputStream in = null;
    		try {
    				in = getInput(comXmlPath);
    				if(in != null) {
    					RDApplicationInfo oldAppInfo = XmlUtil.readXml(in, RDApplicationInfo.class);
        				// newAppInfo.version may be null; equals(null) returns false, which also
        				// selects the copy branch.
        				RDApplicationInfo newAppInfo = XmlUtil.readXml(getApp().getAssets().open("hybrid/app/application.xml"), RDApplicationInfo.class);
        				// A disk file without a version is always replaced.
        				if(oldAppInfo.version == null) {
        					isCopy = true;
        				} else if(!oldAppInfo.version.equals(newAppInfo.version)){
        					isCopy = true;
        				} else {
        					isCopy = false;
        				}
    				}
    		} catch (IOException e) {
    			Log.e(getClass().getSimpleName(), "read application xml failed.", e);
    		} finally {
    			try
    			{
	    			if(in != null)
	    			{
	    				in.close();
	    			}
    			} catch (IOException e) {
	    			Log.e(getClass().getSimpleName(), "read application xml failed.", e);
				}
    		}
    	}
    	
    	if(isCopy) {
    		String fromPath = "hybrid/plugin";
	    	String toPath = rm.getPath(ResManager.PLUGIN_URI);
	    	// For each of the two folders, plugin and then app, delAllFile on the target runs
	    	// before the asset copy.
	    	FileUtil.delAllFile(toPath);
	    	AssetUtil.copyAssetFolder(getAssets(), fromPath, toPath);
	    	
	    	fromPath = "hybrid/app";
	    	toPath = rm.getPath(ResManager.APP_URI);
	    	FileUtil.delAllFile(toPath);
	    	AssetUtil.copyAssetFolder(getAssets(), fromPath, toPath);
	    	AssetUtil.shutdown();
    	}
    }
    
    /**
     * Counts every entry below the folder at all depths: each level adds the number of its own
     * entries plus the counts from its subdirectories. A folder holding one file and one subfolder
     * with two files gives 2 + 2 = 4. It returns 0 for null or for a plain file.
     */
    private int getItemCount(File folder)
    {
    	if(folder == null || folder.isFile())
    	{
    		return 0;
    	}
    	int count = 0;
    	File[] files = folder.listFiles();
    	for(File f : files)
    	{
    		if(f.isDirectory())
    		{
    			count += getItemCount(f);
    		}
    	}
    	count += files.length;
    	return count;
    }
    
    /**
     * True only when the two version strings differ. getApplicationVersion returns "" on any
     * failure, so two unreadable files compare equal and give false. A file whose version is
     * "2.0", against one with no version tag, gives true.
     */
    private boolean isExistsNewVersion(String pFrom,String pTo)
    {
    	boolean isNewVersion = false;
    	try {
    		String fromVersion = getApplicationVersion(pFrom);
    		String toVersion = getApplicationVersion(pTo);
        	if(fromVersion.equals(toVersion))
        	{
        		isNewVersion = false;
        	}else
        	{
        		isNewVersion = true;
        	}
    	} catch (Exception e) {
    		Log.e("解析失败" + getClass().getName(), e.getMessage());
    	}
    	return isNewVersion;
    }
    
    /**
     * Returns the text of the first <version> element found, or "" when there is none or when
     * opening or parsing fails. nextText expects that element to hold text only.
     */
    private String getApplicationVersion(String pApplicationPath)
    {
    	try {
        	//读取版本号
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(XmlUtil.getInputStream(pApplicationPath),8192);
	    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    		XmlPullParser xmlParser = factory.newPullParser();
	    		xmlParser.setInput(bis, "utf-8");
	    		int event = 0;
				// Events are read with getEventType and advanced by the next call at the end of
				// each pass; the early return leaves through the finally block, which closes the
				// stream.
				while((event = xmlParser.getEventType()) != XmlPullParser.END_DOCUMENT)
				{
					switch(event)
					{
					case XmlPullParser.START_TAG:
						String name = xmlParser.getName();
						if((name != null && name.equals("version")))
						{				
							return xmlParser.nextText();
						}
						break;			}
					xmlParser.next();
				}
			} finally
			{
				if(bis != null)
				{
					bis.close();
				}
			}
    	} catch (Exception e) {
    		Log.e("解析失败" + getClass().getName(), e.getMessage());
    	}
    	return "";
    }

    
    /**
     * Copies every file listed under mDexLib into the plugin folder's armeabi directory in 1 KB
     * chunks, overwriting files of the same name. An IOException stops the remaining files and is
     * only logged.
     */
    private void copyLib()
    {
    	InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
    	//拷贝Lib
    	String path = ResManagerFactory.getResManager().getPath(ResManager.PLUGIN_URI);
		File targetFolder = new File(path,"armeabi");
		if(!targetFolder.exists())
		{
			targetFolder.mkdirs();
		}
		try {
			String[] libFiles = getAssets().list(mDexLib);
			if(libFiles.length > 0)
			{
				for(int i=0;i<libFiles.length;i++)
				{
					in = getAssets().open(mDexLib + File.separator + libFiles[i]);
					File file = new File(targetFolder, libFiles[i]);
					// FileOutputStream creates the file in any case, so a failure here is only
					// logged.
					if(!file.exists())
					{
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					bis = new BufferedInputStream(in);
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = -1;
					while((len = bis.read(buffer)) != -1)
					{
						fos.write(buffer,0,len);
					}
					fos.flush();
					in.close();
					bis.close();
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			try {
				// These streams are closed only when all three were assigned, which happens once
				// at least one file has been opened.
				if(in != null && bis != null && fos != null)
				{
					in.close();
					bis.close();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Works like copyLib for the plugin jar assets, copying them into the plugin folder's jar
     * directory, and records their names in mPluginJars for initClassLoader.
     */
    private void copyJar()
    {
    	InputStream in = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
    	//拷贝jar
    	String path = ResManagerFactory.getResManager().getPath(ResManager.PLUGIN_URI);
		File targetFolder = new File(path,"jar");
		// Reset first, so if listing the assets throws, mPluginJars stays null and initClassLoader
		// lists them again.
		mPluginJars = null;
		if(!targetFolder.exists())
		{
			targetFolder.mkdirs();
		}
		try {
			mPluginJars = getAssets().list(mDexJar);
			if(mPluginJars.length > 0)
			{
				for(int i=0;i<mPluginJars.length;i++)
				{
					in = getAssets().open(mDexJar + File.separator + mPluginJars[i]);
					File file = new File(targetFolder, mPluginJars[i]);
					if(!file.exists())
					{
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					bis = new BufferedInputStream(in);
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = -1;
					while((len = bis.read(buffer)) != -1)
					{
						fos.write(buffer,0,len);
					}
					fos.flush();
					in.close();
					bis.close();
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			try {
				if(in != null && bis != null && fos != null)
				{
					in.close();
					bis.close();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Installs a DexClassLoader over every plugin jar and dependency jar, with native libraries
     * chosen by CPU type. It then adds that native directory to the native search path of the
     * context class loader. Any failure along the way is only logged.
     */
    @SuppressLint("NewApi")
    private void initClassLoader() {
        try {
        	if(mPluginJars == null) {mPluginJars = getAssets().list(mDexJar);}
        	if(mPluginDependJars == null) {mPluginDependJars = getAssets().list(mDexJarDepend);}
            ResManager rm = new ResManager();
            // When neither asset folder lists a file, nothing is changed.
            if(mPluginJars.length > 0 || mPluginDependJars.length > 0) {
                String parentPath = rm.getPath(ResManager.PLUGIN_URI);
                File dexFolder = new File(parentPath, "jar");
                StringBuilder sb = new StringBuilder();
                int len = mPluginJars.length;
                // Jar names a.jar and b.jar with dependency c.jar give
                // ".../jar/a.jar:.../jar/b.jar:.../jar_dependencies/c.jar:" before the trailing
                // colon is trimmed.
                for (int i = 0; i < len; i++) {
                    sb.append(dexFolder.getAbsolutePath()).append(File.separator
                            ).append(mPluginJars[i]).append(':');
                }
                
                len = mPluginDependJars.length;
                File dependFolder = new File(parentPath, "jar_dependencies");
                for (int i = 0; i < len; i++) {
                    sb.append(dependFolder.getAbsolutePath()).append(File.separator
                            ).append(mPluginDependJars[i]).append(':');
                }
                
                // At least one of the two arrays is non-empty here, so sb is never empty and
                // charAt cannot go out of range.
                if (sb.charAt(sb.length() - 1) == ':') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                String dexPath = sb.toString();
                
                // 生成缓存dex位置
                File outputFolder = new File(parentPath, "out");
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
                String name = null;
                CpuUtil.CpuType type = CpuUtil.getCpuInfo();
                String nativePath = null;
                // A CPU type that matches no case leaves name and nativePath null.
                switch (type) {
                    case armeabi:
                        name = "armeabi";
                        break;
                    case armv7:
                        name = "armeabi-v7a";
                        break;
                    case arm64v8a:
                        name = "arm64-v8a";
                        break;
                    case mips:
                        name = "mips";
                        break;
                    case mips64:
                        name = "mips64";
                        break;
                    case x86:
                        name = "x86";
                        break;
                    case x86_64:
                        name = "x86_64";
                        break;
                }
                if (!TextUtils.isEmpty(name)) {
                   String pluginFolder = rm.getPath(ResManager.PLUGIN_URI);
                   // The result has the form "<plugin folder>/lib/arm64-v8a".
                   nativePath = pluginFolder + "/lib/" + name;
                }
                DexClassLoader newClassLoader =
                        new DexClassLoader(dexPath, outputFolder.getAbsolutePath(), nativePath,getClassLoader());
                // The Smith objects name the fields mBase, then mPackageInfo, then mClassLoader in
                // turn; the final set call hands newClassLoader to the last of these.
                Smith<Context> baseSmith = new Smith<Context>(this, "mBase");
                Context mBase = baseSmith.get();
                Smith<Object> packageInfoSmith = new Smith<Object>(mBase, "mPackageInfo");
                Object mPackageInfo = packageInfoSmith.get();
                Smith<ClassLoader> classLoaderSmith = new Smith<ClassLoader>(mPackageInfo, "mClassLoader");
                classLoaderSmith.set(newClassLoader);
                
                // add libs path
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                // This step expects the loader's superclass to declare pathList, and that object
                // to hold nativeLibraryDirectories as a File[]. Any mismatch throws, and the catch
                // below logs it after the class loader swap has already happened.
                Field pathListField = cl.getClass().getSuperclass().getDeclaredField("pathList");
                pathListField.setAccessible(true);
                Object pathList = pathListField.get(cl);
                Field nativeDirsField = null;
                nativeDirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
                nativeDirsField.setAccessible(true);
                File[] nativeLibraryDirectories =
                  (File[]) nativeDirsField.get(pathList);
                // Arrays have a fixed length, so the list is copied, extended and turned back into
                // an array. The new directory is appended last and is searched after the existing
                // ones.
                List<File> tempList = new ArrayList<File>(Arrays.asList(nativeLibraryDirectories));
                // When nativePath is null, new File(nativePath) throws a NullPointerException,
                // which reaches the outer catch.
                tempList.add(new File(nativePath));
                File[] newArray = tempList.toArray(new File[]{});
                nativeDirsField.setAccessible(true);
                nativeDirsField.set(pathList, newArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null until onCreate has run.
     */
    public static RDCloudApplication getApp(){
    	return mAPP;
    }
    
    /**
     * In sequential use the values run 0, 1, ..., MAX_VALUE - 1. When the counter reaches
     * MAX_VALUE it is reset, so the next value returned is 0 again instead of overflowing to a
     * negative number.
     */
    public static int getAtomicId() {
        if (mInteger.get() == Integer.MAX_VALUE) {
            mInteger.set(0);
        }
        return mInteger.getAndIncrement();
    }

    /**
     * Returns the last activity passed to onActivityResumed, or null before any activity has
     * resumed.
     */
    public Activity getTopActivity() {
        return mTopActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        
    }

    @Override
    public void onActivityStarted(Activity activity) {
        
    }

    /**
     * Only this lifecycle callback holds state; the others are empty.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        mTopActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        
    }

    @Override
    public void onActivityStopped(Activity activity) {
        
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        
    }

}
