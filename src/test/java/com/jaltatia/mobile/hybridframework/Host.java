package com.jaltatia.mobile.hybridframework;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudContainer;
import com.jaltatia.mobile.hybridframework.engine.RDCloudScript;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.ReusedPool;
import com.jaltatia.mobile.hybridframework.framework.Manager.I18n;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfoManager;
import com.jaltatia.mobile.hybridframework.util.PopoverDetector;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.framework.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the host's side for the tests: starts the app as Android does, and stands in for each
 * page's JavaScript (Robolectric's WebView runs none): the view client's page callbacks, and the
 * prompt messages that the script from RDCloudScript sends through exec().
 */
public final class Host {
	public static ActivityController<App> app;
	public static ActivityController<WelcomeActivity> welcome;
	/**
	 * Runs once the app's files are installed, before the first page loads.
	 */
	public static Runnable afterInstall;
	/**
	 * Runs once, with the main component's first page when it has loaded on the splash screen:
	 * what that page's own script does then.
	 */
	public static Consumer<RDCloudView> firstPageScript;
	/**
	 * The prompt of the latest call; a call that waited is answered here later.
	 */
	public static JsPromptResult lastPrompt;
	private static final Map<RDCloudView, String> PAGES = new WeakHashMap<RDCloudView, String>();

	private static final String RD_SCRIPT = RDCloudScript.RDScript;

	static {
		// App.reload() and a refused storage permission end the process with System.exit; here
		// that must not end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.jaltatia.mobile.hybridframework.framework.")) {
						throw new SecurityException("System.exit(" + status + ")");
					}
				}
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
	}

	private Host() {
	}

	/**
	 * From the launcher activity to the main component's root window, with App initialised.
	 */
	public static App launch() {
		reset();
		Application application = RuntimeEnvironment.getApplication();
		// The user allows what the start asks for: storage, and the statistics' phone state and
		// location.
		shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		app = Robolectric.buildActivity(App.class, shadowOf(application).getNextStartedActivity()).setup();
		welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(application).getNextStartedActivity())
				.setup();
		// The splash screen covers App, which Android then stops.
		app.pause().stop();
		for (int i = 0; i < 500 && !RDCloudApplication.isLoadFinished(); i++) {
			idle(10);
		}
		if (afterInstall != null) {
			afterInstall.run();
			afterInstall = null;
		}
		idle(2000);
		for (RDCloudView view : views(welcome.get().getWindow().getDecorView())) {
			pageLoaded(view);
			if (firstPageScript != null) {
				firstPageScript.accept(view);
				firstPageScript = null;
			}
		}
		idle(2000);
		for (RDCloudView view : views(app.get().getWindow().getDecorView())) {
			pageLoaded(view);
		}
		idle(2000);
		// The splash screen has finished: Android destroys it and brings App back.
		if (welcome.get().isFinishing()) {
			welcome.pause().stop().destroy();
			app.restart().resume();
			idle(2000);
		}
		return app.get();
	}

	/**
	 * A new process: the app's singletons and static state start empty again.
	 */
	public static void reset() {
		RDCloudScript.RDScript = RD_SCRIPT;
		setStatic(RDCloudApplication.class, "sIsLoadFinish", false);
		setStatic(App.class, "mActivity", null);
		setStatic(RDComponentInfoManager.class, "sInstance", null);
		setStatic(PluginManagerFactory.class, "sFrameworkManager", null);
		setStatic(ResManager.class, "sInstance", null);
		setStatic(I18n.class, "sInstance", null);
		setStatic(PopoverDetector.class, "mInstance", null);
		setStatic(ReusedPool.class, "mInstance", null);
		setStatic(PluginInterceptorManager.class, "mInstance", null);
		// Plug-in ids and request-code prefixes count from their first values again.
		setStatic(RDCloudApplication.class, "mInteger", new AtomicInteger());
		setStatic(RDCloudContainer.class, "mInteger", new AtomicInteger(30));
		setStatic(RDCloudContainer.class, "mPermWrapperInteger", new AtomicInteger());
		setStatic(RDCloudContainer.class, "mPermInteger", new AtomicInteger());
		setStatic(PluginManagerBase.class, "sRequestCode", 0);
	}

	private static void setStatic(Class<?> cls, String name, Object value) {
		try {
			java.lang.reflect.Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper for ms of simulated time, letting background threads post to it.
	 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + 50;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The page finished loading: the view client's callbacks (the page read through it as the
	 * WebView reads it), then the injected script's load-finished call.
	 */
	public static void pageLoaded(RDCloudView view) {
		String url = pageUrl(view);
		PAGES.put(view, url);
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		WebResourceResponse page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		try {
			while (page != null && page.getData().read(new byte[512], 0, 512) != -1) {
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		call(view, Window.class.getName(), "_rdPreOnLoadFinished");
		idle(0);
	}

	/**
	 * The page the view shows: its last loaded URL, not counting the framework's javascript: URLs.
	 */
	public static String pageUrl(RDCloudView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		return url != null && !url.startsWith("javascript:") ? url : PAGES.get(view);
	}

	/**
	 * What exec('RDCloud://className/method/'+hostId, args, true, false) sends; returns the text
	 * the prompt is answered with, or null while it waits.
	 */
	public static String call(RDCloudView view, String className, String method, String... args) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("url", "RDCloud://" + className + "/" + method + "/0");
			msg.put("args", new JSONArray(args));
			msg.put("hasReturn", true);
			msg.put("convertJS", false);
			final boolean[] answered = new boolean[1];
			JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
				@Override
				public void onJsResultComplete(JsResult r) {
					answered[0] = true;
				}
			});
			lastPrompt = result;
			shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), msg.toString(), "RDCloud", result);
			ValueCallback<String> preScriptDone = shadowOf(view).getLastEvaluatedJavascriptCallback();
			if (!answered[0] && preScriptDone != null) {
				preScriptDone.onReceiveValue(null);
			}
			return answered[0] ? result.getStringResult() : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<RDCloudView> views(View root) {
		List<RDCloudView> list = new ArrayList<RDCloudView>();
		if (root instanceof RDCloudView) {
			list.add((RDCloudView) root);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				list.addAll(views(group.getChildAt(i)));
			}
		}
		return list;
	}

	/**
	 * The view whose getName() is name (a window's or a popover's), shown by App.
	 */
	public static RDCloudView view(String name) {
		for (RDCloudView view : views(app.get().getWindow().getDecorView())) {
			if (name.equals(view.getName())) {
				return view;
			}
		}
		return null;
	}
}
