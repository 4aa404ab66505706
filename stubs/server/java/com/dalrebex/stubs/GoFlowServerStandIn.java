/*
 * Stand-in for the GoFlow server, the library's backend, which can't be had here. An HTTP server on
 * this machine (the JDK's com.sun.net.httpserver) that does the server's work for the library's
 * clients: it logs users in against its registry and answers the broker's URI, keeps the
 * applications, users and roles it is told of, consumes every event of the broker's exchange and
 * keeps each "...Response" event as data of (application, location, data type), and answers
 * monitored data and dumps from what it has received.
 *
 * Start: GoFlowServerStandIn <port> <broker amqp URI> <appId> <user> <password>
 * (the application and its owner it is seeded with).
 */
package com.dalrebex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class GoFlowServerStandIn {

	private static final String EXCHANGE = "goflow";

	/** a received datum: its JSON, the stand-in's receive time and the datum's own time */
	private static class Stored {
		final JsonObject data;
		final long received, own;

		Stored(JsonObject data, long received, long own) {
			this.data = data;
			this.received = received;
			this.own = own;
		}
	}

	private final String brokerUri;
	private final Map<String, String> passwords = new HashMap<>();
	/** appId to role ("owner", "developer", "user") to user ids */
	private final Map<String, Map<String, Set<String>>> apps = new HashMap<>();
	/** "app.location.dataType" to uid to datum */
	private final Map<String, Map<String, Stored>> data = new HashMap<>();
	private final Map<String, String> dumps = new HashMap<>();

	public static void main(String[] args) throws Exception {
		new GoFlowServerStandIn(args[1], args[2], args[3], args[4]).start(Integer.parseInt(args[0]));
		System.out.println("GoFlow server stand-in on port " + args[0]);
	}

	public GoFlowServerStandIn(String brokerUri, String appId, String user, String pwd) {
		this.brokerUri = brokerUri;
		passwords.put(user, pwd);
		registerApp(appId, user);
	}

	public void start(int port) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(brokerUri);
		Channel channel = factory.newConnection().createChannel();
		channel.exchangeDeclare(EXCHANGE, "topic", true);
		String queue = channel.queueDeclare().getQueue();
		channel.queueBind(queue, EXCHANGE, "#");
		channel.basicConsume(queue, true, new DefaultConsumer(channel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
				receive(envelope.getRoutingKey(), new String(body, StandardCharsets.UTF_8));
			}
		});

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private synchronized void receive(String routingKey, String body) {
		String[] key = routingKey.split("\\.", 3);
		if (key.length < 3 || !key[2].endsWith("Response"))
			return;
		try {
			JsonObject datum = JsonParser.parseString(body).getAsJsonObject();
			long own = datum.has("timestamp") ? datum.get("timestamp").getAsLong() : 0;
			String type = key[2].substring(0, key[2].length() - "Response".length());
			data.computeIfAbsent(key[0] + "." + key[1] + "." + type, k -> new LinkedHashMap<>())
					.putIfAbsent(datum.get("uid").getAsString(), new Stored(datum, System.currentTimeMillis(), own));
		} catch (RuntimeException e) {
			System.out.println("stand-in: event on " + routingKey + " is no datum: " + e);
		}
	}

	private void registerApp(String appId, String owner) {
		Map<String, Set<String>> roles = new HashMap<>();
		for (String role : new String[] { "owner", "developer", "user" })
			roles.put(role, new HashSet<>());
		roles.get("owner").add(owner);
		apps.put(appId, roles);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			synchronized (this) {
				answer = answer(exchange);
			}
		} catch (HttpError e) {
			status = e.status;
			answer = e.getMessage();
		} catch (RuntimeException e) {
			status = 400;
			answer = "Bad request: " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private String answer(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/dump/")) {
			String dump = dumps.get(path.substring("/dump/".length()));
			if (dump == null)
				throw new HttpError(404, "No such dump");
			return dump;
		}
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		String appId = exchange.getRequestHeaders().getFirst("AppId");
		switch (path) {
		case "/user/login":
			Map<String, Set<String>> roles = apps.get(q.get("appId"));
			if (roles == null || roles.values().stream().noneMatch(users -> users.contains(user)))
				throw new HttpError(403, "User " + user + " has no role in application " + q.get("appId"));
			return brokerUri;
		case "/user/register":
			if (passwords.containsKey(q.get("userId")))
				throw new HttpError(409, "User exists: " + q.get("userId"));
			passwords.put(q.get("userId"), q.get("pwd"));
			return "registered";
		case "/user/unregister":
			if (passwords.remove(q.get("userId")) == null)
				throw new HttpError(404, "No such user: " + q.get("userId"));
			apps.values().forEach(r -> r.values().forEach(users -> users.remove(q.get("userId"))));
			return "unregistered";
		case "/app/register":
			if (apps.containsKey(q.get("appId")))
				throw new HttpError(409, "Application exists: " + q.get("appId"));
			registerApp(q.get("appId"), user);
			return "registered";
		case "/app/unregister":
			if (apps.remove(q.get("appId")) == null)
				throw new HttpError(404, "No such application: " + q.get("appId"));
			return "unregistered";
		case "/app/assign":
			Set<String> users = apps.getOrDefault(appId, Map.of()).get(q.get("role"));
			if (users == null || !passwords.containsKey(q.get("userId")))
				throw new HttpError(404, "No such application, role or user");
			if (q.get("action").equals("add"))
				users.add(q.get("userId"));
			else if (q.get("action").equals("delete"))
				users.remove(q.get("userId"));
			else
				throw new HttpError(400, "Unknown action: " + q.get("action"));
			return "assigned";
		case "/event/getMonitoredData":
			JsonObject result = new JsonObject();
			result.addProperty("result", toJson(select(appId, q, true)));
			return result.toString();
		case "/event/getCSDataDumpSyncUrl":
		case "/event/getCSDataDumpAsyncUrl":
			List<JsonObject> items = select(appId, q, false);
			if (q.containsKey("filters"))
				for (JsonElement filter : JsonParser.parseString(q.get("filters")).getAsJsonArray())
					items.removeIf(item -> !matches(item, filter.getAsJsonObject()));
			String id = UUID.randomUUID().toString();
			dumps.put(id, toJson(items));
			return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/dump/" + id;
		default:
			throw new HttpError(404, "No such call: " + path);
		}
	}

	private String authenticate(String authorization) {
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
					.split(":", 2);
			if (credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])))
				return credentials[0];
		}
		throw new HttpError(401, "Unknown user or wrong password");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/**
	 * The data of the query's location and type, of the given versions, in time order: those
	 * between startDate and endDate, or those not older than freshness seconds; without either,
	 * the latest one for monitored data and all of them for dumps.
	 */
	private List<JsonObject> select(String appId, Map<String, String> q, boolean latestOnly) {
		boolean serverTime = Boolean.parseBoolean(q.get("isServerTS"));
		long now = System.currentTimeMillis();
		long start = q.containsKey("startDate") ? time(q.get("startDate")) : Long.MIN_VALUE;
		long end = q.containsKey("endDate") ? time(q.get("endDate")) : Long.MAX_VALUE;
		int freshness = q.containsKey("freshness") ? Integer.parseInt(q.get("freshness")) : 0;
		if (freshness > 0)
			start = now - freshness * 1000L;
		List<Stored> kept = new ArrayList<>();
		for (Stored s : data.getOrDefault(appId + "." + q.get("locationId") + "." + q.get("dataType"), Map.of()).values()) {
			long t = serverTime ? s.received : s.own;
			if (t >= start && t <= end && version(s.data, "crowdSourcedLocation", q.get("locationVersion"))
					&& version(s.data, "crowdSourcedValue", q.get("valueVersion")))
				kept.add(s);
		}
		kept.sort(Comparator.comparingLong(s -> serverTime ? s.received : s.own));
		if (latestOnly && freshness <= 0 && !q.containsKey("startDate") && kept.size() > 1)
			kept = kept.subList(kept.size() - 1, kept.size());
		List<JsonObject> items = new ArrayList<>();
		kept.forEach(s -> items.add(s.data));
		return items;
	}

	/** epoch milliseconds, or an ISO-8601 instant such as 2026-12-17T10:15:30.000Z */
	private static long time(String date) {
		return date.matches("-?\\d+") ? Long.parseLong(date) : Instant.parse(date).toEpochMilli();
	}

	private static boolean version(JsonObject datum, String part, String wanted) {
		if (wanted == null)
			return true;
		JsonElement version = datum.getAsJsonObject(part).get("CLASS_VERSION");
		return version != null && version.getAsString().equals(wanted);
	}

	/** whether the datum's property compares to the filter's value as its operator says */
	private static boolean matches(JsonObject item, JsonObject filter) {
		JsonElement element = item;
		for (String name : filter.get("property").getAsString().split("\\."))
			element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(name) : null;
		if (element == null || !element.isJsonPrimitive())
			return false;
		String actual = element.getAsString(), value = filter.get("value").getAsString();
		int c;
		try {
			c = Double.compare(Double.parseDouble(actual), Double.parseDouble(value));
		} catch (NumberFormatException e) {
			c = actual.compareTo(value);
		}
		switch (filter.get("operator").getAsString()) {
		case "=": return c == 0;
		case "!=": return c != 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		default: throw new HttpError(400, "Unknown operator: " + filter.get("operator"));
		}
	}

	private static String toJson(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return new Gson().toJson(array);
	}
}
