// Stand-in for the store server (a billing service, not rebuilt): a small HTTP server on 127.0.0.1
// answering the actions that NetUtil calls from its own records. Nothing is bought until a caller
// records a purchase. The app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
package com.pellaza.storesdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreServer {

	/** Bought package names by user email. */
	private final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
	/** Startup times submitted, by package name. */
	public final Map<String, List<String>> startups = new ConcurrentHashMap<>();
	private final HttpServer server;

	public StoreServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addUser(String email) {
		purchases.putIfAbsent(email, ConcurrentHashMap.newKeySet());
	}

	public void purchase(String email, String packageName) {
		addUser(email);
		purchases.get(email).add(packageName);
	}

	public void refund(String email, String packageName) {
		purchases.get(email).remove(packageName);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String packageName = form.get("packageName");
		String answer;
		int status = 200;
		if (query.equals("action=IsPurchased")) {
			Set<String> bought = purchases.get(form.get("email"));
			answer = bought == null ? "{\"message\":\"Unknown user\"}" : "{\"isPurchased\":" + bought.contains(packageName) + "}";
		} else if (query.equals("action=SubmitAppStartup")) {
			startups.computeIfAbsent(packageName, p -> new CopyOnWriteArrayList<>()).addAll(List.of(form.get("startups").split("\n")));
			answer = "{}";
		} else {
			status = 404;
			answer = "{\"message\":\"Unknown action\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
