// Stand-in for the app's own HTTP server: routes the app's paths to handlers and answers in the shapes the app parses.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Backend implements HttpHandler {
	/** Answers one request: a byte[] is sent as a file, null as not found, anything else as JSON. */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	public static final int PORT = 18765;
	public static final ObjectMapper JSON = new ObjectMapper();
	static {
		JSON.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
		JSON.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	private static Backend running;
	static boolean verbose;

	public final Store store = new Store();
	public final int port;
	/** the push server, on the next port (R.string.push_server_port) */
	public PushServer push;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private HttpServer server;
	private ExecutorService pool;

	private Backend(int port) {
		this.port = port;
		route("/img/", r -> store.files.get(r.path));
		CommonApi.register(this);
		GroupApi.register(this);
		UserDataApi.register(this);
		ShopApi.register(this);
		MapApi.register(this);
		DetailApi.register(this);
		AccountApi.register(this);
		PeopleApi.register(this);
		MessageApi.register(this);
		ThirdApi.register(this);
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("backend on " + b.host());
		Thread.currentThread().join();
	}

	/** Starts a server on 127.0.0.1:port, or returns the one already running there. */
	public static synchronized Backend start(int port) throws IOException {
		if (running != null && running.port == port)
			return running;
		Backend b = new Backend(port);
		b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.server.createContext("/", b);
		b.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		b.server.setExecutor(b.pool);
		b.server.start();
		b.push = new PushServer(b.store, port + 1);
		return running = b;
	}

	public void stop() {
		synchronized (Backend.class) {
			if (running == this)
				running = null;
		}
		server.stop(0);
		pool.shutdownNow();
		push.stop();
	}

	public String host() {
		return "http://127.0.0.1:" + port;
	}

	/** Registers a path; a path ending in "/" also takes every path below it that has no route of its own. */
	public void route(String path, Handler h) {
		routes.put(path, h);
	}

	public static Map<String, Object> reply(int code, String msg, Object result) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("msg", msg);
		m.put("result", result);
		return m;
	}

	public static Map<String, Object> ok(Object result) {
		return reply(200, "成功", result);
	}

	/** One page {count, index, results}: index is the offset of the next page. */
	public static Map<String, Object> page(List<?> all, int index, int limit) {
		int from = Math.max(0, Math.min(index, all.size())), to = Math.min(all.size(), from + Math.max(limit, 0));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("count", all.size());
		m.put("index", to);
		m.put("results", new ArrayList<Object>(all.subList(from, to)));
		return m;
	}

	/** The page the request's index and limit name (first 10 by default). */
	public static Map<String, Object> page(List<?> all, Req r) {
		return page(all, r.num("index", 0), r.num("limit", 10));
	}

	public void handle(HttpExchange ex) throws IOException {
		Object out;
		boolean file = false;
		String type = "application/json;charset=UTF-8", path = ex.getRequestURI().getPath();
		try {
			Req r = new Req(ex);
			if (verbose)
				System.out.println(ex.getRequestMethod() + " " + path + " " + r.params.keySet());
			Handler h = routes.get(path);
			int i = path.indexOf('/', 1);
			if (h == null && i > 0)
				h = routes.get(path.substring(0, i + 1));
			synchronized (store) {
				out = h == null ? null : h.handle(r);
				file = out instanceof byte[];
				if (out != null && !file)
					out = JSON.writeValueAsBytes(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = JSON.writeValueAsBytes(reply(500, String.valueOf(e), null));
		}
		int status = 200;
		if (out == null) {
			status = 404;
			out = JSON.writeValueAsBytes(reply(404, "not found: " + path, null));
		} else if (file) {
			String t = URLConnection.guessContentTypeFromName(path);
			type = t != null ? t : "application/octet-stream";
		}
		byte[] body = (byte[]) out;
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A request's path, headers and parameters (query, urlencoded form or multipart; a file part's name maps to its file name in params and to its bytes in files). */
	public static class Req {
		public final String path;
		public final HttpExchange ex;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			form(ex.getRequestURI().getRawQuery());
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ct.startsWith("multipart/form-data"))
				multipart(new String(body, ISO_8859_1), "--" + ct.substring(ct.indexOf("boundary=") + 9));
			else
				form(new String(body, UTF_8));
		}

		private void form(String s) {
			if (s == null || s.isEmpty())
				return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					params.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}

		private void multipart(String s, String b) {
			for (int i = s.indexOf(b), next; i >= 0 && !s.startsWith("--", i + b.length()); i = next) {
				next = s.indexOf(b, i + b.length());
				if (next < 0)
					return;
				String part = s.substring(i + b.length() + 2, next - 2);
				int h = part.indexOf("\r\n\r\n");
				String head = part.substring(0, h), name = attr(head, "name"), file = attr(head, "filename");
				byte[] data = part.substring(h + 4).getBytes(ISO_8859_1);
				if (file != null)
					files.put(name, data);
				params.put(name, file != null ? file : new String(data, UTF_8));
			}
		}

		private static String attr(String head, String key) {
			int i = head.indexOf("; " + key + "=\"");
			return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
		}

		public String str(String k) {
			return params.get(k);
		}

		public int num(String k, int def) {
			try {
				return Integer.parseInt(params.get(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** A parameter holding JSON (an object or array), or null when absent. */
		public Object json(String k) throws IOException {
			String v = params.get(k);
			return v == null || v.isEmpty() ? null : JSON.readValue(v, Object.class);
		}

		/** The userId parameter, else the userId header, else -1. */
		public int userId() {
			int id = num("userId", -1);
			try {
				return id >= 0 ? id : Integer.parseInt(ex.getRequestHeaders().getFirst("userId"));
			} catch (Exception e) {
				return -1;
			}
		}
	}
}
