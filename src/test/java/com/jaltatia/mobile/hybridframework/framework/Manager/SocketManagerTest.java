/*
 * Calls socketManager through Host.call from page views, against local TCP and UDP echo peers, and
 * reads the callback scripts run back into each page. The first argument of each callback is a
 * code: the tests expect '101' then '102' on a TCP connect, '101' on a UDP setup, '103' with the
 * echoed text, '204' on close or peer hang-up, '202' on a refused connect, '201' on a taken UDP
 * port and a single '203' on reset. write and closeSocket pass no socket id, so the socket is
 * chosen by the calling view. Each view gets its own Scripts, keeping one page's callbacks apart
 * from the other's.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.mobile.hybridframework.Host;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.socketmanager.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.net.EchoPeers;

/**
 * socketManager from a page, against echo peers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
	private static final String S = SocketManager.class.getName();
	private EchoPeers peers;

	@Before
	public void setUp() throws Exception {
		peers = new EchoPeers();
	}

	@After
	public void tearDown() throws Exception {
		peers.stop();
	}

	/**
	 * localPort 0 is passed on every TCP call; only the UDP calls choose a port.
	 */
	private static String options(String type, int port, int localPort) {
		return "{\"type\":\"" + type + "\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"localPort\":" + localPort + "}";
	}

	@Test
	public void tcpInOneWindowUdpInAnother() throws Exception {
		App app = Host.launch();
		// A second window gives a second view, so each protocol runs from its own page.
		app.openWindow("second", 0, "second.html", -1, "");
		Host.idle(1000);
		RDCloudView second = Host.view("second");
		Host.pageLoaded(second);
		RDCloudView root = Host.view("root");
		Scripts rootPage = new Scripts(root);
		Scripts secondPage = new Scripts(second);
		// Binding port 0 and closing again yields a local port number for the UDP socket to bind.
		DatagramSocket free = new DatagramSocket(0);
		int localPort = free.getLocalPort();
		free.close();
		// The connect reports '101' with some argument, then '102' with an empty one.
		Host.call(root, S, "createSocket", options("tcp", peers.tcpPort(), 0), "rd._cb[0]");
		rootPage.await("(rd._cb[0])('101',");
		rootPage.await("(rd._cb[0])('102','');");
		Host.call(second, S, "createSocket", options("udp", peers.udpPort(), localPort), "rd._cb[1]");
		secondPage.await("(rd._cb[1])('101','');");
		Host.call(root, S, "write", "hello");
		rootPage.await("(rd._cb[0])('103','hello');");
		Host.call(second, S, "write", "ping");
		secondPage.await("(rd._cb[1])('103','ping');");
		Host.call(root, S, "closeSocket");
		rootPage.await("(rd._cb[0])('204','');");
		Host.call(second, S, "closeSocket");
		secondPage.await("(rd._cb[1])('204','');");
		// Both writes reached the peers, not only their echoes the pages.
		assertTrue(peers.received().contains("hello") && peers.received().contains("ping"));
	}

	@Test
	public void tcpReceivesInItsCharset() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		// No type is given, and the port is the TCP peer's.
		Host.call(root, S, "createSocket", "{\"host\":\"127.0.0.1\",\"port\":" + peers.tcpPort() + ",\"charset\":\"GBK\"}",
				"rd._cb[0]");
		page.await("(rd._cb[0])('102','');");
		// Non-ASCII text comes back unchanged only if it is encoded and decoded in GBK.
		Host.call(root, S, "write", "\u4f60\u597d");
		page.await("(rd._cb[0])('103','\u4f60\u597d');");
	}

	@Test
	public void udpLocalPortInUseFailsWithoutEndingTheApp() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		final CountDownLatch crashed = new CountDownLatch(1);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any thread dying of an uncaught exception counts down the latch; the former handler is
		// restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
		// The port stays bound for the whole try, so the UDP socket cannot bind it.
		try (DatagramSocket taken = new DatagramSocket(0)) {
			Host.call(root, S, "createSocket", options("udp", peers.udpPort(), taken.getLocalPort()), "rd._cb[0]");
			page.await("(rd._cb[0])('201','');");
			// A whole second with no uncaught exception after the '201' callback.
			assertFalse(crashed.await(1, TimeUnit.SECONDS));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void peerHangingUpIsNormalDisconnectRefusedIsConnectFailed() throws Exception {
		Scripts page = connectedTcp();
		RDCloudView root = Host.view("root");
		// An orderly close by the peer yields '204', the same code as a local close.
		peers.closeTcpClients();
		page.await("(rd._cb[0])('204','');");
		Host.call(root, S, "closeSocket");
		// A port bound and released has no listener, so the connect is refused and yields '202'.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		Host.call(root, S, "createSocket", options("tcp", port, 0), "rd._cb[1]");
		page.await("(rd._cb[1])('202','');");
	}

	@Test
	public void peerResettingIsOneErrorDisconnect() throws Exception {
		Scripts page = connectedTcp();
		peers.resetTcpClients();
		page.await("(rd._cb[0])('203','');");
		long end = System.currentTimeMillis() + 500;
		// await dropped the first '203' from seen, so another one within these 500 ms would show
		// here.
		page.runUntil(() -> System.currentTimeMillis() > end);
		assertFalse(page.seen.toString().contains("'203'"));
	}

	/**
	 * Launches, connects root's TCP socket to the echo peer and has "x" echoed; returns root's
	 * scripts.
	 */
	private Scripts connectedTcp() throws Exception {
		Host.launch();
		RDCloudView root = Host.view("root");
		Scripts page = new Scripts(root);
		Host.call(root, S, "createSocket", options("tcp", peers.tcpPort(), 0), "rd._cb[0]");
		page.await("(rd._cb[0])('102','');");
		// The echo proves the connection works before the peers close or reset it.
		Host.call(root, S, "write", "x");
		page.await("(rd._cb[0])('103','x');");
		return page;
	}
}
