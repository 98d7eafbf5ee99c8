/*
 * Checks the statistics library's requests as they reach a local StatisticsServer, plus
 * JsonService and PropertiesUtils round trips. setUp clears the library's process-wide singletons,
 * grants phone-state and location permissions, fixes the device id SN1 and points
 * rd_statistics_url at the server's port. tearDown destroys any running App, waits for queued
 * AsyncTask requests, restores the crash handler and stops the server. data waits for the nth
 * request with a given code and returns its data object, so tests assert on what was sent.
 */
package com.jaltatia.mobile.statistics.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.util.PropertiesUtils;
import com.jaltatia.mobile.hybridframework.util.StatisUtil;
import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.json.JsonService;
import com.jaltatia.mobile.statistics.library.model.AppRunStatus;
import com.jaltatia.mobile.statistics.library.model.req.QuitReq.QuitData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.statistics.StatisticsServer;

/**
 * The statistics requests sent through App to the stand-in statistics server, and PropertiesUtils
 * saving and reading back a properties file.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * Started fresh in each setUp and stopped in tearDown.
	 */
	private StatisticsServer server;
	/**
	 * Saved before each test and restored in tearDown, so a default handler set during a test does
	 * not carry over to the next.
	 */
	private Thread.UncaughtExceptionHandler oldHandler;

	@Before
	public void setUp() throws Exception {
		// A fresh install: the library's process-wide singletons start empty.
		StatisUtil.close();
		// Each named class keeps its instance in a static mInstance field; nulling it through
		// reflection makes the next use build a new instance instead of reusing the last test's.
		for (String c : new String[] { "service.StoreService", "db.StatisticOpenHelper", "service.DevDetailService", "location.LocationService" }) {
			Field f = Class.forName("com.jaltatia.mobile.statistics.library." + c).getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// The deviceSn in the first-start data comes from here, as firstStartSendsAppAndDevice
		// checks.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("SN1");
		// The manifest's rd_statistics_url, pointed at the stand-in on a free port.
		server = new StatisticsServer(0);
		// Port 0 lets the system pick a free port, so the URL is built from port() after
		// construction.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("rd_statistics_url", "http://127.0.0.1:" + server.port() + "/statistics");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Host.app is null when the test never launched, and may already be destroyed by the test
		// itself.
		if (Host.app != null && !Host.app.get().isDestroyed()) {
			Host.app.destroy();
		}
		// Requests still in flight are answered in this test, not in the next test's database.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to 1500 x 10 ms = 15 s for the AsyncTask pool to have no active or queued task.
		for (int i = 0; i < 1500 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); i++) {
			Thread.sleep(10);
		}
		// Runs the main-looper work that finished requests posted, so their answers are handled
		// within this test.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.setDefaultUncaughtExceptionHandler(oldHandler);
		server.stop();
	}

	/** The data of the count-th request of this kind, waiting for it and for its answer. */
	private JSONObject data(String reqCode, int count) throws InterruptedException {
		// Polls the server up to 500 x 10 ms for at least count requests with this code; the
		// assertion message names the code and count if they never arrive.
		List<JSONObject> found = server.requests(reqCode);
		for (int i = 0; i < 500 && found.size() < count; i++, found = server.requests(reqCode)) {
			Thread.sleep(10);
		}
		assertTrue(reqCode + " x" + count, found.size() >= count);
		// The short sleep and looper run let the app handle the server's answer before the caller
		// goes on; failedRecordsAreKeptAndResent reads the database right after.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		// Every request must carry a tokenId in its reqHeader.
		assertNotNull(found.get(count - 1).getJSONObject("reqHeader").getString("tokenId"));
		return found.get(count - 1).getJSONObject("data");
	}

	@Test
	public void firstStartSendsAppAndDevice() throws Exception {
		Host.launch();
		JSONObject data = data("INTER240000", 1);
		assertEquals("hybridapp", data.getJSONObject("appDetail").getString("appKey"));
		assertEquals("1001", data.getJSONObject("appDetail").getString("appId"));
		assertEquals("SN1", data.getJSONObject("devDetail").getString("deviceSn"));
		assertTrue(data.getJSONObject("appRunStatus").getLong("appOperTime") > 0);
	}

	@Test
	public void quitAndLaterStartAreSent() throws Exception {
		Host.launch();
		// Destroying the App sends one quit record; the next launch sends INTER240001, whose
		// appVerDev joins appKey hybridapp, a version, device SN1 and appId 1001 with dashes.
		Host.app.destroy();
		assertEquals(1, data("INTER240003", 1).getJSONArray("quitList").size());
		Host.launch();
		JSONObject data = data("INTER240001", 1);
		assertEquals("hybridapp-01.00.006-SN1-1001", data.getString("appVerDev"));
		assertEquals(1, data.getJSONArray("startList").size());
	}

	@Test
	public void openedWindowIsSentAsPage() throws Exception {
		App app = Host.launch();
		// The launch already sent the first INTER240004, whose appAccessUrl
		// crashIsSentWithNextStart reads as the page, so the opened window is the second one, with
		// appAccessUrl set to the window name.
		app.openWindow("second", 0, "second.html", -1, "");
		Host.idle(0);
		assertEquals("second", data("INTER240004", 2).getJSONArray("accessInfo").getJSONObject(0).getString("appAccessUrl"));
	}

	@Test
	public void increaseIsSent() throws Exception {
		Host.launch().increate();
		assertEquals(1, data("INTER240002", 1).getJSONArray("incrPakageList").size());
	}

	@Test
	public void crashIsSentWithNextStart() throws Exception {
		Host.launch();
		// The page recorded at launch must come back as the page where the crash happened.
		String page = data("INTER240004", 1).getJSONArray("accessInfo").getJSONObject(0).getString("appAccessUrl");
		// The exception is uncaught on its own thread; join makes sure it has been thrown before
		// the App is destroyed.
		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
		crashing.start();
		crashing.join();
		Host.app.destroy();
		// The crash is only sent with the next launch, as INTER240005.
		Host.launch();
		JSONObject info = data("INTER240005", 1).getJSONArray("errorInfo").getJSONObject(0);
		assertEquals(page, info.getString("appAccessUrl"));
		assertTrue(info.getString("errorDec").contains("boom"));
	}

	@Test
	public void failedRecordsAreKeptAndResent() throws Exception {
		// While the server fails, the first increase record stays in the increate table with
		// netState 0.
		server.setFailing(true);
		App app = Host.launch();
		app.increate();
		String failedTime = data("INTER240002", 1).getJSONArray("incrPakageList").getJSONObject(0).getString("appOperTime");
		Cursor c = StatisticOpenHelper.getInstance(app).getReadableDatabase()
				.rawQuery("select appOperTime from increate where netState = ?", new String[] { "0" });
		assertTrue(c.moveToFirst());
		assertEquals(failedTime, c.getString(0));
		c.close();
		server.setFailing(false);
		// Once the server answers again, the next increase request carries the new record first
		// and the kept one second.
		app.increate();
		JSONArray list = data("INTER240002", 2).getJSONArray("incrPakageList");
		assertEquals(2, list.size());
		assertEquals(failedTime, list.getJSONObject(1).getString("appOperTime"));
		Host.app.destroy();
		Host.launch();
		// The relaunch sends a second INTER240000, again with appId 1001.
		assertEquals("1001", data("INTER240000", 2).getJSONObject("appDetail").getString("appId"));
	}

	@Test
	public void failedResendsAreKeptForTheNextRequest() throws Exception {
		server.setFailing(true);
		// Four launch, increase and destroy rounds with every request failing: each round resends
		// all records kept so far, so round i sends i increase and i quit records and i - 1 later
		// starts.
		for (int i = 1; i <= 4; i++) {
			App app = Host.launch();
			// The first start, then its resend with each later start.
			data("INTER240000", i);
			// Round 1 has no earlier start to resend.
			if (i > 1) {
				assertEquals(i - 1, data("INTER240001", i - 1).getJSONArray("startList").size());
			}
			app.increate();
			assertEquals(i, data("INTER240002", i).getJSONArray("incrPakageList").size());
			Host.app.destroy();
			assertEquals(i, data("INTER240003", i).getJSONArray("quitList").size());
		}
	}

	@Test
	public void cancelledPermissionRequestsReadNothing() throws Exception {
		Host.launch();
		// The library's services start afresh in an App that has neither phone state nor location.
		for (String c : new String[] { "service.DevDetailService", "location.LocationService" }) {
			Field f = Class.forName("com.jaltatia.mobile.statistics.library." + c).getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Application application = RuntimeEnvironment.getApplication();
		String[] location = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		// Both permission groups are denied, and TelephonyManager is told phone state cannot be
		// read.
		shadowOf(application).denyPermissions(location);
		shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		// Listener count before recreate; the cancelled location request must not add any.
		int listeners = shadowOf(locationManager).getRequestLocationUpdateListeners().size();
		Host.app.recreate();
		List<Thread> waiting = new ArrayList<>();
		// The alive threads with this name are the ones waiting for permission answers; at least
		// one must exist.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("statistic_lib_permission_request_thread") && t.isAlive()) {
				waiting.add(t);
			}
		}
		assertFalse(waiting.isEmpty());
		// The user cancels both dialogs, which Android answers with empty results.
		Host.app.get().onRequestPermissionsResult(2, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[0]);
		Host.app.get().onRequestPermissionsResult(1, location, new int[0]);
		// Empty grant results must not register location updates.
		assertEquals(listeners, shadowOf(locationManager).getRequestLocationUpdateListeners().size());
		// Each waiting thread must end within 2 s once both answers are in.
		for (Thread t : waiting) {
			t.join(2000);
			assertFalse("the token still waits for the phone-state answer", t.isAlive());
		}
	}

	@Test
	public void jsonServiceKeepsValuesAndLists() throws Exception {
		// A QuitData holding a list of AppRunStatus checks that nested lists of objects survive
		// toJsonStr and parse.
		AppRunStatus status = new AppRunStatus();
		status.setAppOperTime(42L);
		QuitData quit = new QuitData();
		quit.setQuitList(Arrays.asList(status));
		String json = JsonService.toJsonStr(quit);
		// The written JSON is read with org.json rather than JsonService, so writing and reading
		// are checked by different code.
		assertEquals(42L, new org.json.JSONObject(json).getJSONArray("quitList").getJSONObject(0).getLong("appOperTime"));
		QuitData parsed = (QuitData) JsonService.parse(json, QuitData.class);
		assertEquals(42L, parsed.getQuitList().get(0).getAppOperTime());
		// A missing list parses to null, not to an empty list.
		assertNull(((QuitData) JsonService.parse("{}", QuitData.class)).getQuitList());
		// A plain list becomes a JSON array, with strings quoted and numbers bare.
		assertEquals("[\"a\",1]", JsonService.toJsonStr(Arrays.asList("a", 1)));
	}

	@Test
	public void propertiesAreSavedAndReadBack() {
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app.properties").getPath();
		Properties p = new Properties();
		p.setProperty("server", "127.0.0.1");
		// Saving and then reading the same path must give back the server property.
		PropertiesUtils.saveProperties(p, file);
		assertEquals("127.0.0.1", PropertiesUtils.getProperties(file).getProperty("server"));
	}
}
