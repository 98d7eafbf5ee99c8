/*
 * Tests the app's start and end through the Host helper: installing the bundled app into
 * files/hybrid/app, the root window's page and background, the guide shown for splash images, and
 * exits by back key and broadcast. It also covers a reload on a stored push value. Several tests
 * write files under the app directory before launching, so the installer finds them already there.
 * Host.idle is called between steps so that work the app posts can run before the asserts.
 */
package com.jaltatia.mobile.hybridframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.jaltatia.mobile.hybridframework.engine.RDCloudScript;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.GuideActivity;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Launch to the root window, the guide, back and exit, push reload.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Directory the tests treat as the installed app; the root page URL and the version file are
	 * checked against it.
	 */
	private static File appDir() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "hybrid/app");
	}

	private static void write(File file, String text) throws Exception {
		// Parent directories are made first, so a test can write nested paths such as
		// main/component.xml before any install has run.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void launchShowsRootWindowWithApplicationBackground() {
		App app = Host.launch();
		RDCloudView root = Host.view("root");
		assertNotNull(root);
		assertEquals("file://" + new File(appDir(), "main").getAbsolutePath() + "/index.html",
				Host.pageUrl(root));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "hybrid/plugin/plugins.xml").isFile());
		assertTrue(RDCloudScript.RDScript.contains("if(name=='component')"));
		// The decor background must be the opaque colour 0xFFF2F2F2. The cast also requires it to
		// be a ColorDrawable, and the test fails otherwise.
		assertEquals(0xFFF2F2F2, ((ColorDrawable) app.getWindow().getDecorView().getBackground()).getColor());
	}

	@Test
	public void installedAppIsReplacedOnlyWhenItsVersionDiffers() throws Exception {
		// Version 0.9 differs from the 1.0.0 that the next test treats as current, so launch must
		// clear the folder, removing stale.html, and unpack a fresh main/index.html.
		write(new File(appDir(), "application.xml"), "<application><version>0.9</version></application>");
		write(new File(appDir(), "stale.html"), "old");
		Host.launch();
		assertFalse(new File(appDir(), "stale.html").exists());
		assertTrue(new File(appDir(), "main/index.html").isFile());
	}

	@Test
	public void sameVersionKeepsInstalledFiles() throws Exception {
		// Same version 1.0.0, with a main component whose url is kept.html: nothing is unpacked,
		// so index.html stays absent and the root page is the kept one.
		write(new File(appDir(), "application.xml"), "<application><version>1.0.0</version><mainComponent>main</mainComponent></application>");
		write(new File(appDir(), "main/component.xml"), "<component><url>kept.html</url></component>");
		Host.launch();
		assertFalse(new File(appDir(), "main/index.html").exists());
		assertTrue(Host.pageUrl(Host.view("root")).endsWith("/main/kept.html"));
	}

	@Test
	public void missingMainComponentIsToldAndLoadingStillFinishes() throws Exception {
		// The main component gone has no folder. The test requires a toast naming it, and loading
		// must still count as finished.
		write(new File(appDir(), "application.xml"), "<application><version>1.0.0</version><mainComponent>gone</mainComponent></application>");
		App app = Host.launch();
		assertTrue(RDCloudApplication.isLoadFinished());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.invalid_component_x, "gone")));
	}

	@Test
	public void deniedStoragePermissionShowsRejectToast() {
		Host.reset();
		// Setting up WelcomeActivity starts App, and App then starts a second WelcomeActivity;
		// each is built from the next started intent, in that order.
		Robolectric.buildActivity(com.jaltatia.mobile.hybridframework.framework.WelcomeActivity.class).setup();
		ActivityController<App> app = Robolectric.buildActivity(App.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		com.jaltatia.mobile.hybridframework.framework.WelcomeActivity welcome = Robolectric.buildActivity(
				com.jaltatia.mobile.hybridframework.framework.WelcomeActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// Denying storage reads must show the reject toast and leave loading unfinished.
		welcome.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
		assertEquals(app.get().getString(com.jaltatia.mobile.hybridframework.R.string.request_permission_reject),
				ShadowToast.getTextOfLatestToast());
		assertFalse(RDCloudApplication.isLoadFinished());
		// Waits 2500 ms of looper time, then 2500 ms of real time, before idling again. A
		// SecurityException from this counts as the process ending, and by then the welcome screen
		// must be finishing.
		Host.idle(2500);
		try {
			Thread.sleep(2500);
			Host.idle(0);
		} catch (SecurityException exit) {
			assertTrue(welcome.isFinishing());
			return;
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Reaching this line means no exit happened, which fails the test.
		throw new AssertionError("the process was not ended");
	}

	@Test
	public void splashImagesOpenTheGuide() throws Exception {
		// Runs after Host installs the app, so one splash file exists before the app looks for
		// splash images; its bytes need not form a real image.
		Host.afterInstall = new Runnable() {
			@Override
			public void run() {
				try {
					write(new File(appDir(), "splash/android/1.png"), "not an image");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Host.launch();
		Host.idle(3000);
		// After 3000 ms the app must have started GuideActivity.
		Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, guide).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.vp_guide);
		// One splash file gives one guide page, and the back key must be consumed.
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		controller.pause().stop().destroy();
		// Destroying the guide must delete the splash folder.
		assertFalse(new File(appDir(), "splash").exists());
	}

	@Test
	public void backClosesWindowThenAsksAgainThenFinishes() {
		App app = Host.launch();
		// Opens a second window in the first component; the idle, page-load and idle steps let it
		// finish opening before the windows are counted.
		app.openWindow("second", 0, "second.html", -1, "");
		Host.idle(1000);
		Host.pageLoaded(Host.view("second"));
		Host.idle(1000);
		assertEquals(2, app.getContainer().getComponentList().getFirst().getWindowList().size());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back closes the top window, and the 2000 ms idle lets the close complete.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Host.idle(2000);
		assertEquals(1, app.getContainer().getComponentList().getFirst().getWindowList().size());
		// With one window left, back only shows the press-again toast and must not finish; the
		// next back finishes the activity.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(app.isFinishing());
	}

	@Test
	public void forceExitBroadcastFinishesAtOnce() {
		App app = Host.launch();
		// FORCE_EXIT is sent locally and idle(0) delivers it; the activity must then be finishing
		// without asking first.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(App.FORCE_EXIT));
		Host.idle(0);
		assertTrue(app.isFinishing());
	}

	@Test
	public void destroyedSoonAfterStartIsLeftAlone() {
		Host.launch();
		// Back from the background, then gone before the splash close that onStart posts.
		Host.app.pause().stop().restart().resume();
		Host.app.get().finish();
		Host.app.pause().stop().destroy();
		// The 2000 ms idle lets the posted splash close run after the activity is gone; the test
		// needs only that to pass without an exception.
		Host.idle(2000);
		assertTrue(Host.app.get().isDestroyed());
	}

	@Test
	public void pushPreferenceReloadsFirstWindowOnNewIntent() {
		App app = Host.launch();
		// A stored push value of news, followed by a new intent, must make the root view evaluate
		// a script containing onLoad().
		app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("push", "news").commit();
		Host.app.newIntent(new Intent(app, App.class));
		assertTrue(shadowOf(Host.view("root")).getLastEvaluatedJavascript().contains("onLoad()"));
	}

	@Test
	public void pushPreferenceBeforeAnyComponentIsIgnored() {
		Host.reset();
		// Built directly instead of through Host.launch, so the container has no component. A new
		// intent with a push value stored must then be ignored without error, leaving the list
		// empty.
		ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		app.get().getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("push", "news").commit();
		app.newIntent(new Intent(app.get(), App.class));
		assertTrue(app.get().getContainer().getComponentList().isEmpty());
	}
}
