/*
 * Launches the app under Robolectric and prints a text report: the top activity, each component
 * with its windows, each window's pages and popovers with their URLs, and the background colour.
 * It asserts nothing, so it passes whenever the launch and the walk over the container finish
 * without an exception.
 */
package com.jaltatia.mobile.hybridframework;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here (README: mvn -B test -Dtest=StartApp) and prints what shows.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		App app = Host.launch();
		StringBuilder sb = new StringBuilder("\n=== app started ===\n");
		sb.append("top activity: ").append(RDCloudApplication.getApp().getTopActivity().getClass().getName()).append('\n');
		for (RDCloudComponent component : app.getContainer().getComponentList()) {
			sb.append("component ").append(component.getName()).append('\n');
			for (RDCloudWindow window : component.getWindowList()) {
				sb.append("  window ").append(window.getName()).append('\n');
				for (RDCloudView view : Host.views(window)) {
					// A view with no popover name is printed as a page, and one with a name is
					// printed under that name.
					sb.append(view.getPopName() == null ? "    page " : "    popover " + view.getPopName() + " ")
							.append(Host.pageUrl(view)).append('\n');
				}
			}
		}
		Drawable background = app.getWindow().getDecorView().getBackground();
		if (background instanceof ColorDrawable) {
			// The colour is printed only for a plain ColorDrawable. %08X gives all eight hex
			// digits with alpha first, so 0xFFF2F2F2 prints as #FFF2F2F2.
			sb.append(String.format("background colour: #%08X%n", ((ColorDrawable) background).getColor()));
		}
		System.out.println(sb);
	}
}
