// Stands in for every remote host the app calls: an HTTP server on port 80 and an HTTPS server on
// port 443 on this machine that hand each request to the stand-in registered for its Host header.
package com.garriria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class StubServer {
	private static boolean started;

	/** Starts both servers once per JVM and registers this class loader's stand-ins; later calls do nothing. */
	public static synchronized void start() {
		if (started) return;
		try {
			BackendStub.register();
		} catch (Exception e) {
			throw new IllegalStateException("catalogue not loaded from " + dir().getAbsolutePath(), e);
		}
		AdsStub.register();
		MercadoPagoStub.register();
		GraphStub.register();
		InstagramStub.register();
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(80), 50);
			s.createContext("/", StubServer::dispatch);
			s.setExecutor(pool);
			s.start();
		} catch (IOException e) {
			log("port 80 not bound (already started in this JVM?): " + e);
		}
		try {
			char[] pw = "imaphotos".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(new File(dir(), "stubs.jks"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(443), 50);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", StubServer::dispatch);
			s.setExecutor(pool);
			s.start();
		} catch (IOException | java.security.GeneralSecurityException e) {
			log("port 443 not bound (already started in this JVM?): " + e);
		}
		started = true;
	}

	/** Host name to handler. Kept in the system properties so that every class loader of the JVM shares it. */
	@SuppressWarnings("unchecked")
	public static Map<String, HttpHandler> hosts() {
		return (Map<String, HttpHandler>) System.getProperties().computeIfAbsent("stubs.hosts", k -> new ConcurrentHashMap<String, HttpHandler>());
	}

	/** Sends requests for host (no port) to h, replacing any earlier handler of that host. */
	public static void register(String host, HttpHandler h) {
		hosts().put(host.toLowerCase(), h);
	}

	/** The stubs folder: system property stubs.dir, by default "stubs" under the working directory. */
	public static File dir() {
		return new File(System.getProperty("stubs.dir", "stubs"));
	}

	static void log(String s) {
		System.err.println("[stubs] " + s);
	}

	private static void dispatch(HttpExchange x) {
		try {
			HttpHandler h = hosts().get(host(x));
			if (h == null) send(x, 404, "text/plain", ("no stand-in for host " + host(x)).getBytes());
			else h.handle(x);
		} catch (Exception e) {
			log(x.getRequestURI() + ": " + e);
			try {
				send(x, 500, "text/plain", e.toString().getBytes());
			} catch (Exception ignored) {
				// the answer had already started
			}
		} finally {
			x.close();
		}
	}

	static String host(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Host");
		return h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
	}

	/** Answers code with body; a null or empty body sends no body at all. */
	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (body == null || body.length == 0) {
			x.sendResponseHeaders(code, -1);
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers a JSON object on a single line (the app reads only the first line). */
	static void json(HttpExchange x, int code, JSONObject o) throws IOException {
		send(x, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static byte[] bytes(HttpExchange x) throws IOException {
		try (InputStream in = x.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	static String body(HttpExchange x) throws IOException {
		return new String(bytes(x), StandardCharsets.UTF_8);
	}

	/** Decodes name=value&... as sent in a query string or a form body. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null) for (String p : s.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static Map<String, String> query(HttpExchange x) {
		return form(x.getRequestURI().getRawQuery());
	}
}
