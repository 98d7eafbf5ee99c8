/*
 * Stand-in for the log server that application.xml's logServer:logPort names (127.0.0.1:40050).
 * A UDP listener on 127.0.0.1: it records the text of every datagram it receives, in order, and
 * sends no reply.
 */
package stubs.log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogServer {
	private final DatagramSocket socket;
	private final List<String> received = new ArrayList<>();

	public LogServer(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::listen, "log-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void listen() {
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				notifyAll();
			}
		}
	}

	/** Waits up to timeoutMs until count datagrams have come; returns those received so far. */
	public synchronized List<String> await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (received.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return new ArrayList<>(received);
	}

	public void close() {
		socket.close();
	}
}
