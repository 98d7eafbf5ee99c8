/*
 * Drives the log, message, accelerometer, dataBase and contacts plug-ins through Host.call on a
 * launched window's view. Each test then checks either the returned string or the last JavaScript
 * the view evaluated. Callbacks are passed as rd._cb[n] names, and the tests assert the exact
 * script that calls them: usually the first name on success and the second on error. SmsDivider
 * shadows SMS handling, ContactsProvider is registered for contacts, and LogServer receives remote
 * log lines.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.SmsManager;
import android.util.Log;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudScript;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.acceleration.accelerometer;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.Window;
import com.jaltatia.mobile.hybridframework.framework.Manager.contacts.contacts;
import com.jaltatia.mobile.hybridframework.framework.Manager.database.dataBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.log.LogManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.contacts.ContactsProvider;
import stubs.log.LogServer;
import stubs.sms.SmsDivider;

/**
 * The log, message, accelerometer, dataBase and contacts plug-ins called from a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsDivider.class)
public class DeviceManagersTest {

	/**
	 * Idles the looper first, since plug-ins post their answers, then reads the script the shadow
	 * last saw evaluated on the view.
	 */
	private static String last(RDCloudView view) {
		Host.idle(0);
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	@Test
	public void logGoesToLogcatAndToTheLogServerIn512BytePieces() throws Exception {
		LogServer server = new LogServer(40050);
		try {
			Host.launch();
			RDCloudView root = Host.view("root");
			// 600 characters exceed one 512-byte piece, so the w line reaches the server as a
			// 512-character piece and an 88-character rest, since 512 + 88 = 600.
			char[] big = new char[600];
			Arrays.fill(big, 'x');
			String log = LogManager.class.getName();
			Host.call(root, log, "i", "hello");
			Host.call(root, log, "w", new String(big));
			Host.call(root, log, "e", "bad");
			// Four lines are expected: i, two w pieces and e. Arrival order is not fixed, so they
			// are sorted; the 88-x piece sorts before the 512-x one because it is a prefix of it.
			List<String> got = new ArrayList<String>(server.await(4, 5000));
			Collections.sort(got);
			assertEquals(Arrays.asList("[e]bad", "[i]hello", "[w]" + new String(big, 0, 88), "[w]" + new String(big, 0, 512)), got);
			List<String> logcat = new ArrayList<String>();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogManager.TAG)) {
				logcat.add(item.type + item.msg);
			}
			// Logcat, unlike the server, gets the whole 600-character message as one entry, at the
			// level named by the method.
			assertTrue(logcat.containsAll(Arrays.asList(Log.INFO + "hello", Log.WARN + new String(big), Log.ERROR + "bad")));
		} finally {
			server.close();
		}
	}

	@Test
	public void messageTemplateSendsEachPartToEachNumberAndCallsBack() throws Exception {
		App app = Host.launch();
		// SEND_SMS is granted so that the plug-in may send.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		RDCloudView root = Host.view("root");
		String msg = Message.class.getName();
		// createMessage returns an empty message template as a JavaScript object literal.
		assertEquals("{to : '', body : ''}", Host.call(root, msg, "createMessage"));
		char[] body = new char[200];
		Arrays.fill(body, 'b');
		Host.call(root, msg, "sendMessage", "{\"to\":[\"5551\",\"5552\"],\"body\":\"" + new String(body) + "\"}", "rd._cb[0]", "rd._cb[1]");
		// The 200-character body divides into two parts, so two numbers give four sends, the last
		// being part two to 5552.
		List<String> parts = SmsManager.getDefault().divideMessage(new String(body));
		assertEquals(2, parts.size());
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5552", sent.getDestinationAddress());
		assertEquals(parts.get(1), sent.getText());
		// every part sent shares the one sent intent; success once all four have gone
		for (int i = 0; i < 4; i++) {
			sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		}
		// The first callback is called with the success text and then deleted.
		assertEquals("(rd._cb[0])('短信已发送');delete rd._cb[0];", last(root));
		// An empty to list is answered at once through the second callback.
		Host.call(root, msg, "sendMessage", "{\"to\":[],\"body\":\"x\"}", "rd._cb[2]", "rd._cb[3]");
		assertEquals("(rd._cb[3])('请输入手机号');", last(root));
		// Text that is not JSON also goes to the second callback.
		Host.call(root, msg, "sendMessage", "{to:", "rd._cb[4]", "rd._cb[5]");
		assertEquals("(rd._cb[5])('不符合json的表达形式');", last(root));
	}

	@Test
	public void messageAnswersEachSendOnceWithItsOutcome() throws Exception {
		App app = Host.launch();
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		RDCloudView root = Host.view("root");
		String msg = Message.class.getName();
		Host.call(root, msg, "sendMessage", "{\"to\":[\"5551\"],\"body\":\"one\"}", "rd._cb[0]", "rd._cb[1]");
		// The first send succeeds, so its success callback must run.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
		assertEquals("(rd._cb[0])('短信已发送');delete rd._cb[0];", last(root));
		Scripts scripts = new Scripts(root);
		Host.call(root, msg, "sendMessage", "{\"to\":[\"5551\"],\"body\":\"two\"}", "rd._cb[2]", "rd._cb[3]");
		// The second send fails with RESULT_ERROR_RADIO_OFF. The seen list must hold only the
		// failure call for that send, with its callback deleted.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		scripts.runUntil(() -> !scripts.seen.isEmpty());
		assertEquals(Arrays.asList("(rd._cb[3])('短信发送失败');delete rd._cb[3];"), scripts.seen);
	}

	@Test
	public void accelerometerReadsOnceAndWatchesUntilCleared() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		Host.launch();
		RDCloudView root = Host.view("root");
		String acc = accelerometer.class.getName();
		// A one-shot reading negates each axis, so the sample 1, 2, 3 is reported as -1.0, -2.0,
		// -3.0.
		Host.call(root, acc, "getCurrentAcceleration", "rd._cb[0]", "rd._cb[1]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{1, 2, 3}).build());
		assertEquals("(rd._cb[0])({xAxis : -1.0, yAxis : -2.0, zAxis : -3.0});", last(root));
		// A watch at frequency 50 reports the axes unchanged, so 4, 5, 6 appears as 4.0, 5.0, 6.0.
		Host.call(root, acc, "watchAcceleration", "rd._cb[2]", "rd._cb[3]", "{\"frequency\":50}");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4, 5, 6}).build());
		for (int i = 0; i < 2; i++) {
			// Evaluating mark and then finding the watch callback last again after 200 ms shows
			// that the watch keeps sending; this is checked twice.
			root.evaluateJavascript("mark", null);
			Thread.sleep(200);
			assertEquals("(rd._cb[2])({xAxis : 4.0, yAxis : 5.0, zAxis : 6.0});", last(root));
		}
		// After clearWatch and a settling pause, mark stays the last script, so no more readings
		// are sent.
		Host.call(root, acc, "clearWatch");
		Thread.sleep(200);
		Host.idle(0);
		root.evaluateJavascript("mark", null);
		Thread.sleep(200);
		assertEquals("mark", last(root));
	}

	private static int hostId(String domain) {
		// Reads from the built-in script the number assigned as hostId to the named domain, so
		// that returned objects can be checked against it.
		Matcher m = Pattern.compile("if\\(name=='" + domain + "'\\)\\{var o=rd\\['" + domain + "'\\]\\|\\|\\{\\};if\\(!o.hostId\\)\\{o.hostId=(\\d+);")
				.matcher(RDCloudScript.RDScript);
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void dataBaseOpensExecutesSelectsAndKeepsOnlyCommittedWork() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String db = dataBase.class.getName();
		// The first open in this launch returns a database object with id 0 and the script's
		// hostId.
		assertTrue(Host.call(root, db, "open", "people.db").startsWith("{id:0,hostId:" + hostId("dataBase") + ",close:function(){"));
		// executeSql answers 1 on success and 0 when the statement fails, as with the missing
		// table nowhere below.
		assertEquals("1", Host.call(root, db, "call", "executeSql", "0", "CREATE TABLE t (name TEXT, age INTEGER)"));
		assertEquals("1", Host.call(root, db, "call", "executeSql", "0", "INSERT INTO t VALUES ('ann', 30)"));
		assertEquals("1", Host.call(root, db, "call", "executeSql", "0", "INSERT INTO t VALUES ('bob', 40)"));
		assertEquals("0", Host.call(root, db, "call", "executeSql", "0", "INSERT INTO nowhere VALUES (1)"));
		// selectSql returns a cursor object whose methods call back into cursorCall with cursor id
		// 0 and evaluate the answer.
		String cursor = Host.call(root, db, "call", "selectSql", "0", "SELECT name, age FROM t ORDER BY age");
		assertTrue(cursor, cursor.contains("getAll:function(){var ret = rd.require('dataBase').cursorCall(0, 'getAll', 0, arguments[0]); try{return eval('('+ret+')');}"));
		assertTrue(RDCloudScript.RDScript.contains("o['cursorCall']=function(){return exec('RDCloud://" + db + "/cursorCall/'+this.hostId,arguments,true,false);};"));
		// There are two rows. The first moveToNext lands on ann, the youngest under ORDER BY age,
		// so column 1 is 30. The next lands on bob, whose getAll is an object literal, and a third
		// move answers 0 past the end.
		assertEquals("2", Host.call(root, db, "cursorCall", "0", "getCount", "0", null));
		assertEquals("1", Host.call(root, db, "cursorCall", "0", "moveToNext", "0", null));
		assertEquals("30", Host.call(root, db, "cursorCall", "0", "get", "0", "1"));
		assertEquals("1", Host.call(root, db, "cursorCall", "0", "moveToNext", "0", null));
		assertEquals("{'name':'bob','age':40}", Host.call(root, db, "cursorCall", "0", "getAll", "0", null));
		assertEquals("0", Host.call(root, db, "cursorCall", "0", "moveToNext", "0", null));
		Host.call(root, db, "cursorCall", "0", "close", "0", null);
		// After close, the cursor answers an empty string.
		assertEquals("", Host.call(root, db, "cursorCall", "0", "getCount", "0", null));
		// The rolled-back DELETE leaves both rows, while the committed one removes ann, so
		// selectAll finds bob alone.
		Host.call(root, db, "call", "beginTransaction", "0");
		Host.call(root, db, "call", "executeSql", "0", "DELETE FROM t");
		Host.call(root, db, "call", "rollback", "0");
		Host.call(root, db, "call", "beginTransaction", "0");
		Host.call(root, db, "call", "executeSql", "0", "DELETE FROM t WHERE name = 'ann'");
		Host.call(root, db, "call", "commit", "0");
		assertEquals("[{'name':'bob','age':40}]", Host.call(root, db, "call", "selectAll", "0", "SELECT * FROM t"));
		assertEquals("1", Host.call(root, db, "call", "close", "0"));
		// Closing keeps the file. Reopening gives id 1, so ids are not reused, and deleteDataBase
		// on that id removes the file.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("people.db");
		assertTrue(file.isFile());
		assertTrue(Host.call(root, db, "open", "people.db").startsWith("{id:1,"));
		assertEquals("1", Host.call(root, db, "call", "deleteDataBase", "1"));
		assertFalse(file.exists());
	}

	@Test
	public void dataBaseRowsKeepLongsDoublesAndAnyColumnName() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String db = dataBase.class.getName();
		Host.call(root, db, "open", "rows.db");
		Host.call(root, db, "call", "executeSql", "0", "CREATE TABLE n (ts INTEGER, pi REAL)");
		// 1700000000000 is beyond the int range and must come back whole, pi keeps all its digits,
		// and the column name count(*) is kept as a quoted key.
		Host.call(root, db, "call", "executeSql", "0", "INSERT INTO n VALUES (1700000000000, 3.141592653589793)");
		assertEquals("[{'ts':1700000000000,'pi':3.141592653589793,'count(*)':1}]",
				Host.call(root, db, "call", "selectAll", "0", "SELECT ts, pi, count(*) FROM n"));
	}

	@Test
	public void dataBaseErrorsComeBackAsErrorObjects() {
		Host.launch();
		RDCloudView root = Host.view("root");
		String db = dataBase.class.getName();
		Host.call(root, db, "open", "errors.db");
		// SQL errors come back as a new Error script carrying the engine's message, here starting
		// with no such table.
		assertTrue(Host.call(root, db, "call", "selectSql", "0", "SELECT * FROM nowhere").startsWith("new Error(\"no such table: nowhere"));
		Host.call(root, db, "call", "close", "0");
		// After close, calls on the id return the not-opened Error instead of throwing.
		assertEquals("new Error('database is not opened.')", Host.call(root, db, "call", "selectSql", "0", "SELECT 1"));
	}

	@Test
	public void contactsAreCreatedSavedFoundAndRemoved() {
		// Registers ContactsProvider under the contacts authority, so the plug-in's queries reach
		// it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		App app = Host.launch();
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		RDCloudView root = Host.view("root");
		String c = contacts.class.getName();
		// getAddressBook answers its first callback with an address-book object of id 0 carrying
		// the script's hostId.
		Host.call(root, c, "getAddressBook", "0", "rd._cb[0]", "rd._cb[1]");
		assertTrue(last(root).startsWith("(rd._cb[0])({id:0,hostId:" + hostId("contacts") + ",create:function(){"));
		// create returns a blank contact in address book 0, with display name xhrd.
		String created = Host.call(root, c, "call", "create", "0");
		assertTrue(created.startsWith("{id:0,hostId:" + hostId("contacts") + ",addressBookId:0, displayName : 'xhrd', "));
		// save sends the nickname the object carries
		assertTrue(created.contains("nickname : ''") && !created.contains("this.nickName"));
		// The save arguments after the book id are: contact id, two callbacks, display name, name
		// JSON, nickname, phones, emails and three nulls. Success comes through the first
		// callback.
		Host.call(root, c, "call", "save", "0", "0", "rd._cb[2]", "rd._cb[3]", "xhrd", "{\"familyName\":\"Li\",\"givenName\":\"Lei\"}",
				"Ace", "[{\"type\":\"mobile\",\"value\":\"5551\"}]", "[{\"type\":\"home\",\"value\":\"li@example.org\"}]", null, null, null);
		assertEquals("(rd._cb[2])('sunc');", last(root));
		Host.call(root, c, "call", "save", "0", "1", "rd._cb[4]", "rd._cb[5]", "xhrd", "{\"familyName\":\"Li\",\"givenName\":\"Ming\"}",
				null, "[{\"type\":\"main\",\"value\":\"5552\"}]", null, null, null, null);
		// Finding Lei returns only the first contact. Its display name is joined from the family
		// and given names, and phone type mobile and email type home come back as the platform
		// codes 2 and 1.
		Host.call(root, c, "call", "find", "0", "rd._cb[6]", "rd._cb[7]", "{\"name\":\"Lei\"}");
		String found = last(root);
		assertTrue(found, found.startsWith("(rd._cb[6])([{id:") && found.contains("displayName : \"LiLei\"") && found.contains("nickname : \"Ace\"")
				&& found.contains("phoneNumbers : [{type : \"2\", value : \"5551\"}]") && found.contains("emails : [{type : \"1\", value : \"li@example.org\"}]")
				&& !found.contains("Ming"));
		// each contact found gets its own id
		Host.call(root, c, "call", "find", "0", "rd._cb[8]", "rd._cb[9]", "{\"name\":\"Li\"}");
		// Finding Li matches both contacts, and the first two ids in the answer must differ.
		Matcher ids = Pattern.compile("\\{id:(\\d+),hostId:").matcher(last(root));
		assertTrue(ids.find());
		String first = ids.group(1);
		assertTrue(ids.find());
		assertFalse(first.equals(ids.group(1)));
		// Removing by the display name LiLei succeeds; after that, finding Lei reports nothing,
		// through the error callback.
		Host.call(root, c, "call", "remove", "0", "0", "rd._cb[10]", "rd._cb[11]", "LiLei");
		assertEquals("(rd._cb[10])('sunc');", last(root));
		Host.call(root, c, "call", "find", "0", "rd._cb[12]", "rd._cb[13]", "{\"name\":\"Lei\"}");
		assertEquals("(rd._cb[13])('未找到任何符合条件的联系人');", last(root));
	}

	@Test
	public void contactsFoundAndSavedKeepTheirNames() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		App app = Host.launch();
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// a contact made by the phone's contacts app, its phone row written before its name row
		ContentResolver cr = app.getContentResolver();
		// Inserts a bare raw contact and uses its id for both data rows below.
		long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, "5553");
		row.put(Phone.TYPE, Phone.TYPE_MOBILE);
		cr.insert(ContactsContract.Data.CONTENT_URI, row);
		row.clear();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, "Zhao Lei");
		row.put(StructuredName.FAMILY_NAME, "Zhao");
		row.put(StructuredName.GIVEN_NAME, "Lei");
		cr.insert(ContactsContract.Data.CONTENT_URI, row);
		RDCloudView root = Host.view("root");
		String c = contacts.class.getName();
		Host.call(root, c, "getAddressBook", "0", "rd._cb[0]", "rd._cb[1]");
		Host.call(root, c, "call", "find", "0", "rd._cb[2]", "rd._cb[3]", "{\"name\":\"Zhao\"}");
		String found = last(root);
		// The name must be read from the name row even though the phone row came first.
		assertTrue(found, found.contains("name : {\"familyName\":\"Zhao\",\"givenName\":\"Lei\"}"));
		// a display name saved with an empty name and no phone number is found under that name
		Host.call(root, c, "call", "save", "0", "0", "rd._cb[4]", "rd._cb[5]", "Wang Fang", "", null, null, null, null, null, null);
		// The search uses WangFang, without the space, matching the display name as found.
		Host.call(root, c, "call", "find", "0", "rd._cb[6]", "rd._cb[7]", "{\"name\":\"WangFang\"}");
		found = last(root);
		assertTrue(found, found.startsWith("(rd._cb[6])([{id:") && found.contains("displayName : \"WangFang\""));
	}

	@Test
	public void answeredOneShotReadingIsNotSentAgain() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = accelerometerAndTwoWindows(sensors);
		RDCloudView root = Host.view("root");
		RDCloudView second = Host.view("second");
		String acc = accelerometer.class.getName();
		Host.call(root, acc, "getCurrentAcceleration", "rd._cb[0]", "rd._cb[1]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{1, 2, 3}).build());
		// Root's one-shot read is answered here.
		assertEquals("(rd._cb[0])({xAxis : -1.0, yAxis : -2.0, zAxis : -3.0});", last(root));
		Host.call(second, acc, "getCurrentAcceleration", "rd._cb[0]", "rd._cb[1]");
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4, 5, 6}).build());
		// A second sample answers second's read. Root's last script is still its first answer, so
		// root's finished read got nothing more.
		assertEquals("(rd._cb[0])({xAxis : -4.0, yAxis : -5.0, zAxis : -6.0});", last(second));
		assertEquals("(rd._cb[0])({xAxis : -1.0, yAxis : -2.0, zAxis : -3.0});", last(root));
	}

	@Test
	public void oneViewsReadsAndClearsLeaveAnotherViewsWatchFresh() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = accelerometerAndTwoWindows(sensors);
		RDCloudView root = Host.view("root");
		RDCloudView second = Host.view("second");
		String acc = accelerometer.class.getName();
		Host.call(root, acc, "watchAcceleration", "rd._cb[0]", "rd._cb[1]", "{\"frequency\":50}");
		// Both views watch; clearing second's watch must leave root's watch running.
		Host.call(second, acc, "watchAcceleration", "rd._cb[0]", "rd._cb[1]", "{\"frequency\":50}");
		Host.call(second, acc, "clearWatch");
		// Each assertWatchSees call uses a new value, so an older answer cannot pass.
		assertWatchSees(root, sensors, sensor, 1);
		// A one-shot read from second must not disturb root's watch.
		Host.call(second, acc, "getCurrentAcceleration", "rd._cb[2]", "rd._cb[3]");
		assertWatchSees(root, sensors, sensor, 2);
		// second closes with a read still waiting
		Host.call(second, acc, "getCurrentAcceleration", "rd._cb[4]", "rd._cb[5]");
		Host.call(second, Window.class.getName(), "closeWindow");
		Host.idle(1000);
		// Once closed, Host finds no view named second, and root's watch still gets value 3.
		assertEquals(null, Host.view("second"));
		assertWatchSees(root, sensors, sensor, 3);
		// two reads asked before the sample comes are both answered, and no listener is left
		Scripts scripts = new Scripts(root);
		Host.call(root, acc, "getCurrentAcceleration", "rd._cb[6]", "rd._cb[7]");
		Host.call(root, acc, "getCurrentAcceleration", "rd._cb[8]", "rd._cb[9]");
		// One sample of 4, 4, 4 must answer both waiting reads with negated axes, and afterwards
		// no listener may remain with the sensor manager.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4, 4, 4}).build());
		String answer = "({xAxis : -4.0, yAxis : -4.0, zAxis : -4.0});";
		scripts.runUntil(() -> scripts.seen.contains("(rd._cb[6])" + answer) && scripts.seen.contains("(rd._cb[8])" + answer));
		assertTrue(scripts.seen.toString(), scripts.seen.contains("(rd._cb[6])" + answer) && scripts.seen.contains("(rd._cb[8])" + answer));
		assertTrue(shadowOf(sensors).getListeners().toString(), shadowOf(sensors).getListeners().isEmpty());
	}

	/**
	 * Adds an accelerometer, launches and opens a loaded window "second" beside "root".
	 */
	private static Sensor accelerometerAndTwoWindows(SensorManager sensors) {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		// The idle and page-load steps let the window finish opening before its view is used.
		Host.launch().openWindow("second", 0, "second.html", -1, "");
		Host.idle(1000);
		Host.pageLoaded(Host.view("second"));
		return sensor;
	}

	/**
	 * A new sample v, v, v reaches the view's running watch.
	 */
	private static void assertWatchSees(RDCloudView view, SensorManager sensors, Sensor sensor, float v) throws Exception {
		// A watch reports values unchanged. The 200 ms sleep gives it time to send, and float
		// concatenation turns 1 into 1.0 in the expected text.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{v, v, v}).build());
		Thread.sleep(200);
		assertEquals("(rd._cb[0])({xAxis : " + v + ", yAxis : " + v + ", zAxis : " + v + "});", last(view));
	}
}
