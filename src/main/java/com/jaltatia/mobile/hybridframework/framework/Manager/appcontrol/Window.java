/*
 * Exposes page-callable window operations that mostly forward to App, filling in the component,
 * window and popover names from the calling view when the arguments leave them out. Arguments
 * arrive as a string array. Helpers read an optional name at a given index, treat a last argument
 * starting with "{" as a JSON options object, and turn its x, y, width and height into a
 * rectangle. Popovers are opened and closed on the calling view's window directly rather than
 * through App. _rdPreOnLoadFinished instead sends a local broadcast that names the view's window
 * and popover.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rd.window: the page's window, its popovers and the other windows of its component, through
 * App.
 */
public class Window extends InternalPluginBase {

	@JavascriptFunction(hasReturn = true)
	public int getHeight(RDCloudView view) {
		return view.getHeight();
	}

	/**
	 * Called by the page script once the page has loaded: tells the window (and the splash
	 * screen) which view finished.
	 */
	@JavascriptFunction
	public void _rdPreOnLoadFinished(RDCloudView view) {
		// Sent through LocalBroadcastManager, so only receivers registered inside this process see
		// it.
		Intent intent = new Intent(RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);
		intent.putExtra(RDCloudViewClientDelegate.RDCLOUD_WINDOW_NAME, view.getWindowName());
		intent.putExtra(RDCloudViewClientDelegate.RDCLOUD_POPOVER_NAME, view.getPopName());
		LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
	}

	/**
	 * evaluateScript(js), (popName, js), (winName, popName, js) or (compName, winName, popName,
	 * js); names left out are the calling view's component and window.
	 */
	@JavascriptFunction
	public void evaluateScript(RDCloudView view, String[] params) {
		if (params.length == 0) {
			return;
		}
		String comp = comp(view);
		String win = view.getWindowName();
		String pop = null;
		// The script is always the last argument, whatever the count. Example: ["p1", "f()"] runs
		// f() in popover p1 of the caller's window and component; with five or more arguments the
		// first three are used as names.
		String js = params[params.length - 1];
		if (params.length == 2) {
			pop = params[0];
		} else if (params.length == 3) {
			win = params[0];
			pop = params[1];
		} else if (params.length >= 4) {
			comp = params[0];
			win = params[1];
			pop = params[2];
		}
		App.getInstance().evaluateScript(comp, win, pop, js);
	}

	/**
	 * openWindow(name, url, {type, animType, bgColor}) in the top component.
	 */
	@JavascriptFunction
	public void openWindow(String[] params) {
		// Without options, type and animType default to 0 and bgColor to an empty string, since
		// optInt and optString return those for missing keys.
		JSONObject o = options(params);
		App.getInstance().openWindow(params[0], o.optInt("type"), params.length > 1 ? params[1] : "",
				o.optInt("animType"), o.optString("bgColor"));
	}

	/**
	 * closeWindow([name], [{animType}]).
	 */
	@JavascriptFunction
	public void closeWindow(RDCloudView view, String[] params) {
		App.getInstance().closeWindow(comp(view), name(params, 0, view.getWindowName()),
				options(params).optInt("animType"));
	}

	/**
	 * backToWindow([compName], name, [{animType}]).
	 */
	@JavascriptFunction
	public void backToWindow(RDCloudView view, String[] params) {
		// A second argument that is a name means both a component and a window were given.
		// Example: ["c", "w"] goes back to w in component c, while ["w", "{\"animType\":1}"] goes
		// back to w in the caller's component, because the JSON argument is not taken as a name.
		boolean both = name(params, 1, null) != null;
		App.getInstance().backToWindow(both ? params[0] : comp(view), params[both ? 1 : 0],
				options(params).optInt("animType"));
	}

