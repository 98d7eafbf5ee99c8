/*
 * Drives the downloader through Host.call, as a page would, against a local file server that holds
 * 120 KiB of seeded random bytes and answers byte ranges. Each step waits, through Scripts.await,
 * for the script the native side runs back into the page. Tests create tasks, then start, pause,
 * resume, abort, remove or clear them by id. setSpeed 40 keeps a transfer running long enough to
 * act on it, and setSpeed 0 comes before each wait for completion. Two tests destroy and relaunch
 * the app so that tasks stored in the first launch are reached from the second.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.Manager.downloader.Downloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubs.net.RangeFileServer;

/**
 * The downloader from a page, against a file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Module name passed to every Host.call.
	 */
	private static final String D = Downloader.class.getName();
	/**
	 * Page variable prefix; the task id is appended, so task 1 is reached as this prefix followed
	 * by 1.
	 */
	private static final String TASK = "rd.downloader.taskPool.task";
	private RangeFileServer server;
	private final byte[] data = new byte[120 * 1024];

	@Before
	public void setUp() throws Exception {
		// Seed 7 gives the same bytes on every run, and every finished file is compared to them
		// byte for byte.
		new Random(7).nextBytes(data);
		server = new RangeFileServer();
		server.put("/f.bin", data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/**
	 * Sends the createDownload options as JSON holding only the target file path, and returns the
	 * page variable of the task.
	 */
	private static String create(RDCloudView root, String path, String name) {
		return Host.call(root, D, "createDownload", path, "{\"filePath\":\"" + file(name) + "\"}");
	}

	@Test
	public void downloadPauseResumeEnumerateAndError() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		assertEquals(TASK + "1", create(root, server.url("/f.bin"), "a.bin"));
		// The script that defines the task object carries id 1.
		assertTrue(shadowOf(root).getLastEvaluatedJavascript().startsWith(TASK + "1 = {id:1,"));
		// Creating again with the same URL and file returns the existing task, not a task 2.
		assertEquals(TASK + "1", create(root, server.url("/f.bin"), "a.bin"));
		// Later awaits expect the event listener called with 200 and the completed listener with
		// 206.
		Host.call(root, D, "downloadCall", "addEventListener", "1", "rd._cb[0]");
		Host.call(root, D, "downloadCall", "addCompletedListener", "1", "rd._cb[1]");
		Host.call(root, D, "setSpeed", "40");
		Host.call(root, D, "downloadCall", "start", "1");
		// Start is reported as state 1 with nothing downloaded, then the total size of 122880
		// bytes.
		page.await("task.state = 1;task.downloadedSize = 0;");
		page.await("task.totalSize = " + data.length);
		page.await("(rd._cb[0])(" + TASK + "1, 200);");
		Host.call(root, D, "downloadCall", "pause", "1");
		page.await("task.state = 2;");
		// Throttling holds the pause mid-file, so the file is strictly between 0 and 122880 bytes
		// long.
		long paused = file("a.bin").length();
		assertTrue(paused > 0 && paused < data.length);
		Host.call(root, D, "setSpeed", "0");
		Host.call(root, D, "downloadCall", "resume", "1");
		// Resume asks for a range, so completion carries 206 rather than 200.
		page.await("(rd._cb[1])(" + TASK + "1, 206);");
		assertArrayEquals(data, Files.readAllBytes(file("a.bin").toPath()));
		// The second logged request is the resume: a range starting at the paused length, which is
		// at least 1, answered with 206.
		assertTrue(server.requests().get(1).matches("/f.bin bytes=[1-9][0-9]*- 206"));
		// enumerate filters by state; the finished task 1 is the only one in state 4.
		assertEquals("[" + TASK + "1]", Host.call(root, D, "enumerate", "4"));
		assertEquals(TASK + "1", Host.call(root, D, "enumerateById", "1"));

		// The server has no such path, so task 2 ends in state 5.
		create(root, server.url("/missing"), "m.bin");
		Host.call(root, D, "downloadCall", "start", "2");
		page.await("task2;if(!task){console.log('task 2 not found.');}else{task.state = 5;");
		assertEquals("[" + TASK + "2]", Host.call(root, D, "enumerate", "5"));
		Host.call(root, D, "remove", "2");
		page.await("delete " + TASK + "2;");
		assertEquals("[]", Host.call(root, D, "enumerate", "5"));
		// -1 matches every state, for clear as for enumerate.
		Host.call(root, D, "clear", "-1");
		page.await("delete " + TASK + "1;");
		assertEquals("[]", Host.call(root, D, "enumerate", "-1"));

		// one task at a time: the second waits until the first is aborted
		Host.call(root, D, "setMaxRunningSize", "1");
		// threads left idle by the tasks above leave the pool before the limit holds
		Thread.sleep(300);
		Host.call(root, D, "setSpeed", "40");
		// Remove and clear emptied the pool, so these two tasks take ids 1 and 2 again, which the
		// starts below rely on.
		create(root, server.url("/f.bin"), "c.bin");
		create(root, server.url("/f.bin"), "d.bin");
		// Request count before either start; exactly one more after the wait shows task 2 held
		// back by the limit.
		int sent = server.requests().size();
		Host.call(root, D, "downloadCall", "start", "1");
		Host.call(root, D, "downloadCall", "start", "2");
		page.await("task 1 not found.');}else{task.state = 1;");
		Thread.sleep(500);
		assertEquals(sent + 1, server.requests().size());
		Host.call(root, D, "downloadCall", "abort", "1");
		page.await("task 1 not found.');}else{task.state = 3;");
		// the file goes in onCancelled, once the throttled worker has stopped reading
		page.runUntil(() -> !file("c.bin").exists());
		assertFalse(file("c.bin").exists());
		page.await("task 2 not found.');}else{task.state = 1;");
		Host.call(root, D, "setSpeed", "0");
		page.await("task 2 not found.');}else{task.state = 4;");
		assertArrayEquals(data, Files.readAllBytes(file("d.bin").toPath()));
		Host.call(root, D, "setMaxRunningSize", "5");
	}

	@Test
	public void startAllAfterRestartRunsStoredTaskAndRangeIgnoredRestartsFile() throws Exception {
		// The task created before the restart is stored, so after relaunch startAll starts it as
		// task 1.
		Host.launch();
		create(Host.view("root"), server.url("/f.bin"), "s.bin");
		Host.app.pause().stop().destroy();
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		Host.call(root, D, "setSpeed", "40");
		Host.call(root, D, "startAll");
		page.await("task.state = 1;task.downloadedSize = 0;");
		page.await("task.totalSize = " + data.length);
		Host.call(root, D, "downloadCall", "pause", "1");
		page.await("task.state = 2;");
		// The server now ignores ranges, so the resumed download must restart the file; equal
		// bytes show nothing was appended to the paused part.
		server.setRanges(false);
		Host.call(root, D, "setSpeed", "0");
		Host.call(root, D, "downloadCall", "resume", "1");
		page.await("task.state = 4;");
		assertArrayEquals(data, Files.readAllBytes(file("s.bin").toPath()));
	}

	@Test
	public void storedTasksKeepAQuotedPathRemoveReachesTheirRowsAndAChunkedBodyFinishes() throws Exception {
		Host.launch();
		// The apostrophe in this file name has to survive storage and reload of the task.
		create(Host.view("root"), server.url("/f.bin"), "it's.bin");
		create(Host.view("root"), server.url("/f.bin"), "t.bin");
		Host.app.pause().stop().destroy();
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		assertEquals(TASK + "1", Host.call(root, D, "enumerateById", "1"));
		// Removing stored task 2 deletes its stored row, so only task 1 is listed for every state.
		Host.call(root, D, "remove", "2");
		assertEquals("[" + TASK + "1]", Host.call(root, D, "enumerate", "-1"));
		// A chunked body gives no length up front, yet the task still reaches state 4 with all the
		// bytes.
		server.setChunked(true);
		Host.call(root, D, "downloadCall", "start", "1");
		page.await("task.state = 4;");
		assertArrayEquals(data, Files.readAllBytes(file("it's.bin").toPath()));
	}
}
