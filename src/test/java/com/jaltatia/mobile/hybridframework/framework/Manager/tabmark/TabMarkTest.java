/*
 * Drives the tab bar plug-in with Host.call on the root page view and checks the TabMarkView it
 * adds, with its RadioGroup of titles and its TabViewPager of windows. The helper show sets the
 * frame, then the data source, then shows the bar. It then runs pending work and looks for the bar
 * among root's children, so each test works on the view the plug-in placed there. The tests cover
 * page callbacks on tab change and edit tap, scripting a tab's window, hide and remove, a missing
 * vernierColor, the state after remove, rotation and ignore areas.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.R;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page's tab bar of windows through the tabMark plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TabMarkTest {
	/**
	 * Every bridge call in these tests names the plug-in by this class name.
	 */
	private static final String TM = TabMark.class.getName();

	/**
	 * Returns the first TabMarkView child of root, or null when none was added; callers use the
	 * result directly, so a null shows up as a failed assertNotNull or a NullPointerException.
	 */
	private static TabMarkView show(RDCloudView root, String dataSource) {
		// Only y matters to the assertions: tabsAreWindowsInAPager checks that the bar's
		// AbsoluteLayout params carry y 40, even with width and height 0.
		Host.call(root, TM, "setFrame", "{\"x\":0,\"y\":40,\"width\":0,\"height\":0}");
		Host.call(root, TM, "setDataSource", dataSource);
		Host.call(root, TM, "show");
		// Lets pending work run before the search, so the bar added by show is already among
		// root's children.
		Host.idle(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof TabMarkView) {
				return (TabMarkView) root.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void tabsAreWindowsInAPager() {
		Host.launch();
		RDCloudView root = Host.view("root");
		// Callbacks are registered before show; the strings are script expressions that come back
		// wrapped as (expr)(arg); in the script evaluated on root, as the later assertions check.
		Host.call(root, TM, "addScrollCallback", "rd._cb[0]");
		Host.call(root, TM, "addEditCallback", "rd._cb[1]");
		// defaultIndex is one-based: 2 puts the pager on item 1, and the second button, mail,
		// takes the highlight colour #FF0000, read back as opaque 0xFFFF0000.
		TabMarkView tabs = show(root, "{\"titleColor\":\"#333333\",\"titleHighlightColor\":\"#FF0000\","
				+ "\"naviBgColor\":\"#F2F2F2\",\"vernierColor\":\"#0000FF\",\"manyBtn\":true,\"editButtonImg\":\"e.png\","
				+ "\"defaultIndex\":2,\"btnHeight\":60,\"dataSource\":[{\"menu\":\"news\",\"url\":\"news.html\"},"
				+ "{\"menu\":\"mail\",\"url\":\"mail.html\"},{\"menu\":\"web\",\"url\":\"http://127.0.0.1/\"}]}");
		assertNotNull(tabs);
		assertEquals(40, ((android.widget.AbsoluteLayout.LayoutParams) tabs.getLayoutParams()).y);
		RadioGroup group = (RadioGroup) tabs.findViewById(R.id.rg_nav_content);
		assertEquals(3, group.getChildCount());
		assertEquals("mail", ((RadioButton) group.getChildAt(1)).getText());
		assertEquals(0xFFFF0000, ((RadioButton) group.getChildAt(1)).getCurrentTextColor());
		TabViewPager pager = (TabViewPager) tabs.findViewById(R.id.mViewPager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getChildCount());
		// Child 0 of the pager is the mail window, the current tab's, so pager children do not
		// follow tab order.
		RDCloudWindow mail = (RDCloudWindow) pager.getChildAt(0);
		assertEquals("mail", mail.getName());
		assertTrue(shadowOf(mail.getmMainView()).getLastLoadedUrl().endsWith("/main/mail.html"));

		// showContentAtIndex is one-based too: 3 moves the pager to item 2, and the scroll
		// callback receives 3.
		Host.call(root, TM, "showContentAtIndex", "3");
		Host.idle(0);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("(rd._cb[0])(3);", shadowOf(root).getLastEvaluatedJavascript());
		// Tapping ivMany calls the edit callback with an empty string argument.
		tabs.findViewById(R.id.ivMany).performClick();
		Host.idle(0);
		assertEquals("(rd._cb[1])('');", shadowOf(root).getLastEvaluatedJavascript());

		// The Window plug-in finds the window by its name, mail, and runs the script in that
		// window's web view.
		Host.call(root, Window.class.getName(), "evaluateScript", "mail", "", "inbox()");
		assertEquals("inbox()", shadowOf(mail.getmMainView()).getLastEvaluatedJavascript());

		// Bridge results come back as strings, so the booleans are compared as "true" and "false".
		assertEquals("true", Host.call(root, TM, "isShowing"));
		Host.call(root, TM, "hide");
		assertEquals("false", Host.call(root, TM, "isShowing"));
		Host.call(root, TM, "remove");
		Host.idle(0);
		// Once pending work has run, remove leaves the bar with no parent.
		assertEquals(null, tabs.getParent());
	}

	@Test
	public void withoutVernierColorTheBarStillShows() {
		Host.launch();
		// No colours at all are given, vernierColor included; both tabs are still built.
		TabMarkView tabs = show(Host.view("root"), "{\"dataSource\":[{\"menu\":\"a\"},{\"menu\":\"b\"}]}");
		assertEquals(2, ((RadioGroup) tabs.findViewById(R.id.rg_nav_content)).getChildCount());
	}

	@Test
	public void aBarShownAfterRemoveStartsOnItsFirstTab() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String data = "{\"titleColor\":\"#333333\",\"titleHighlightColor\":\"#FF0000\",\"vernierColor\":\"#0000FF\","
				+ "\"dataSource\":[{\"menu\":\"a\"},{\"menu\":\"b\"}]}";
		// Button id 1 is clicked here as the second tab, so the first bar is left on a tab other
		// than the first before it is removed.
		show(root, data).findViewById(R.id.rg_nav_content).findViewById(1).performClick();
		Host.call(root, TM, "remove");
		Host.idle(0);
		// Same data and no defaultIndex: the new bar must start on item 0 with the first button
		// highlighted, not carry over the removed bar's selection.
		TabMarkView tabs = show(root, data);
		assertEquals(0, ((TabViewPager) tabs.findViewById(R.id.mViewPager)).getCurrentItem());
		RadioGroup group = (RadioGroup) tabs.findViewById(R.id.rg_nav_content);
		assertEquals(0xFFFF0000, ((RadioButton) group.getChildAt(0)).getCurrentTextColor());
	}

	@Test
	public void rotatingKeepsTheCurrentTabAndTabUrlsKeepTheirCase() {
		Host.launch();
		RDCloudView root = Host.view("root");
		TabMarkView tabs = show(root, "{\"vernierColor\":\"#0000FF\",\"defaultIndex\":1,\"dataSource\":["
				+ "{\"menu\":\"a\",\"url\":\"a.html\"},{\"menu\":\"b\",\"url\":\"b.html\"},{\"menu\":\"c\",\"url\":\"Mail.html\"}]}");
		Host.call(root, TM, "showContentAtIndex", "3");
		Host.idle(0);
		Configuration landscape = new Configuration(tabs.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotation is simulated by calling onConfigurationChanged directly with a landscape copy
		// of the current configuration; the current item must stay 2.
		tabs.onConfigurationChanged(landscape);
		Host.idle(0);
		TabViewPager pager = (TabViewPager) tabs.findViewById(R.id.mViewPager);
		assertEquals(2, pager.getCurrentItem());
		// The window is found by name, since pager children need not be in tab order; its url must
		// keep the capital M of Mail.html.
		for (int i = 0; i < pager.getChildCount(); i++) {
			RDCloudWindow window = (RDCloudWindow) pager.getChildAt(i);
			if (window.getName().equals("c")) {
				assertTrue(shadowOf(window.getmMainView()).getLastLoadedUrl().endsWith("/main/Mail.html"));
				return;
			}
		}
		fail("tab c has no window");
	}

	@Test
	public void ignoreAreaSpansWidthAndHeightFromItsOrigin() {
		Host.launch();
		RDCloudView root = Host.view("root");
		// The area is registered for the window named b before the bar exists; defaultIndex 2 then
		// makes b the current tab.
		Host.call(root, TM, "addIgnoreArea", "b", "{\"x\":100,\"y\":100,\"width\":50,\"height\":50}");
		TabMarkView tabs = show(root, "{\"vernierColor\":\"#0000FF\",\"defaultIndex\":2,"
				+ "\"dataSource\":[{\"menu\":\"a\"},{\"menu\":\"b\"}]}");
		TabViewPager pager = (TabViewPager) tabs.findViewById(R.id.mViewPager);
		// A drag from x 105 to x 145 at y 120 stays inside the area, which spans x 100 to 150 and
		// y 100 to 150, so the pager must not take the move.
		pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 105, 120, 0));
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 145, 120, 0)));
	}
}