	/**
	 * openPopover(name, url, {x, y, width, height, type}) over the calling view's window, also
	 * while that window is still preloaded for the splash screen (not yet in App's components).
	 */
	@JavascriptFunction
	public void openPopover(RDCloudView view, String[] params) {
		JSONObject o = options(params);
		// The url defaults to an empty string when only a name is given.
		view.getRDCloudWindow().openPopover(params[0], frame(o), o.optInt("type"),
				params.length > 1 ? params[1] : "", "");
	}

	/**
	 * closePopover([name], [{animType}]); without a name the calling popover closes.
	 */
	@JavascriptFunction
	public void closePopover(RDCloudView view, String[] params) {
		view.getRDCloudWindow().closePopover(name(params, 0, view.getPopName()),
				options(params).optInt("animType"));
	}

	@JavascriptFunction
	public void setWindowFrame(RDCloudView view, String[] params) {
		// The rectangle's width and height are passed, not its right and bottom, so {x:10,
		// width:100} gives left 10 and width 100.
		Rect r = frame(options(params));
		App.getInstance().setWindowFrame(comp(view), name(params, 0, view.getWindowName()), r.left, r.top,
				r.width(), r.height());
	}

	@JavascriptFunction
	public void setPopFrame(RDCloudView view, String[] params) {
		Rect r = frame(options(params));
		App.getInstance().setPopFrame(comp(view), view.getWindowName(), name(params, 0, view.getPopName()),
				r.left, r.top, r.width(), r.height());
	}

	@JavascriptFunction
	public void setComponentFrame(RDCloudView view, String[] params) {
		Rect r = frame(options(params));
		App.getInstance().setComponentFrame(name(params, 0, comp(view)), r.left, r.top, r.width(), r.height());
	}

	/**
	 * setWindowVisible([name], visible).
	 */
	@JavascriptFunction
	public void setWindowVisible(RDCloudView view, String[] params) {
		// With one argument it is the visibility, and the name falls back to the caller's window;
		// with two, the first is the name. Unlike name(), this uses an empty or JSON-looking first
		// argument as the name.
		App.getInstance().setWindowVisible(comp(view), params.length > 1 ? params[0] : view.getWindowName(),
				visible(params));
	}

	/**
	 * setPopoverVisible([popName], visible).
	 */
	@JavascriptFunction
	public void setPopoverVisible(RDCloudView view, String[] params) {
		App.getInstance().setPopoverVisible(comp(view), view.getWindowName(),
				params.length > 1 ? params[0] : view.getPopName(), visible(params));
	}

	@JavascriptFunction
	public void bringToFront(RDCloudView view, String[] params) {
		App.getInstance().bringToFront(comp(view), view.getWindowName(), name(params, 0, view.getPopName()));
	}

	/**
	 * bringToAbove(popName, destPopName).
	 */
	@JavascriptFunction
	public void bringToAbove(RDCloudView view, String[] params) {
		App.getInstance().bringToAbove(comp(view), view.getWindowName(), params[0], params[1]);
	}

	@JavascriptFunction
	public void bringToBelow(RDCloudView view, String[] params) {
		App.getInstance().bringToBelow(comp(view), view.getWindowName(), params[0], params[1]);
	}

	@JavascriptFunction
	public void bringPopoverToFront(RDCloudView view, String[] params) {
		App.getInstance().bringPopoverToFront(comp(view), view.getWindowName(), name(params, 0, view.getPopName()));
	}

	@JavascriptFunction
	public void sendPopoverToBack(RDCloudView view, String[] params) {
		App.getInstance().sendPopoverToBack(comp(view), view.getWindowName(), name(params, 0, view.getPopName()));
	}

	/**
	 * openComponentWindow(compName, name, url, {type, animType}).
	 */
	@JavascriptFunction
	public void openComponentWindow(String[] params) {
		JSONObject o = options(params);
		App.getInstance().openComponentWindow(params[0], params[1], o.optInt("type"),
				params.length > 2 ? params[2] : "", o.optInt("animType"));
	}

