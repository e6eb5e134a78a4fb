/*
 * Stand-in for the SolbeDex server, which can't be had here. It records and prints each location
 * and iBeacon report, counts click-throughs per message, and answers redeem checks from the codes
 * it is started with: each is valid once per device, then already redeemed.
 *
 * Run: java stubs/server/com/solbedex/server/SolbedexServer.java PORT [CODE ...]
 */
package com.solbedex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SolbedexServer {

	public static final String VALID = "valid";
	public static final String ALREADY_REDEEMED = "already redeemed";
	public static final String UNKNOWN_CODE = "unknown code";

	/** Each report as its form fields, with "report" naming its kind: location or ibeacon. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<Integer, Integer> clicks = new HashMap<Integer, Integer>();
	private final Set<String> codes;
	private final Set<String> redeemed = new HashSet<String>();
	private final HttpServer http;

	private SolbedexServer(int port, Set<String> codes) throws IOException {
		this.codes = codes;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/location", this::report);
		http.createContext("/ibeacon", this::report);
		http.createContext("/redeem", this::redeem);
		http.createContext("/clickthrough", this::clickThrough);
		http.start();
	}

	/** Starts the server on this machine; port 0 takes a free one. */
	public static SolbedexServer start(int port, String... codes) throws IOException {
		return new SolbedexServer(port, new HashSet<String>(Arrays.asList(codes)));
	}

	public static void main(String[] args) throws IOException {
		SolbedexServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("SolbeDex server stand-in listening on http://localhost:" + server.port());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized int clicks(int messageId) {
		return clicks.getOrDefault(messageId, 0);
	}

	private void report(HttpExchange exchange) throws IOException {
		Map<String, String> report = new LinkedHashMap<String, String>();
		report.put("report", exchange.getHttpContext().getPath().substring(1));
		report.putAll(form(exchange));
		reports.add(report);
		System.out.println("Recorded " + report);
		answer(exchange, "{\"status\":\"ok\"}");
	}

	private synchronized void redeem(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String code = form.get("code");
		String status = !codes.contains(code) ? UNKNOWN_CODE
				: redeemed.add(code + "\n" + form.get("deviceId")) ? VALID : ALREADY_REDEEMED;
		System.out.println("Redeem " + code + " for " + form.get("deviceId") + ": " + status);
		answer(exchange, "{\"status\":\"" + status + "\"}");
	}

	private synchronized void clickThrough(HttpExchange exchange) throws IOException {
		int id = Integer.parseInt(form(exchange).get("id"));
		clicks.merge(id, 1, Integer::sum);
		System.out.println("Click-through on message " + id + ": " + clicks.get(id));
		answer(exchange, "{\"status\":\"ok\"}");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
