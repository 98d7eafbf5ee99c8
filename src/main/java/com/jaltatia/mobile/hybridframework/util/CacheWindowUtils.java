/*
 * Preloads a component window off-screen and later detaches it for reuse. showMainComponent
 * resolves the component, using the main one when no name is given, and calls openWindow.
 * openWindow adds an RDCloudComponent fragment into a new, nearly invisible FrameLayout laid over
 * the activity's content and runs that transaction at once. cacheWindow must follow on the same
 * activity: it finds that layout by its "fl_hidden" id, hands the RDCloudWindow inside it to App,
 * removes the fragment and the layout, and returns the layout. If the component can't be resolved,
 * a toast is shown and an exit broadcast is sent three seconds later.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfo;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfoManager;
import com.jaltatia.mobile.hybridframework.framework.WelcomeActivity;

import java.io.FileNotFoundException;

public class CacheWindowUtils {

	/**
	 * Delegates with no data, so the component's own url is loaded.
	 */
	public static void showMainComponent(final FragmentActivity activity, String componentName, String startWindowName) {
		showMainComponent(activity, componentName, startWindowName, null);
	}

	/**
	 * As above, with data (when not null) as the start window's page instead of the component's url.
	 */
	public static void showMainComponent(final FragmentActivity activity, String componentName, String startWindowName,
			String data) {
		RDComponentInfo mainComponentInfo = null;
		try {
			 // A null name selects the main component.
			 if (componentName == null) {
				 mainComponentInfo = RDComponentInfoManager.getInstance().getMainComponent();
			 } else {
				 mainComponentInfo = RDComponentInfoManager.getInstance().getComponentInfo(componentName);
			 }

			// datatype 0 with data, or else the component url; animType -1 skips custom animations.
			openWindow(activity, mainComponentInfo.name, startWindowName, 0,
					data != null ? data : mainComponentInfo.url, -1);
		} catch (FileNotFoundException e1) {
			Toast.makeText(
					activity,
					activity.getString(
							RDResourceManager.getInstance().getStringId(
									"component_main_load_failed"), "")
							+ " - " + e1.getMessage(), Toast.LENGTH_SHORT)
					.show();
			// Delays the App.FORCE_EXIT broadcast by 3000 ms on the decor view's handler, so the
			// failure toast appears before the exit request.
			activity.getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(
							new Intent(App.FORCE_EXIT));
				}
			}, 3000);

		}
	}

	
	/**
	 * Packs the fragment's launch data under fixed keys; pre_load is true for every window opened
	 * through this class.
	 */
	private static void setFragmentArgument(Fragment fragment, RDComponentInfo info, int datatype, String windowName, String data) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("component_info", info);
		bundle.putInt("data_type", datatype);
		bundle.putString("data", data);
		bundle.putString("window_name", windowName);
		bundle.putBoolean("pre_load", true);
		fragment.setArguments(bundle);
	}
	
	/**
	 * Looks the component up again by name; if that fails, it shows an "invalid_component_x" toast
	 * with the name and returns without adding any view or fragment.
	 */
	private static void openWindow(FragmentActivity activity, String componentName, String windowName,
			int datatype, String data, int animType) {
		RDComponentInfo compInfo;
		try {
			compInfo = RDComponentInfoManager.getInstance().getComponentInfo(componentName);
		} catch (FileNotFoundException e1) {
			Toast.makeText(
					activity,
					activity.getString(
							RDResourceManager.getInstance().getStringId(
									"invalid_component_x"), componentName),
					Toast.LENGTH_SHORT).show();
			return;
		}

		RDCloudComponent comp = new RDCloudComponent();
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();

		// Any animType of 0 or above applies the enter/exit animations; the -1 passed by
		// showMainComponent skips them.
		if (animType > -1) {
			ft.setCustomAnimations(
					RDResourceManager.getInstance().getAnimId("enter_in"),
					RDResourceManager.getInstance().getAnimId("exit_out"));
		}

		comp.setContainer(App.getInstance().getContainer());
		setFragmentArgument(comp, compInfo, datatype, windowName, data);

		int id = RDResourceManager.getInstance().getId("fl_hidden");
		FrameLayout fl = new FrameLayout(activity);
		// 几乎透明的容器，用于预加载窗口
		fl.setAlpha(0.0001f);
		fl.setId(id);
		// Only when SystemUtil.isLollipop() holds and the caller is WelcomeActivity is the
		// container padded down by the status bar height.
		if (SystemUtil.isLollipop() && activity instanceof WelcomeActivity) {
			int statusBarHeight = getStatusBarHeight(activity);
			fl.setPadding(0, statusBarHeight, 0, 0);
		}
		// The container is added to android.R.id.content at full size, on top of the existing
		// content.
		ViewGroup vg = (ViewGroup) activity.getWindow().findViewById(android.R.id.content);
		vg.addView(fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		ft.add(id, comp, compInfo.name);
		ft.commitAllowingStateLoss();
		// Runs the add now instead of later, so the fragment is already added when this method
		// returns.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Reads the platform's status_bar_height dimension in pixels.
	 */
	private static int getStatusBarHeight(FragmentActivity activity) {
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return activity.getResources().getDimensionPixelSize(resourceId);
	}
	
	/**
	 * Requires an earlier openWindow on this activity, since it looks up the "fl_hidden" container
	 * and the "rd_cloud_window" view inside it.
	 */
	public static FrameLayout cacheWindow(FragmentActivity activity) {
		FrameLayout fl = (FrameLayout) activity.findViewById(RDResourceManager.getInstance().getId("fl_hidden"));
		RDCloudWindow rdCloudWindow = (RDCloudWindow) fl.findViewById(RDResourceManager.getInstance().getId("rd_cloud_window"));
		// App receives the window before the view is detached and its fragment and container are
		// removed below.
		App.getInstance().setCacheWindow(rdCloudWindow);
		ViewGroup vg = (ViewGroup) rdCloudWindow.getParent();
		if(vg != null) {
			vg.removeView(rdCloudWindow);
		}
		// The window view was already detached above, so removing its fragment and then the
		// container leaves the stored window with no parent.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.remove(rdCloudWindow.getRDCloudComponent());
		ft.commitAllowingStateLoss();
		ViewGroup parent = (ViewGroup) fl.getParent();
		parent.removeView(fl);
		// The returned container no longer holds the window and is no longer in the layout.
		return fl;
	}

	
}
