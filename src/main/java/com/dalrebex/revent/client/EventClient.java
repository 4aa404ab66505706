package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The base of the clients: the GoFlow server over HTTP, and for the publisher and the subscriber
 * the RabbitMQ broker whose URI the server's login answers.
 */
public class EventClient {

	/** The credentials every request and broker connection uses, shared by all clients. */
	public static String appId, user, pwd;
	/** When the broker's URI was last fetched; zero makes the next broker connection log in. */
	public static long lastLogin = 0;

	private static String brokerUri;
	private static int heartbeats = 0;
	private static TrustManager[] trustManagers = null;

	protected static final String EXCHANGE = "goflow";

	protected final String goFlowServerUrl;
	protected Connection connection;
	protected Channel channel;

	public EventClient(String goFlowServerUrl) {
		this.goFlowServerUrl = goFlowServerUrl;
	}

	/**
	 * The AMQP heartbeat, in seconds, asked for by the next broker connection.
	 */
	public static void setHeartbeats(int seconds) {
		heartbeats = seconds;
	}

	/**
	 * The trust managers of https and amqps connections.
	 */
	public static void setTrustManagers(TrustManager[] managers) {
		trustManagers = managers;
	}

	protected static boolean validId(String id) {
		return id != null && id.matches("^[a-zA-Z0-9_+:\\-]{4,30}$");
	}

	/**
	 * Logs in at the server, which answers with the broker's URI.
	 */
	public void loginUser(String user, String pwd, String appId) throws GoFlowException {
		String[] body = new String[1];
		int status = get("user/login", "?appId=" + appId, user, pwd, body);
		if (status != 200)
			throw new GoFlowException(status, "Login refused: " + body[0]);
		brokerUri = body[0].trim();
		lastLogin = System.currentTimeMillis();
	}

	public void setUserCredentials(String appId, String user, String pwd) throws GoFlowException {
		if (!validId(appId))
			throw new GoFlowException(400, "Invalid parameter (appId must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + appId);
		if (!validId(user))
			throw new GoFlowException(400, "Invalid parameter (user must contain 4-30 characters a-z A-Z 0-9 _ + : -): " + user);
		if (pwd == null || pwd.equals(""))
			throw new GoFlowException(400, "Invalid parameter (pwd): null or empty");
		if (!(appId.equals(EventClient.appId) && user.equals(EventClient.user) && pwd.equals(EventClient.pwd)))
			lastLogin = 0;
		EventClient.appId = appId;
		EventClient.user = user;
		EventClient.pwd = pwd;
	}

	/**
	 * GET on the server URL followed by path and query; the query's values are percent-encoded.
	 * 
	 * @return the answer's body
	 * @throws GoFlowException with the answer's status when it is not 200
	 */
	public String sendGetRequest(String path, String query) throws GoFlowException {
		String[] body = new String[1];
		int status = get(path, query, user, pwd, body);
		if (status != 200)
			throw new GoFlowException(status, body[0]);
		return body[0];
	}

	/**
	 * Sends a GET with the given credentials and the shared application id.
	 * 
	 * @return the answer's status; its body goes into body[0]
	 */
	protected int get(String path, String query, String user, String pwd, String[] body) throws GoFlowException {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(goFlowServerUrl + path + encode(query)).openConnection();
			if (trustManagers != null && http instanceof HttpsURLConnection)
				((HttpsURLConnection) http).setSSLSocketFactory(sslContext().getSocketFactory());
			http.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
			http.setRequestProperty("AppId", String.valueOf(appId));
			int status = http.getResponseCode();
			InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				in.close();
			}
			body[0] = out.toString("UTF-8");
			return status;
		} catch (IOException | GeneralSecurityException e) {
			throw new GoFlowException(604, "Request failed: " + path + ": " + e.getMessage());
		}
	}

	private static String encode(String query) throws IOException {
		if (query == null || query.length() < 2)
			return "";
		StringBuilder out = new StringBuilder();
		for (String pair : query.substring(1).split("&")) {
			int eq = pair.indexOf('=') + 1;
			out.append(out.length() == 0 ? '?' : '&').append(pair, 0, eq)
					.append(URLEncoder.encode(pair.substring(eq), "UTF-8"));
		}
		return out.toString();
	}

	private static SSLContext sslContext() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers, null);
		return context;
	}

	/**
	 * Opens a new broker connection with the current heartbeat, logging in first when lastLogin is
	 * zero, and declares the topic exchange.
	 */
	protected void connectBroker() throws GoFlowException {
		closeBroker();
		if (lastLogin == 0)
			loginUser(user, pwd, appId);
		try {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setUri(brokerUri);
			factory.setRequestedHeartbeat(heartbeats);
			if (trustManagers != null && brokerUri.startsWith("amqps"))
				factory.useSslProtocol(sslContext());
			connection = factory.newConnection();
			channel = connection.createChannel();
			channel.exchangeDeclare(EXCHANGE, "topic", true);
		} catch (Exception e) {
			closeBroker();
			throw new GoFlowException(604, "Cannot connect to the broker: " + e);
		}
	}

	private void closeBroker() {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
		connection = null;
		channel = null;
	}

	/**
	 * Closes the broker connection.
	 */
	public void terminate() throws GoFlowException {
		closeBroker();
	}
}
