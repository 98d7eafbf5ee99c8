/*
 * Stand-in for the statistics server that the manifest meta-data rd_statistics_url names.
 * A small HTTP server on 127.0.0.1: it records the form field json of every request (its
 * reqHeader.reqCode tells the kind) and answers {"data":{}}, or the literal "error" while
 * failing is switched on.
 */
package stubs.statistics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.FormField;

public class StatisticsServer {
	private final HttpServer server;
	private final List<JSONObject> requests = new ArrayList<>();
	private volatile boolean failing;

	/** port 0 takes a free port; see port(). */
	public StatisticsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** While on, every request is still recorded but answered with "error". */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** The requests received so far, each the parsed json field. */
	public synchronized List<JSONObject> requests() {
		return new ArrayList<>(requests);
	}

	/** The received requests whose reqHeader.reqCode equals reqCode. */
	public List<JSONObject> requests(String reqCode) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject req : requests()) {
			if (reqCode.equals(req.getJSONObject("reqHeader").getString("reqCode"))) {
				found.add(req);
			}
		}
		return found;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String json = FormField.json(exchange.getRequestBody());
		byte[] answer;
		if (json == null) {
			answer = "error".getBytes("UTF-8");
		} else {
			synchronized (this) {
				requests.add(JSON.parseObject(json));
				notifyAll();
			}
			answer = (failing ? "error" : "{\"data\":{}}").getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Waits up to timeoutMs until at least count requests have arrived. */
	public synchronized boolean await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (requests.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return requests.size() >= count;
	}
}
