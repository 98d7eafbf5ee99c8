/*
 * Stand-in for the update server that the manifest meta-data rd_version_update_url names
 * (http://127.0.0.1:18088/update). A small HTTP server on 127.0.0.1:
 * - POST /update with form field json {"reqHeader":{"reqCode":..},"data":{"appid","version",
 *   "incrementId","clientType"}}: a client whose version differs from the published one gets a
 *   full update (goUpOrUpdata 1), one whose incrementId is below the published one an
 *   incremental update (goUpOrUpdata 2), both with rspCode 00000000 and the bundle's url;
 *   anyone else rspCode 00000001 (no new version). data.appFailure is always the set value.
 * - GET /files/<name>: the published bundle file, with its Content-Length; other names 404.
 */
package stubs.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import stubs.FormField;

public class UpdateServer {
	private final HttpServer server;
	private final int port;
	private volatile String version = "";
	private volatile int incrementId;
	private volatile File bundle;
	private volatile String desc = "";
	private volatile int appFailure = -2;

	public UpdateServer(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update", this::check);
		server.createContext("/files/", this::file);
		server.start();
	}

	/** The newest app: its version, its increment and the bundle served for it. */
	public void publish(String version, int incrementId, File bundle, String desc) {
		this.version = version;
		this.incrementId = incrementId;
		this.bundle = bundle;
		this.desc = desc;
	}

	/** data.appFailure of every answer: -2 normal, -1 updates off, 1 app disabled. */
	public void setAppFailure(int appFailure) {
		this.appFailure = appFailure;
	}

	/** Where the bundle named name is served. */
	public String url(String name) {
		return "http://127.0.0.1:" + port + "/files/" + name;
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		String json = FormField.json(exchange.getRequestBody());
		if (json == null) {
			send(exchange, 400, "no json".getBytes("UTF-8"));
			return;
		}
		JSONObject req = JSON.parseObject(json).getJSONObject("data");
		JSONObject data = new JSONObject();
		data.put("appFailure", appFailure);
		int type = 0;
		if (bundle != null && !version.equals(req.getString("version"))) {
			type = 1;
		} else if (bundle != null && req.getIntValue("incrementId") < incrementId) {
			type = 2;
		}
		if (type != 0) {
			data.put("incrementId", String.valueOf(incrementId));
			data.put("url", url(bundle.getName()));
			data.put("desc", desc);
			data.put("goUpType", 1);
			data.put("goUpOrUpdata", type);
		}
		JSONObject header = new JSONObject();
		header.put("rspCode", type != 0 ? "00000000" : "00000001");
		JSONObject answer = new JSONObject();
		answer.put("rspHeader", header);
		answer.put("data", data);
		send(exchange, 200, answer.toJSONString().getBytes("UTF-8"));
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = bundle;
		if (file == null || !file.getName().equals(name)) {
			send(exchange, 404, "not found".getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
