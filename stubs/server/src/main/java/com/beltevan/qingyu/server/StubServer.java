/*
 * Stand-in for the app's HTTP server, which can't be had: a small working replacement written
 * from the app's callers. It answers form POSTs at /api/... with the reply envelope
 * {"status":{"code":0,"msg":"…"},"data":…} (on an error the data key is left out), keeps its data
 * in memory for its run, and serves uploaded files back by URL. Codes that the real server would
 * send by SMS or mail are written to its log. Run: java ... com.beltevan.qingyu.server.StubServer
 */
package com.beltevan.qingyu.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class StubServer {
	static final Logger LOG = Logger.getLogger("stub-server");
	static final Gson GSON = new Gson();

	/** An endpoint: reads the request and answers with a Reply. */
	public interface Endpoint {
		Reply handle(Request request);
	}

	/** The form fields and files of one request. */
	public static class Request {
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();

		public String param(String name) {
			return params.get(name);
		}

		public String param(String name, String orElse) {
			String value = params.get(name);
			return value == null || value.isEmpty() ? orElse : value;
		}

		public int intParam(String name, int orElse) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (Exception e) {
				return orElse;
			}
		}
	}

	/** A reply in the app's envelope. */
	public static class Reply {
		final JsonObject body = new JsonObject();

		public static Reply ok(Object data) {
			Reply reply = status(0, "ok");
			reply.body.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
			return reply;
		}

		public static Reply ok() {
			return status(0, "ok");
		}

		/** Success with no data, and a message that the app shows. */
		public static Reply done(String msg) {
			return status(0, msg);
		}

		/** The ucode names no session: the app logs the user out. */
		public static Reply relogin() {
			return status(10001, "登录已失效");
		}

		public static Reply error(int code, String msg) {
			return status(code, msg);
		}

		private static Reply status(int code, String msg) {
			Reply reply = new Reply();
			JsonObject status = new JsonObject();
			status.addProperty("code", code);
			status.addProperty("msg", msg);
			reply.body.add("status", status);
			return reply;
		}
	}

	public final Store store = new Store();
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
	private final HttpServer http;

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		AccountApi.register(this);
		ContactsApi.register(this);
		ProfileApi.register(this);
		ChatApi.register(this);
		AdApi.register(this);
		ShopsApi.register(this);
		FeedsApi.register(this);
		GroupsApi.register(this);
		PostsApi.register(this);
		SettingsApi.register(this);
	}

	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public StubServer start() {
		http.start();
		LOG.info("stub server on " + http.getAddress());
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			Endpoint endpoint = endpoints.get(path);
			if (endpoint != null) {
				Request request = parse(exchange);
				Reply reply;
				synchronized (store) {
					reply = endpoint.handle(request);
				}
				send(exchange, 200, "application/json; charset=utf-8", reply.body.toString().getBytes(StandardCharsets.UTF_8));
			} else if (store.files.containsKey(path)) {
				send(exchange, 200, "application/octet-stream", store.files.get(path));
			} else {
				send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			LOG.warning("failed: " + e);
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Reads a url-encoded or multipart form, and the query string. */
	static Request parse(HttpExchange exchange) throws IOException {
		Request request = new Request();
		decodeUrlForm(exchange.getRequestURI().getRawQuery(), request);
		byte[] body = readAll(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			decodeMultipart(body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
		} else {
			decodeUrlForm(new String(body, StandardCharsets.ISO_8859_1), request);
		}
		return request;
	}

	private static void decodeUrlForm(String form, Request request) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			request.params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void decodeMultipart(byte[] body, String boundary, Request request) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = headerValue(head, "name");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headerValue(head, "filename") != null) {
				request.files.put(name, bytes);
			} else if (name != null) {
				request.params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String headerValue(String head, String key) {
		int at = head.indexOf(" " + key + "=\"");
		if (at < 0) {
			at = head.indexOf(";" + key + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int start = at + key.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
	}
}