	/**
	 * setSlideLayout({type, leftEdge, rightEdge, leftPane: {name, url, bgColor}, rightPane}) for the
	 * calling view's component.
	 */
	@JavascriptFunction
	public void setSlideLayout(RDCloudView view, String[] params) {
		JSONObject o = options(params);
		// A missing pane becomes the string "null" through String.valueOf, and a missing edge
		// becomes "0".
		App.getInstance().setSlideLayout(comp(view), o.optString("type", "all"), o.optString("leftEdge", "0"),
				o.optString("rightEdge", "0"), String.valueOf(o.optJSONObject("leftPane")),
				String.valueOf(o.optJSONObject("rightPane")));
	}

	@JavascriptFunction
	public void openSlidePane(String[] params) {
		App.getInstance().openSlidePane(params.length > 0 ? params[0] : null);
	}

	@JavascriptFunction
	public void closeSlidePane() {
		App.getInstance().closeSlidePane();
	}

	@JavascriptFunction
	public void lockSlidePane(String[] params) {
		// With no argument, "all" is passed.
		App.getInstance().lockSlidePane(params.length > 0 ? params[0] : "all");
	}

	@JavascriptFunction
	public void unlockSlidePane(String[] params) {
		App.getInstance().unlockSlidePane(params.length > 0 ? params[0] : "all");
	}

	/**
	 * addIgnoreArea([name], {x, y, width, height}); the name defaults to the calling window's.
	 */
	@JavascriptFunction
	public void addIgnoreArea(RDCloudView view, String[] params) {
		// The integer frame is widened to a RectF.
		App.getInstance().addIgnoreArea(name(params, 0, view.getWindowName()), new RectF(frame(options(params))));
	}

	@JavascriptFunction
	public void removeIgnoreArea(RDCloudView view, String[] params) {
		App.getInstance().removeIgnoreArea(name(params, 0, view.getWindowName()));
	}

	@JavascriptFunction
	public void showSoftKeyboard() {
		App.getInstance().showSoftKeyboard();
	}

	@JavascriptFunction
	public void back() {
		App.getInstance().back();
	}

	/**
	 * Name of the component that owns the calling view's window.
	 */
	private static String comp(RDCloudView view) {
		return view.getRDCloudWindow().getRDCloudComponent().getName();
	}

	/**
	 * The i-th argument when it is a name (neither empty nor a JSON object), else def.
	 */
	private static String name(String[] params, int i, String def) {
		// Example: (["w1"], 0, d) gives "w1"; (["{\"x\":1}"], 0, d), ([""], 0, d) and ([], 0, d)
		// all give d.
		return i < params.length && !TextUtils.isEmpty(params[i]) && !params[i].startsWith("{") ? params[i] : def;
	}

	/**
	 * The last argument as a JSON object; empty when there is none.
	 */
	private static JSONObject options(String[] params) {
		try {
			// Only the last argument is examined, so options must come last; a malformed object
			// prints its trace and yields an empty object, so callers read defaults.
			if (params.length > 0 && params[params.length - 1] != null && params[params.length - 1].startsWith("{")) {
				return new JSONObject(params[params.length - 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	private static Rect frame(JSONObject o) {
		int x = o.optInt("x");
		int y = o.optInt("y");
		// Missing keys read as 0, so {} gives an empty rectangle at the origin; {x:5, y:10,
		// width:20, height:30} gives left 5, top 10, right 25, bottom 40.
		return new Rect(x, y, x + o.optInt("width"), y + o.optInt("height"));
	}

	private static boolean visible(String[] params) {
		// Boolean.parseBoolean accepts only "true", ignoring case; anything else, or no arguments,
		// means hidden.
		return params.length > 0 && Boolean.parseBoolean(params[params.length - 1]);
	}

	@Override
	public String getDefaultDomain() {
		return "window";
	}

	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}

	@Override
	public void addMethodProp(PluginData data) {
	}
}
