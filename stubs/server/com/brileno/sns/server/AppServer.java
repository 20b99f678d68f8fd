/*
 * AppServer: the in-process replacement of the app's server, used by the tests
 * and for starting the app without the real server (see
 * shared/inventory/4-core-and-server-api.md, section 6 "SERVER API").
 *
 * This file is only the core: transport, envelope, paging, a file store,
 * placeholder images and paid orders. The app's actions are added elsewhere
 * by registering handlers with on(...) or raw(...).
 *
 * - POST (or GET) /app/<action> runs the handler registered for the action key:
 *   the path after /app/ plus "?" and the raw query, e.g. "set.do?sign".
 *   Routing is exact; when nothing matches, trailing "&..." parts of the query
 *   are dropped one by one (keeping the first part), so
 *   "order.do?payView&orderNum=12" reaches "order.do?payView".
 * - Any other path is a file store: PUT (or POST with a non-form body) stores,
 *   GET serves, DELETE removes. GET /static/<name>.png serves a coloured
 *   placeholder PNG when nothing is stored there.
 * - GET /pay/status?order=<n> answers "paid" or "unpaid".
 */
package com.brileno.sns.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class AppServer {

	/** A JSON action: the return value becomes "results" of the envelope. */
	public interface Action {
		Object handle(Request r) throws Exception;
	}

	/** An action answering a whole page (HTML...) instead of the JSON envelope. */
	public interface RawAction {
		Page handle(Request r) throws Exception;
	}

	/** The answer of a RawAction. */
	public static final class Page {
		public final String contentType;
		public final byte[] body;

		public Page(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}

		public static Page html(String html) {
			return new Page("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Thrown by a handler to answer {"success":false,"resultcode":code,"resultMsg":msg}. */
	public static class Refusal extends RuntimeException {
		public final int resultcode;

		public Refusal(int resultcode, String msg) {
			super(msg);
			this.resultcode = resultcode;
		}
	}

	/** Returned by a handler to answer success with a "resultMsg" as well (the app toasts it). */
	public static final class Reply {
		public final Object results;
		public final String msg;

		public Reply(Object results, String msg) {
			this.results = results;
			this.msg = msg;
		}
	}

	/** One call of an action. */
	public static final class Request {
		private final String action;
		private final Map<String, String> params;
		private final byte[] body;

		public Request(String action, Map<String, String> params, byte[] body) {
			this.action = action;
			this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
			this.body = body == null ? new byte[0] : body;
		}

		/** The action key, e.g. "set.do?sign". */
		public String action() {
			return action;
		}

		/** A form (or query) parameter; null when absent or sent bare. */
		public String param(String name) {
			return params.get(name);
		}

		/** All parameters: the query's, then the form body's (the body wins). */
		public Map<String, String> params() {
			return params;
		}

		public String openid() {
			return param("openid");
		}

		public byte[] body() {
			return body;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, RawAction> actions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();

	private AppServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static AppServer start(int port) {
		try {
			return new AppServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start AppServer on port " + port, e);
		}
	}

	public static void main(String[] args) throws Exception {
		AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Data.install(server);
		System.out.println(server.base());
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>/" */
	public String root() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** "http://127.0.0.1:<port>/app/", the app's BASE. */
	public String base() {
		return root() + "app/";
	}

	/** Registers a JSON action under its exact key, e.g. "activity.do?type=1". */
	public void on(String actionKey, Action handler) {
		actions.put(actionKey, r -> new Page("application/json; charset=UTF-8",
				envelope(r, handler).toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** Registers an action that answers a whole page. */
	public void raw(String actionKey, RawAction handler) {
		actions.put(actionKey, handler);
	}

	// ---- paging, paid orders, files ----

	/** {"total": items.size(), "results": [the items of page pageNo (1-based, default 1)]} */
	public static JSONObject page(Request r, List<?> items, int pageSize) {
		int pageNo = 1;
		String p = r.param("pageNo");
		if (p != null && p.trim().matches("\\d{1,9}"))
			pageNo = Math.max(1, Integer.parseInt(p.trim()));
		JSONArray list = new JSONArray();
		long from = (long) (pageNo - 1) * pageSize;
		for (long i = from; i < from + pageSize && i < items.size(); i++)
			list.put(items.get((int) i));
		JSONObject page = new JSONObject();
		try {
			page.put("total", items.size());
			page.put("results", list);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return page;
	}

	/** Marks an order as paid (tests only). */
	public void markPaid(String orderNum) {
		paid.add(orderNum);
	}

	public boolean isPaid(String orderNum) {
		return orderNum != null && paid.contains(orderNum);
	}

	/** root() + "static/" + name + ".png" */
	public String staticUrl(String name) {
		return root() + "static/" + name + ".png";
	}

	/** The stored bytes at a path ("/x/y.png", or a full URL of this server), or null. */
	public byte[] file(String path) {
		return files.get(pathOf(path));
	}

	public void putFile(String path, byte[] data) {
		files.put(pathOf(path), data);
	}

	private String pathOf(String path) {
		if (path.startsWith(root()))
			path = path.substring(root().length() - 1);
		return path.startsWith("/") ? path : "/" + path;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/app/")) {
				String key = path.substring("/app/".length());
				if (query != null && !query.isEmpty())
					key += "?" + query;
				action(ex, key, query, body);
			} else if (path.equals("/pay/status")) {
				String order = form(query).get("order");
				send(ex, 200, "text/plain; charset=UTF-8",
						(isPaid(order) ? "paid" : "unpaid").getBytes(StandardCharsets.UTF_8));
			} else {
				fileStore(ex, uri.getPath(), body);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (Throwable ignored) {
				// the answer had already started
			}
		} finally {
			ex.close();
		}
	}

	private void action(HttpExchange ex, String key, String query, byte[] body) throws IOException {
		Map<String, String> params = form(query);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.contains("x-www-form-urlencoded"))
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));
		Request r = new Request(key, params, body);
		RawAction handler = find(key);
		if (handler == null) {
			System.err.println("AppServer: unknown action: " + key);
			JSONObject unknown = failure(0, "unknown action: " + key);
			send(ex, 200, "application/json; charset=UTF-8", unknown.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		Page page;
		try {
			synchronized (this) {
				page = handler.handle(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, page.contentType, page.body);
	}

	/** The exact key, else the key with trailing "&..." query parts dropped (the first part stays). */
	private RawAction find(String key) {
		RawAction handler = actions.get(key);
		int q = key.indexOf('?');
		for (int amp = key.lastIndexOf('&'); handler == null && q >= 0 && amp > q; amp = key.lastIndexOf('&')) {
			key = key.substring(0, amp);
			handler = actions.get(key);
		}
		return handler;
	}

	private static JSONObject envelope(Request r, Action handler) {
		try {
			Object results = handler.handle(r);
			String msg = null;
			if (results instanceof Reply) {
				msg = ((Reply) results).msg;
				results = ((Reply) results).results;
			}
			JSONObject o = new JSONObject();
			o.put("success", true);
			o.put("resultcode", 0);
			if (msg != null)
				o.put("resultMsg", msg);
			if (results != null)
				o.put("results", results instanceof JSONObject || results instanceof JSONArray
						? results : JSONObject.wrap(results));
			return o;
		} catch (Refusal e) {
			return failure(e.resultcode, e.getMessage());
		} catch (Exception e) {
			System.err.println("AppServer: " + r.action() + " failed");
			e.printStackTrace();
			return failure(0, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private static JSONObject failure(int code, String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("success", false);
			o.put("resultcode", code);
			o.put("resultMsg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private void fileStore(HttpExchange ex, String path, byte[] body) throws IOException {
		String method = ex.getRequestMethod();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		boolean formPost = method.equals("POST") && type != null && type.contains("x-www-form-urlencoded");
		if (method.equals("PUT") || (method.equals("POST") && !formPost)) {
			files.put(path, body);
			send(ex, 201, "text/plain; charset=UTF-8", new byte[0]);
		} else if (method.equals("DELETE")) {
			send(ex, files.remove(path) != null ? 204 : 404, "text/plain; charset=UTF-8", new byte[0]);
		} else if (method.equals("GET") || method.equals("HEAD")) {
			byte[] data = files.get(path);
			if (data == null && path.startsWith("/static/") && path.endsWith(".png"))
				data = placeholderPng(path.substring("/static/".length(), path.length() - ".png".length()));
			if (data == null)
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, contentType(path), method.equals("HEAD") ? new byte[0] : data);
		} else {
			send(ex, 405, "text/plain; charset=UTF-8", new byte[0]);
		}
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png"))
			return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg"))
			return "image/jpeg";
		if (p.endsWith(".amr"))
			return "audio/amr";
		if (p.endsWith(".apk"))
			return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD") || status == 204;
		ex.sendResponseHeaders(status, noBody ? -1 : body.length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Parses "a=1&b&c=x%20y" (UTF-8); a key with no '=' maps to null. */
	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			if (eq < 0)
				m.put(decode(part), null);
			else
				m.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a stray '%': keep it as sent
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	// ---- placeholder PNG (plain java, no AWT) ----

	/** A 96x96 solid-colour PNG whose colour comes from the name's hash. */
	static byte[] placeholderPng(String name) {
		int size = 96;
		int h = name.hashCode();
		byte r = (byte) (64 + ((h >>> 16) & 0xff) * 160 / 255);
		byte g = (byte) (64 + ((h >>> 8) & 0xff) * 160 / 255);
		byte b = (byte) (64 + (h & 0xff) * 160 / 255);
		byte[] raw = new byte[size * (1 + 3 * size)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < size; x++) {
				raw[i++] = r;
				raw[i++] = g;
				raw[i++] = b;
			}
		}
		try {
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_COMPRESSION))) {
				z.write(raw);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}; // 8-bit RGB
			chunk(png, "IHDR", ihdr);
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
