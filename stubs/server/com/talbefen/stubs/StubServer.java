/*
 * Replacement for the tour server, the report service and the map tile server (stubs/), for the
 * tests and the start command. On loopback it serves the files under a folder at the paths the app
 * asks for, over http and https, always as application/octet-stream; it answers a form POST to
 * /services with 200 and keeps each posted field. stubs/hosts points the app's fixed host names
 * at it.
 */
package com.talbefen.stubs;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	private final File root;
	private final List<String[]> posted = new ArrayList<String[]>();
	private HttpServer http;
	private HttpsServer https;

	public StubServer(File root) {
		this.root = root;
	}

	/** Listens on loopback; the https side uses the key in the given PKCS12 keystore. */
	public void start(int httpPort, int httpsPort, String keystore, String password) throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The values posted under a form key, oldest first. */
	public synchronized List<String> posted(String key) {
		List<String> values = new ArrayList<String>();
		for (String[] field : posted) {
			if (field[0].equals(key)) {
				values.add(field[1]);
			}
		}
		return values;
	}

	public synchronized void clearPosted() {
		posted.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/services")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				for (String field : body.split("&")) {
					int eq = field.indexOf('=');
					posted.add(new String[] {URLDecoder.decode(field.substring(0, eq), "UTF-8"),
							URLDecoder.decode(field.substring(eq + 1), "UTF-8")});
				}
			}
			answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = new File(root, path);
		if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
			answer(exchange, 404, new byte[0]);
			return;
		}
		answer(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
