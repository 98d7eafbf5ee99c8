/*
 * Stand-in for the HTTP file servers that the downloader plug-in fetches from.
 * A small HTTP server on 127.0.0.1 that serves the byte arrays put under a path: 200 with
 * Content-Length and Accept-Ranges, or for "Range: bytes=N-" 206 with Content-Range and the
 * bytes from N on; 404 for any other path. With ranges switched off it ignores Range and
 * answers 200 with the whole file, without Accept-Ranges. Switched to chunked, it sends the body
 * in chunks without Content-Length. It records each request's path, Range header and answer code.
 */
package stubs.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RangeFileServer {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<String> requests = new ArrayList<>();
	private volatile boolean ranges = true;
	private volatile boolean chunked;

	public RangeFileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address of path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void put(String path, byte[] data) {
		files.put(path, data);
	}

	/** Whether Range headers are honoured (on at start). */
	public void setRanges(boolean ranges) {
		this.ranges = ranges;
	}

	/** Whether bodies go chunked, without Content-Length (off at start). */
	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}

	/** Each request so far as "path range code", range "-" when absent. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		byte[] data = files.get(path);
		int from = 0;
		int code = 200;
		if (data == null) {
			code = 404;
			data = new byte[0];
		} else if (ranges) {
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				from = Integer.parseInt(range.substring(6, range.length() - 1));
				code = 206;
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
		}
		synchronized (this) {
			requests.add(path + " " + (range == null ? "-" : range) + " " + code);
		}
		exchange.sendResponseHeaders(code, chunked ? 0 : data.length - from == 0 ? -1 : data.length - from);
		OutputStream out = exchange.getResponseBody();
		try {
			for (int off = from; off < data.length; off += 4096) {
				out.write(data, off, Math.min(4096, data.length - off));
				out.flush();
			}
		} catch (IOException e) {
			// the client stopped reading (pause or abort)
		} finally {
			exchange.close();
		}
	}
}
