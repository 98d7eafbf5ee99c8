/*
 * Stand-in for the TCP and UDP peers that the socketManager plug-in talks to.
 * Two echo peers on 127.0.0.1: the TCP one accepts connections and sends every chunk it
 * reads back on the same connection; the UDP one sends every datagram back to its sender.
 * Both record the text they received; closeTcpClients ends the open TCP connections from
 * the peer's side, resetTcpClients aborts them.
 */
package stubs.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EchoPeers {
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final List<Socket> clients = new ArrayList<>();
	private final StringBuilder received = new StringBuilder();

	public EchoPeers() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(0, 5, local);
		udp = new DatagramSocket(new InetSocketAddress(local, 0));
		start(this::acceptLoop);
		start(this::udpLoop);
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	/** All text received so far, over both protocols, in arrival order. */
	public synchronized String received() {
		return received.toString();
	}

	/** Closes the accepted TCP connections (the peer hangs up). */
	public synchronized void closeTcpClients() throws IOException {
		for (Socket s : clients) {
			s.close();
		}
		clients.clear();
	}

	/** Resets the accepted TCP connections (the peer aborts them). */
	public synchronized void resetTcpClients() throws IOException {
		for (Socket s : clients) {
			s.setSoLinger(true, 0);
		}
		closeTcpClients();
	}

	public void stop() throws IOException {
		closeTcpClients();
		tcp.close();
		udp.close();
	}

	private synchronized void record(byte[] buf, int len) {
		received.append(new String(buf, 0, len, StandardCharsets.UTF_8));
	}

	private void acceptLoop() throws IOException {
		while (true) {
			final Socket s = tcp.accept();
			synchronized (this) {
				clients.add(s);
			}
			start(() -> {
				InputStream in = s.getInputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					record(buf, len);
					s.getOutputStream().write(buf, 0, len);
				}
				s.close();
			});
		}
	}

	private void udpLoop() throws IOException {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			udp.receive(p);
			record(p.getData(), p.getLength());
			udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
		}
	}

	private interface Loop {
		void run() throws IOException;
	}

	private static void start(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
