package com.jaltatia.mobile.hybridframework.framework;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptConfig;
import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.annotation.JavascriptProperty;
import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the plugin classes of one kind (the framework's or the plugins.xml ones): builds the
 * rd.require script for them and calls their methods for the prompt bridge.
 */
public class PluginManagerBase {
	private static final String TAG = PluginManagerBase.class.getSimpleName();

	/**
	 * Marks a plugin method that changes views; the bridge calls every method on the UI thread.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface JavascriptUiFunction {
	}

	/**
	 * Returned by exec while the method waits for a permission; the prompt is answered later.
	 */
	public static final Object PERMISSION_IN_PROGRESS = new Object();
	private static int sRequestCode;

	/**
	 * Hands a method's result back to the page.
	 */
	public interface ResultCallback {
		void onResult(Object result);
	}

	private static class PendingCall {
		InternalPluginBase plugin;
		RDCloudView view;
		Method method;
		String jsName;
		String[] args;
		ResultCallback callback;
	}

	private final boolean mFramework;
	private final Map<Class<?>, InternalPluginBase> mPlugins = new LinkedHashMap<Class<?>, InternalPluginBase>();
	private final Map<Integer, PendingCall> mPendingCalls = new HashMap<Integer, PendingCall>();
	/**
	 * App-wide instances that have had onCreate.
	 */
	private final Set<InternalPluginBase> mCreated = new HashSet<InternalPluginBase>();

	PluginManagerBase(boolean framework) {
		mFramework = framework;
	}

	public void addPlugin(Class<?> cls) {
		addPlugin(cls, null);
	}

	/**
	 * Registers a plugin class once; domain, when given, names it unless its JavascriptConfig
	 * does.
	 */
	void addPlugin(Class<?> cls, String domain) {
		if (mPlugins.containsKey(cls) || !InternalPluginBase.class.isAssignableFrom(cls)) {
			return;
		}
		InternalPluginBase plugin;
		try {
			plugin = (InternalPluginBase) cls.newInstance();
		} catch (Exception e) {
			Log.e(TAG, "create plugin " + cls.getName() + " failed", e);
			return;
		}
		PluginData data = new PluginData();
		data.mClass = cls;
		data.mScope = plugin.getScope();
		JavascriptConfig config = cls.getAnnotation(JavascriptConfig.class);
		if (config != null && !TextUtils.isEmpty(config.domain())) {
			data.mDomain = config.domain();
		} else if (!TextUtils.isEmpty(domain)) {
			data.mDomain = domain;
		} else {
			data.mDomain = plugin.getDefaultDomain();
		}
		if (config != null) {
			for (JavascriptProperty p : config.properties()) {
				data.addProperty(p.name(), p.value());
			}
		}
		for (Method m : cls.getMethods()) {
			JavascriptFunction f = m.getAnnotation(JavascriptFunction.class);
			if (f != null) {
				data.addMethod(jsName(m, f), null, f.hasReturn(), f.convertJS(), f.permissions(),
						f.permissionRationales());
			}
		}
		plugin.addMethodProp(data);
		plugin.attach(RDCloudApplication.getAtomicId(), data);
		mPlugins.put(cls, plugin);
	}

	private static String jsName(Method m, JavascriptFunction f) {
		return TextUtils.isEmpty(f.name()) ? m.getName() : f.name();
	}

	/**
	 * The body that rd.require(name) runs for these plugins: each domain's object, with a
	 * function per method calling exec('RDCloud://class/method/'+hostId, ...), and its properties.
	 */
	public String genJavascript() {
		StringBuilder sb = new StringBuilder();
		for (InternalPluginBase plugin : mPlugins.values()) {
			PluginData data = plugin.getPluginData();
			String obj = "rd['" + data.mDomain + "']";
			sb.append("if(name=='").append(data.mDomain).append("'){var o=").append(obj)
					.append("||{};if(!o.hostId){o.hostId=").append(plugin.getId()).append(';');
			for (PluginData.Method m : data.mMethods.values()) {
				sb.append("o['").append(m.name).append("']=function(){return exec('RDCloud://")
						.append(data.mClass.getName()).append('/').append(m.name)
						.append("/'+this.hostId,arguments,").append(m.hasReturn).append(',')
						.append(m.convertJS).append(");};");
			}
			for (Map.Entry<String, String> p : data.mProperties.entrySet()) {
				sb.append("o['").append(p.getKey()).append("']=").append(p.getValue()).append(';');
			}
			sb.append(obj).append("=o;}return o;}");
		}
		return sb.toString();
	}

	public boolean hasPlugin(String className) {
		return findClass(className) != null;
	}

	private Class<?> findClass(String className) {
		for (Class<?> cls : mPlugins.keySet()) {
			if (cls.getName().equals(className)) {
				return cls;
			}
		}
		return null;
	}

	/**
	 * Creates the per-view instances of this manager's plugins for a new view.
	 */
	public void registerPlugin(RDCloudView view) {
		for (Class<?> cls : mPlugins.keySet()) {
			if (mPlugins.get(cls).getScope() == PluginData.Scope.createNew) {
				getInstance(cls, view);
			}
		}
	}

	private Map<Integer, InternalPluginBase> viewMap(RDCloudView view) {
		return mFramework ? view.getInjectedFMJSObj() : view.getInjectedPluginJSObj();
	}

	/**
	 * The instance that serves the view: the app-wide one, the window's or the view's own.
	 */
	InternalPluginBase getInstance(Class<?> cls, RDCloudView view) {
		InternalPluginBase proto = mPlugins.get(cls);
		InternalPluginBase plugin = proto;
		if (proto.getScope() == PluginData.Scope.window && view.getRDCloudWindow() != null) {
			Map<Class<?>, InternalPluginBase> map = mFramework ? view.getRDCloudWindow().getInjectedFMJSObj()
					: view.getRDCloudWindow().getInjectedPluginJSObj();
			plugin = map.get(cls);
			if (plugin == null) {
				plugin = newInstance(proto, view);
				map.put(cls, plugin);
			}
		} else if (proto.getScope() != PluginData.Scope.app) {
			plugin = viewMap(view).get(proto.getId());
			if (plugin == null) {
				plugin = newInstance(proto, view);
			}
		}
		if (plugin == proto) {
			plugin.setTargetView(view);
			if (mCreated.add(plugin)) {
				// An app-wide instance is created along with the first view it serves.
				plugin.onCreate(view);
			}
		}
		// Activity and permission results find the plugin through the view's map.
		if (viewMap(view).get(plugin.getId()) != plugin) {
			viewMap(view).put(plugin.getId(), plugin);
			if (plugin == proto) {
				plugin.onRegistered(view);
			}
		}
		return plugin;
	}

	private InternalPluginBase newInstance(InternalPluginBase proto, RDCloudView view) {
		InternalPluginBase plugin;
		try {
			plugin = proto.getClass().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		plugin.attach(proto.getId(), proto.getPluginData());
		plugin.setTargetView(view);
		plugin.onCreate(view);
		plugin.onRegistered(view);
		return plugin;
	}

	/**
	 * Calls the plugin method that the page named. Returns its result, PERMISSION_IN_PROGRESS
	 * when a permission has been asked for (the callback gets the result later), or null for an
	 * unknown method.
	 */
	public Object exec(RDCloudView view, String className, String jsName, String[] args,
			ResultCallback callback) {
		Class<?> cls = findClass(className);
		if (cls == null) {
			return null;
		}
		InternalPluginBase plugin = getInstance(cls, view);
		Method method = findMethod(cls, jsName);
		if (method == null) {
			Log.w(TAG, "no method " + jsName + " in " + className);
			return null;
		}
		String[] permissions = permissionsOf(plugin, method, jsName);
		List<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(view.getContext(), p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (!missing.isEmpty() && view.getRDCloudWindow() != null) {
			PendingCall call = new PendingCall();
			call.plugin = plugin;
			call.view = view;
			call.method = method;
			call.jsName = jsName;
			call.args = args;
			call.callback = callback;
			int requestCode = nextRequestCode();
			mPendingCalls.put(requestCode, call);
			view.getRDCloudWindow().requestPermissions(view, missing.toArray(new String[missing.size()]),
					requestCode, plugin.getId());
			return PERMISSION_IN_PROGRESS;
		}
		return invoke(plugin, view, method, jsName, args);
	}

	private static synchronized int nextRequestCode() {
		sRequestCode = (sRequestCode + 1) & 0x7ff;
		return sRequestCode;
	}

	private static String[] permissionsOf(InternalPluginBase plugin, Method method, String jsName) {
		PluginData.Method m = plugin.getPluginData().mMethods.get(jsName);
		if (m != null && m.permissions != null && m.permissions.length > 0) {
			return m.permissions;
		}
		JavascriptFunction f = method.getAnnotation(JavascriptFunction.class);
		return f != null ? f.permissions() : new String[0];
	}

	private static Method findMethod(Class<?> cls, String jsName) {
		Method byName = null;
		for (Method m : cls.getMethods()) {
			JavascriptFunction f = m.getAnnotation(JavascriptFunction.class);
			if (f != null && jsName.equals(jsName(m, f))) {
				return m;
			}
			if (byName == null && m.getName().equals(jsName) && m.getDeclaringClass() != Object.class
					&& InternalPluginBase.class.isAssignableFrom(m.getDeclaringClass())
					&& m.getDeclaringClass() != InternalPluginBase.class) {
				byName = m;
			}
		}
		return byName;
	}

	private Object invoke(InternalPluginBase plugin, RDCloudView view, Method method, String jsName, String[] args) {
		PluginInterceptorManager interceptors = PluginInterceptorManager.getInstance();
		if (interceptors.preIntercept(view, plugin, jsName, args)) {
			return null;
		}
		Object ret = null;
		try {
			ret = method.invoke(plugin, arguments(method.getParameterTypes(), view, args));
		} catch (InvocationTargetException e) {
			Log.e(TAG, "call " + jsName + " failed", e.getCause());
		} catch (Exception e) {
			Log.e(TAG, "call " + jsName + " failed", e);
		}
		interceptors.postIntercept(view, plugin, jsName, args);
		return ret;
	}

	/**
	 * Fits the page's arguments to the method's parameters: the view, the whole argument array,
	 * the window name (a String before the array), or each leading argument in turn.
	 */
	private static Object[] arguments(Class<?>[] types, RDCloudView view, String[] args) {
		Object[] values = new Object[types.length];
		if (types.length == 2 && types[0] == String.class && types[1] == String[].class) {
			values[0] = view.getWindowName();
			values[1] = args;
			return values;
		}
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (RDCloudView.class.isAssignableFrom(t)) {
				values[i] = view;
			} else if (t == String[].class) {
				values[i] = args;
			} else {
				String arg = next < args.length ? args[next] : null;
				next++;
				if (t == int.class || t == Integer.class) {
					values[i] = arg == null ? 0 : Integer.parseInt(arg.trim());
				} else if (t == long.class || t == Long.class) {
					values[i] = arg == null ? 0L : Long.parseLong(arg.trim());
				} else if (t == boolean.class || t == Boolean.class) {
					values[i] = Boolean.parseBoolean(arg);
				} else {
					values[i] = arg;
				}
			}
		}
		return values;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Plugins get their results through their window (RDCloudWindow.onActivityResult).
	}

	/**
	 * Finishes a call that waited for a permission: runs it when every permission was granted.
	 * Returns false for a request that this manager did not make.
	 */
	public boolean onRequestPermissionsResult(int pluginId, int requestCode, String[] permissions,
			int[] grantResults) {
		PendingCall call = mPendingCalls.get(requestCode);
		if (call == null || call.plugin.getId() != pluginId) {
			return false;
		}
		mPendingCalls.remove(requestCode);
		boolean granted = grantResults != null && grantResults.length > 0;
		for (int r : grantResults) {
			granted &= r == PackageManager.PERMISSION_GRANTED;
		}
		Object ret = granted ? invoke(call.plugin, call.view, call.method, call.jsName, call.args) : null;
		if (call.callback != null) {
			call.callback.onResult(ret);
		}
		return true;
	}

	/**
	 * Called for each permission result; the waiting calls are kept by request code, so there is
	 * nothing to count here.
	 */
	public static void countdownPermission() {
	}

	public void destroy() {
		for (InternalPluginBase plugin : mCreated) {
			plugin.onDestroy();
		}
		mCreated.clear();
		mPendingCalls.clear();
	}
}
