/*
 * Stand-in for the app's web server (client/treadmill/app.do and the image upload), which cannot be had here.
 * A small HTTP server on this machine (the JDK's own) that keeps its data in memory and answers each
 * `method` from it with the envelope the app reads: {"error": "...", "result": {...}}; a path it does not hold is 404.
 * The app is pointed at it by the system property treadmill.server (read by network/Urls).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	/** One action of the server: the result object for the request's parameters. */
	public interface Method {
		JSONObject answer(Map<String, String> params) throws Exception;
	}

	/** An action at its own path that reads the raw request (e.g. a multipart upload) and gives the whole answer. */
	public interface PathMethod {
		JSONObject answer(String contentType, byte[] body) throws Exception;
	}

	/** An answer with the error text set and no result. */
	public static class ApiError extends Exception {
		public ApiError(String message) {
			super(message);
		}
	}

	public static final String PROPERTY = "treadmill.server";
	/** The one path that answers each `method`; any other path that is neither registered nor a file is 404. */
	private static final String API = "client/treadmill/app.do";
	private static StubServer instance;

	public final Store store = new Store();
	/** Every request's parameters, in order. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The URL query that each of those requests came with (null for none), by its parameters' map. */
	public final Map<Map<String, String>, String> queries = Collections.synchronizedMap(new IdentityHashMap<Map<String, String>, String>());
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, PathMethod> paths = new HashMap<String, PathMethod>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer http;
	public final String base;

	/** The running server, started on first use on the port that treadmill.server names, or any free one. */
	public static synchronized StubServer get() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	private StubServer() throws IOException {
		String configured = System.getProperty(PROPERTY);
		int port = configured == null ? 0 : URI.create(configured).getPort();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		System.setProperty(PROPERTY, base);
		AccountMethods.install(this);
		FeedbackMethods.install(this);
		WeightMethods.install(this);
		RunMethods.install(this);
		PlanMethods.install(this);
		CourseMethods.install(this);
		RelationMethods.install(this);
	}

	public void register(String name, Method method) {
		methods.put(name, method);
	}

	public synchronized void registerPath(String path, PathMethod method) {
		paths.put("/" + path, method);
	}

	/** Serves data at base + path (a download, an uploaded picture); returns its url. */
	public synchronized String putFile(String path, byte[] data) {
		files.put("/" + path, data);
		return base + path;
	}

	/** The last request's parameters for method, or null. */
	public Map<String, String> last(String method) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (method.equals(requests.get(i).get("method"))) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		byte[] file;
		PathMethod pathMethod;
		synchronized (this) {
			file = files.get(exchange.getRequestURI().getPath());
			pathMethod = paths.get(exchange.getRequestURI().getPath());
		}
		if (file != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(file);
			}
			return;
		}
		if (pathMethod == null && !exchange.getRequestURI().getPath().equals("/" + API)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if (body.length > 0 && pathMethod == null) {
			params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}
		queries.put(params, exchange.getRequestURI().getRawQuery());
		requests.add(params);
		JSONObject json;
		try {
			json = pathMethod != null ? pathMethod.answer(exchange.getRequestHeaders().getFirst("Content-Type"), body)
					: envelope(params);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		byte[] answer = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private JSONObject envelope(Map<String, String> params) {
		JSONObject json = new JSONObject();
		try {
			Method method = methods.get(params.get("method"));
			if (method == null) {
				json.put("error", "unknown method " + params.get("method"));
				return json;
			}
			JSONObject result;
			synchronized (store) {
				result = method.answer(params);
			}
			json.put("error", "");
			json.put("result", result);
		} catch (ApiError e) {
			try {
				json.put("error", e.getMessage());
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
