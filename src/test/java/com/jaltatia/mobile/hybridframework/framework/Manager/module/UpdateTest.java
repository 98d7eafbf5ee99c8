/*
 * Runs the version check, download and unzip of ModuleUpdate against a local update server on port
 * 18088, pumping the main looper with Host.idle and polling until a callback script, toast or
 * dialog appears. Tests publish a version, an increment id, a zip and a description on the server.
 * They then either call the module from the page, or launch with autoUpdate switched on in the
 * installed application.xml, so that the check runs at launch and shows a dialog. Downloads run in
 * DownloadServices, which the tests start by hand from the intent the app sent.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.update.UpdateServer;

/**
 * Version check against the update server stand-in, download and unzip into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private UpdateServer server;

	@Before
	public void startServer() throws Exception {
		server = new UpdateServer(18088);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static File filesDir() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	/**
	 * One entry whose content is "v2", later read back to prove it was unpacked.
	 */
	private static File zip(String name, String entry) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		out.putNextEntry(new ZipEntry(entry));
		out.write("v2".getBytes("UTF-8"));
		out.close();
		return file;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 300 rounds of idling 10 ms each, about 3 s of looper time, before the final
		// assertion.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Host.idle(10);
		}
		assertTrue(done.call());
	}

	private static String awaitCallback(final RDCloudView view, final String fn) throws Exception {
		// String.valueOf turns a missing script into "null", so startsWith cannot throw before any
		// script has run.
		await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("(" + fn + ")"));
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	/** Starts the download service as Android would for the intent download() sent. */
	private static void runDownloadService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds the service with the intent the app sent, then delivers one start command (flags
		// 0, start id 1).
		Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
	}

	/** Launches with application.xml's autoUpdate on and waits for the check's dialog. */
	private static App launchWithAutoUpdate() throws Exception {
		Host.afterInstall = () -> {
			try {
				File xml = new File(filesDir(), "hybrid/app/application.xml");
				String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
				// Only the exact text "<autoUpdate>false" is replaced; any other spelling leaves
				// it off, and the dialog wait then fails.
				Files.write(xml.toPath(), text.replace("<autoUpdate>false", "<autoUpdate>true").getBytes("UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		App app = Host.launch();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return app;
	}

	@Test
	public void checkWithUpdateGivesPageTypeAndBundle() throws Exception {
		// Version 1.1.0 with increment 3 gives an update, reported as "1" with the bundle carrying
		// that increment, its URL, its description and channel 1.
		server.publish("1.1.0", 3, zip("u.zip", "app/main/new.html"), "fixes");
		Host.launch();
		RDCloudView root = Host.view("root");
		Host.call(root, ModuleUpdate.class.getName(), "checkVersion", "rd._cb[0]", "rd._cb[1]");
		assertEquals("(rd._cb[0])(\"1\",{\"incrementId\":3,\"url\":\"" + server.url("u.zip")
				+ "\",\"description\":\"fixes\",\"channel\":1});", awaitCallback(root, "rd._cb[0]"));
	}

	@Test
	public void checkWithoutUpdateSaysNoNewVersion() throws Exception {
		// Version 1.0.0 with increment 0 gives no update, and the "true" argument shows a toast
		// instead of a callback.
		server.publish("1.0.0", 0, zip("u.zip", "app/main/new.html"), "");
		Host.launch();
		Host.call(Host.view("root"), ModuleUpdate.class.getName(), "checkVersion", "true");
		await(() -> "No new version".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void autoUpdateDownloadsUnzipsIntoAppAndReloads() throws Exception {
		// The same version 1.0.0 but with increment 2 is offered as an update, and 2 is stored
		// afterwards.
		server.publish("1.0.0", 2, zip("u.zip", "app/main/new.html"), "fixes");
		App app = launchWithAutoUpdate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		runDownloadService();
		try {
			// Only the exception thrown on reload leaves this loop; running all 300 rounds means
			// no reload.
			for (int i = 0; i < 300; i++) {
				Host.idle(10);
			}
			fail("the app was not reloaded");
		} catch (SecurityException exit) {
			// App.reload() ended the process
		}
		// The entry app/main/new.html lands under hybrid/, so entry paths are taken relative to
		// that folder.
		assertEquals("v2", new String(Files.readAllBytes(new File(filesDir(), "hybrid/app/main/new.html").toPath()), "UTF-8"));
		assertEquals("2", app.getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE).getString("mIncrementId", null));
		// Android 12+ refuses a PendingIntent that states no mutability
		assertTrue(shadowOf(new NotificationBean(app, 0, "", 0).contentIntent).isImmutable());
	}

	@Test
	public void disabledAppGetsDialogWhoseOnlyButtonExits() throws Exception {
		// The server reports the app as failed, which turns the check's dialog into one that
		// cannot be cancelled.
		server.setAppFailure(1);
		App app = launchWithAutoUpdate();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertTrue(app.isFinishing());
	}

	@Test
	public void downloadedZipReachingOutsideIsNotUnzipped() throws Exception {
		// Relative to hybrid/, ../evil.txt would resolve to filesDir/evil.txt, which is why that
		// path is checked below.
		server.publish("1.0.0", 0, zip("evil.zip", "../evil.txt"), "");
		Host.launch();
		RDCloudView root = Host.view("root");
		Host.call(root, ModuleUpdate.class.getName(), "download", server.url("evil.zip"), "rd._cb[0]", "rd._cb[1]");
		runDownloadService();
		// A zip with an entry outside the target fails the whole download rather than skipping
		// that entry.
		assertEquals("(rd._cb[1])('Download failed');", awaitCallback(root, "rd._cb[1]"));
		assertFalse(new File(filesDir(), "evil.txt").exists());
	}

	@Test
	public void damagedUpdateZipCallsPageError() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d.zip");
		Files.write(damaged.toPath(), "not a zip".getBytes("UTF-8"));
		Host.call(root, ModuleUpdate.class.getName(), "unZipUpdate", damaged.getPath(), "rd._cb[0]", "rd._cb[1]");
		assertEquals("(rd._cb[1])('unzip failed');", awaitCallback(root, "rd._cb[1]"));
	}

	@Test
	public void failedDownloadCallsPageError() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		// missing.zip was never published, so the download fails.
		Host.call(root, ModuleUpdate.class.getName(), "download", server.url("missing.zip"), "rd._cb[0]", "rd._cb[1]");
		runDownloadService();
		assertEquals("(rd._cb[1])('Download failed');", awaitCallback(root, "rd._cb[1]"));
	}

	@Test
	public void manifestWithoutMetaDataStillLaunchesAndDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clears the manifest metaData before launch, so launch and download run without it.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
		Host.launch();
		RDCloudView root = Host.view("root");
		Host.call(root, ModuleUpdate.class.getName(), "download", server.url("missing.zip"), "rd._cb[0]", "rd._cb[1]");
		runDownloadService();
		assertEquals("(rd._cb[1])('Download failed');", awaitCallback(root, "rd._cb[1]"));
	}
}
