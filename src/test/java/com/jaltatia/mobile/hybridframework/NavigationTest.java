/*
 * Each case launches the app through Host, then sends prompt calls from a page's view as that
 * page's script would, and idles the main looper so posted work and animations run. Since the
 * WebView runs no script, a newly opened page only counts as loaded after loaded() or
 * Host.pageLoaded plays its callbacks. The checks read the view tree, the container's component
 * and window lists, the slide menu's content translation and what the WebView shadows recorded.
 */
package com.jaltatia.mobile.hybridframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.component;
import com.jaltatia.mobile.hybridframework.util.PopoverDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import slidemenu.SlideMenu;

/**
 * Windows, popovers, components, slide panes and the URL window, each asked for by a
 * page through the prompt bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * Class names used as the plug-in part of each prompt URL.
	 */
	private static final String W = Window.class.getName();
	private static final String C = component.class.getName();

	private static String page(String comp, String file) {
		return "file://" + new File(RuntimeEnvironment.getApplication().getFilesDir(), "hybrid/app/" + comp)
				.getAbsolutePath() + "/" + file;
	}

	/**
	 * The last entry of the container's list is the top component; openComponent adds there and
	 * the later asserts read its name from here.
	 */
	private static RDCloudComponent top(App app) {
		return app.getContainer().getComponentList().getLast();
	}

	/**
	 * The shown view named name in component comp.
	 */
	private static RDCloudView view(String comp, String name) {
		for (RDCloudView v : Host.views(Host.app.get().getWindow().getDecorView())) {
			// The component name is matched too, because window names such as root repeat in every
			// component.
			if (name.equals(v.getName()) && comp.equals(v.getRDCloudWindow().getRDCloudComponent().getName())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * The page finished loading: the view client's callback, then the injected script's call.
	 */
	private static void loaded(RDCloudView view) {
		// The last loaded URL is still the page itself here; after the load-finished call the
		// window loads a javascript: URL, as the check after loaded(second) shows.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		Host.call(view, W, "_rdPreOnLoadFinished");
		Host.idle(1000);
	}

	private static RDCloudView open(RDCloudView from, String name, String url, String options) {
		// Host.view searches every view App shows, so the new window must be attached once the
		// looper has run.
		Host.call(from, W, "openWindow", name, url, options);
		Host.idle(500);
		RDCloudView opened = Host.view(name);
		loaded(opened);
		return opened;
	}

	@Test
	public void windowsOpenCloseBackToAndTakeScripts() {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		// getHeight is answered with the view's height as text.
		assertEquals(String.valueOf(root.getHeight()), Host.call(root, W, "getHeight"));
		Host.call(root, W, "openWindow", "second", "second.html", "{}");
		Host.idle(500);
		RDCloudView second = Host.view("second");
		// The relative URL resolves against the calling window's component folder.
		assertEquals(page("main", "second.html"), shadowOf(second).getLastLoadedUrl());
		loaded(second);
		// After its load finishes, the window names the page through a javascript: URL carrying
		// its window name.
		assertTrue(shadowOf(second).getLastLoadedUrl().contains("rd.window._rdSetName('second')"));
		RDCloudView third = open(second, "third", "second.html", "{\"animType\":-1}");
		// root, second and third all belong to the main component.
		assertEquals(3, top(app).getWindowList().size());

		// The script is the last argument in each form; the leading names pick the target window,
		// and with none or an empty name the caller's own window evaluates it.
		Host.call(third, W, "evaluateScript", "a()");
		assertEquals("a()", shadowOf(third).getLastEvaluatedJavascript());
		Host.call(third, W, "evaluateScript", "", "b()");
		assertEquals("b()", shadowOf(third).getLastEvaluatedJavascript());
		// A window name followed by an empty name targets that window of the caller's component.
		Host.call(third, W, "evaluateScript", "root", "", "c()");
		assertEquals("c()", shadowOf(root).getLastEvaluatedJavascript());
		// Component and window names reach a window by both.
		Host.call(third, W, "evaluateScript", "main", "second", "", "d()");
		assertEquals("d()", shadowOf(second).getLastEvaluatedJavascript());

		RDCloudWindow thirdWin = third.getRDCloudWindow();
		// The frame becomes the window view's margins and size: x gives leftMargin 5, width gives
		// 70.
		Host.call(third, W, "setWindowFrame", "{\"x\":5,\"y\":6,\"width\":70,\"height\":80}");
		Host.call(third, W, "setWindowVisible", "second", "false");
		assertEquals(5, ((ViewGroup.MarginLayoutParams) thirdWin.getLayoutParams()).leftMargin);
		assertEquals(70, thirdWin.getLayoutParams().width);
		// A window hidden by setWindowVisible is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, second.getRDCloudWindow().getVisibility());

		Host.call(third, W, "closeWindow");
		Host.idle(2000);
		assertEquals(2, top(app).getWindowList().size());
		// Closing detaches the window view, not only its list entry.
		assertNull(thirdWin.getParent());
		Host.call(second, W, "backToWindow", "root");
		Host.idle(2000);
		// backToWindow closes every window above root, so only root is left.
		assertEquals(1, top(app).getWindowList().size());
		assertNull(Host.view("second"));
	}

	@Test
	public void aWindowInsideAnOpaqueUpperWindowIsHidden() {
		Host.launch();
		RDCloudView root = Host.view("root");
		// root shrinks to a 100 by 100 frame at 10,10, inside the windows then opened over it.
		Host.call(root, W, "setWindowFrame", "{\"x\":10,\"y\":10,\"width\":100,\"height\":100}");
		RDCloudView second = open(root, "second", "second.html", "{\"animType\":-1}");
		open(second, "third", "second.html", "{\"animType\":-1}");
		// root, lying under the windows above, is GONE, while second, under only third, stays
		// VISIBLE.
		assertEquals(View.GONE, root.getRDCloudWindow().getVisibility());
		assertEquals(View.VISIBLE, second.getRDCloudWindow().getVisibility());
	}

	@Test
	public void popoversOpenStackShowHideAndClose() throws Exception {
		Host.launch();
		final String[] detected = new String[1];
		PopoverDetector.getInstance().addListener(null, new PopoverDetector.PopoverListener() {
			@Override
			public void popoverDetected(String url) {
				detected[0] = url;
			}
		});
		RDCloudView host = open(Host.view("root"), "second", "second.html", "{\"animType\":-1}");
		// The page read ahead is served to the WebView and marked for its openPopover call.
		String url = page("main", "second.html");
		InputStream in = shadowOf(host).getWebViewClient().shouldInterceptRequest(host, url).getData();
		// The stream must be read to its end before the detector reports the page.
		while (in.read(new byte[64], 0, 64) != -1) {
		}
		assertEquals(url.substring("file://".length()), detected[0]);
		Host.call(host, W, "openPopover", "p1", "pop.html", "{}");
		Host.idle(0);
		RDCloudView p1 = Host.view("p1");
		assertEquals(page("main", "pop.html"), shadowOf(p1).getLastLoadedUrl());
		// Visibility, alpha, frame and order are all set on the popover's parent view, not on the
		// WebView.
		View v1 = (View) p1.getParent();
		Host.call(p1, W, "_rdPreOnLoadFinished");
		Host.idle(150);
		// Shown on its load-finished broadcast, before the 300 ms fallback.
		assertTrue(v1.getAlpha() > 0.01f);
		Host.call(host, W, "openPopover", "p2", "pop.html", "{}");
		Host.idle(1000);
		View v2 = (View) Host.view("p2").getParent();
		ViewGroup layout = (ViewGroup) v1.getParent();
		// The newer popover covers the older one, which is hidden.
		assertEquals(View.VISIBLE, v2.getVisibility());
		assertEquals(View.GONE, v1.getVisibility());

		// As with windows, the frame goes into the wrapper's margins and size.
		Host.call(host, W, "setPopFrame", "p1", "{\"x\":10,\"y\":20,\"width\":30,\"height\":40}");
		assertEquals(10, ((ViewGroup.MarginLayoutParams) v1.getLayoutParams()).leftMargin);
		assertEquals(40, v1.getLayoutParams().height);
		Host.call(host, W, "bringToFront", "p1");
		// Each ordering call moves the wrapper within the one layout both popovers share, so the
		// order is read as child indexes.
		assertTrue(layout.indexOfChild(v1) > layout.indexOfChild(v2));
		// bringToBelow puts the first popover under the second; bringToAbove puts it over.
		Host.call(host, W, "bringToBelow", "p1", "p2");
		assertTrue(layout.indexOfChild(v1) < layout.indexOfChild(v2));
		Host.call(host, W, "bringToAbove", "p1", "p2");
		assertTrue(layout.indexOfChild(v1) > layout.indexOfChild(v2));
		Host.call(host, W, "sendPopoverToBack", "p1");
		assertTrue(layout.indexOfChild(v1) < layout.indexOfChild(v2));
		Host.call(host, W, "bringPopoverToFront", "p1");
		assertTrue(layout.indexOfChild(v1) > layout.indexOfChild(v2));
		Host.call(host, W, "setPopoverVisible", "p2", "false");
		// setPopoverVisible hides with INVISIBLE, unlike the GONE given to a covered popover.
		assertEquals(View.INVISIBLE, v2.getVisibility());

		// With no name, closePopover closes the calling popover itself; p2 stays.
		Host.call(p1, W, "closePopover");
		Host.idle(1000);
		assertNull(v1.getParent());
		assertNull(Host.view("p1"));
		assertNotNull(Host.view("p2"));
	}

	@Test
	public void closingAPopoverShowsTheOneItCovered() {
		Host.launch();
		RDCloudView host = open(Host.view("root"), "second", "second.html", "{\"animType\":-1}");
		for (String name : new String[]{"p1", "p2", "p3"}) {
			Host.call(host, W, "openPopover", name, "pop.html", "{}");
			Host.idle(1000);
		}
		View v1 = (View) Host.view("p1").getParent();
		RDCloudView p2 = Host.view("p2");
		View v2 = (View) p2.getParent();
		// Only the newest popover, p3, is shown; p1 and p2 are GONE.
		assertEquals(View.GONE, v2.getVisibility());
		// p1 is already at the back and stays below p2.
		Host.call(host, W, "sendPopoverToBack", "p1");
		Host.call(host, W, "closePopover", "p3");
		Host.idle(1000);
		// Closing the top popover shows the one right under it, p2, and leaves p1 GONE.
		assertEquals(View.VISIBLE, v2.getVisibility());
		assertEquals(View.GONE, v1.getVisibility());
		Host.call(host, W, "closePopover", "p2", "{\"animType\":-1}");
		Host.idle(1000);
		assertEquals(View.VISIBLE, v1.getVisibility());
		// A closed popover's WebView is destroyed, not only detached.
		assertTrue(shadowOf(p2).wasDestroyCalled());
	}

	@Test
	public void mainPageOpeningAPopoverLeavesTheSplashWithIt() {
		Host.afterInstall = () -> {
			try {
				// The main page is rewritten once installed, before any page loads, to open a
				// popover from its own script.
				Files.write(new File(page("main", "index.html").substring("file://".length())).toPath(),
						"<script>rd.window.openPopover('banner', 'pop.html', {});</script>".getBytes("UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		// Since the WebView runs no script, the page's openPopover call is played here, while the
		// page is still on the splash screen.
		Host.firstPageScript = root -> {
			Host.call(root, W, "openPopover", "banner", "pop.html", "{}");
			Host.idle(0);
			// Host.view searches App's views, but the page is still on the splash screen, so the
			// banner is looked up under root's own window.
			for (RDCloudView v : Host.views(root.getRDCloudWindow())) {
				if ("banner".equals(v.getName())) {
					Host.pageLoaded(v);
				}
			}
		};
		App app = Host.launch();
		// Opening the popover from the splash screen adds no component.
		assertEquals(1, app.getContainer().getComponentList().size());
		RDCloudView banner = view("main", "banner");
		// pageUrl skips the javascript: URLs loaded after the page, so the banner's own page is
		// compared.
		assertEquals(page("main", "pop.html"), Host.pageUrl(banner));
		// The banner moves to App with the root window that opened it.
		assertEquals(Host.view("root").getRDCloudWindow(), banner.getRDCloudWindow());
	}

	@Test
	public void componentsOpenReportBackToAndClose() {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		assertTrue(Host.call(root, C, "getMainComponentInfo").contains("main"));
		assertTrue(Host.call(root, C, "getComponentInfoByName", "other").contains("A second component"));

		Host.call(root, C, "openComponent", "nope");
		// An unknown component is refused with a toast that names it.
		assertEquals(app.getString(R.string.invalid_component_x, "nope"), ShadowToast.getTextOfLatestToast());
		Host.call(root, C, "openComponent", "other");
		Host.idle(500);
		RDCloudView other = view("other", "root");
		assertEquals(page("other", "index.html"), shadowOf(other).getLastLoadedUrl());
		loaded(other);
		assertEquals(2, app.getContainer().getComponentList().size());
		assertEquals("other", top(app).getName());
		// The new component's view is attached to App's id_root view.
		assertTrue(app.findViewById(R.id.id_root) == top(app).getView().getParent());
		assertTrue(Host.call(other, C, "getCurrentComponentInfo").contains("A second component"));

		Host.call(other, W, "openComponentWindow", "other", "w2", "index.html", "{\"animType\":-1}");
		Host.idle(500);
		// openComponentWindow for the current component adds a window to it, not a new component.
		loaded(view("other", "w2"));
		assertEquals(2, top(app).getWindowList().size());
		Host.call(other, W, "setComponentFrame", "{\"x\":3,\"y\":4,\"width\":50,\"height\":60}");
		// setComponentFrame sizes the component's id_component_root view, here to width 50.
		assertEquals(50, top(app).getView().findViewById(R.id.id_component_root).getLayoutParams().width);

		// Back to a window of the component below: the one above is removed.
		Host.call(other, W, "backToWindow", "main", "root");
		Host.idle(1000);
		assertEquals(1, app.getContainer().getComponentList().size());
		assertEquals("main", top(app).getName());

		// A window of a component that is not open opens it, with that window's page.
		Host.call(root, W, "openComponentWindow", "other", "w3", "page.html");
		Host.idle(500);
		RDCloudView w3 = view("other", "w3");
		assertEquals(page("other", "page.html"), shadowOf(w3).getLastLoadedUrl());
		loaded(w3);
		assertEquals(2, app.getContainer().getComponentList().size());
		// closeComponent from w3 closes the whole component and its windows.
		Host.call(w3, C, "closeComponent");
		Host.idle(1000);
		assertEquals(1, app.getContainer().getComponentList().size());
		assertNull(view("other", "w3"));
	}

	/**
	 * Plays a horizontal drag on the slide menu and returns the content's translation after
	 * settling, then closes the pane so the next drag starts closed. The first move, 40 px to the
	 * right, only starts the drag and restarts it from x 140, so the second move asks for 560 px,
	 * clamped to the left pane's width; the up opens the pane when at least half of it shows. A
	 * down inside an ignore area, or a drag towards a locked pane, leaves the translation at 0.
	 */
	private static float drag(App app, View content) {
		SlideMenu menu = app.getSlideMenu();
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] xs = {100, 140, 700, 700};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 300, 0);
			menu.dispatchTouchEvent(ev);
			ev.recycle();
		}
		Host.idle(1000);
		float x = content.getTranslationX();
		app.closeSlidePane();
		Host.idle(1000);
		return x;
	}

	@Test
	public void slidePanesOpenCloseLockAndIgnoreAreas() {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		// type all gives both panes; each pane loads its url as a popover named by name.
		Host.call(root, W, "setSlideLayout", "{\"type\":\"all\",\"leftEdge\":200,\"rightEdge\":100,"
				+ "\"leftPane\":{\"name\":\"left\",\"url\":\"pop.html\"},\"rightPane\":{\"name\":\"right\",\"url\":\"pop.html\"}}");
		Host.idle(1000);
		RDCloudView left = Host.view("left");
		assertEquals(page("main", "pop.html"), shadowOf(left).getLastLoadedUrl());
		assertNotNull(Host.view("right"));
		View content = app.findViewById(R.id.id_root);
		// The left pane's container width is how far the content slides to show it.
		float leftWidth = app.findViewById(R.id.flPrimary).getWidth();
		assertTrue(leftWidth > 0);

		Host.call(root, W, "openSlidePane", "left");
		Host.idle(1000);
		assertEquals(leftWidth, content.getTranslationX(), 0.5f);
		Host.call(root, W, "closeSlidePane");
		Host.idle(1000);
		assertEquals(0, content.getTranslationX(), 0.5f);
		Host.call(root, W, "openSlidePane", "right");
		Host.idle(1000);
		// The right pane shows by sliding the content left, to a negative translation.
		assertTrue(content.getTranslationX() < 0);
		Host.call(root, W, "closeSlidePane");
		// up names no pane, so nothing opens and the closed content stays at 0.
		Host.call(root, W, "openSlidePane", "up");
		Host.idle(1000);
		assertEquals(0, content.getTranslationX(), 0.5f);

		// The app's default ignore area keeps drags from opening a pane.
		assertEquals(0, drag(app, content), 0.5f);
		// Without the default area the same drag opens the left pane.
		Host.call(root, W, "removeIgnoreArea", SlideMenu.IGNORE_AREA_FLAG);
		assertEquals(leftWidth, drag(app, content), 0.5f);
		// This area covers the down point at 100,300, so the drag is refused again.
		Host.call(root, W, "addIgnoreArea", "{\"x\":0,\"y\":0,\"width\":2000,\"height\":2000}");
		assertEquals(0, drag(app, content), 0.5f);
		// With no name, removeIgnoreArea removes the added area; the drag after unlockSlidePane
		// opens the pane, which it could not do with the area still there.
		Host.call(root, W, "removeIgnoreArea");
		// A locked left pane refuses the rightward drag even with no ignore area.
		Host.call(root, W, "lockSlidePane", "left");
		assertEquals(0, drag(app, content), 0.5f);
		Host.call(root, W, "unlockSlidePane", "left");
		assertEquals(leftWidth, drag(app, content), 0.5f);
	}

	@Test
	public void slidePaneTakesItsBackgroundColor() {
		Host.launch();
		Host.call(Host.view("root"), W, "setSlideLayout", "{\"type\":\"left\",\"leftEdge\":200,"
				+ "\"leftPane\":{\"name\":\"left\",\"url\":\"pop.html\",\"bgColor\":\"#336699\"}}");
		Host.idle(0);
		RDCloudView left = Host.view("left");
		loaded(left);
		// The #RRGGBB color is applied fully opaque, with alpha 0xFF.
		assertEquals(0xFF336699, shadowOf(left).getBackgroundColor());
	}

	@Test
	public void urlWindowShowsTitleProgressButtonsAndHandsSchemesOn() {
		App app = Host.launch();
		// type 2 opens a window with a title bar, a progress bar and a bottom bar around the
		// WebView, and loads the absolute URL unchanged.
		Host.call(Host.view("root"), W, "openWindow", "web", "http://127.0.0.1:1/a.html", "{\"type\":2,\"animType\":-1}");
		Host.idle(500);
		RDCloudView web = Host.view("web");
		assertEquals("http://127.0.0.1:1/a.html", shadowOf(web).getLastLoadedUrl());
		loaded(web);
		RDCloudWindow win = web.getRDCloudWindow();
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Hello");
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		// The received title and progress go straight to the title bar and progress bar.
		assertEquals("Hello", ((TextView) win.findViewById(R.id.type_url_title_bar_title)).getText().toString());
		assertEquals(40, ((ProgressBar) win.findViewById(R.id.type_url_top_bar_progress)).getProgress());
		// Two history entries give the WebView a page to go back to.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:1/a.html");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:1/b.html");
		win.findViewById(R.id.type_url_bottom_bar_left).performClick();
		win.findViewById(R.id.type_url_bottom_bar_center).performClick();
		win.findViewById(R.id.type_url_bottom_bar_right).performClick();
		// From the counts, the bottom bar's left button goes back, the center one reloads and the
		// right one goes forward.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());

		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// tel: is handled by the client, which starts an ACTION_DIAL intent with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "geo:1,2"));
		assertEquals("geo:1,2", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.c"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// sms: is split into an address extra and an sms_body extra taken from the body query.
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:123?body=hi"));
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("123", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// http and file URLs are not handled by the client, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/b.html"));
		assertFalse(client.shouldOverrideUrlLoading(web, page("main", "pop.html")));

		// The title bar's back button closes the whole window.
		win.findViewById(R.id.type_url_title_bar_back).performClick();
		Host.idle(2000);
		assertNull(Host.view("web"));
	}
}
