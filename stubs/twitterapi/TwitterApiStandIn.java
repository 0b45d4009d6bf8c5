/*
 * Stand-in for Twitter's API server, which can't be reached from here: the OAuth endpoints and
 * the two REST calls that PiGameOnlineTwitter makes through twitter4j, served on this machine.
 * start() points twitter4j's settings at it. It keeps the tokens it issued and the last status
 * of each user, and signs nobody in on its own: the browser's part is a GET of the
 * authentication URL, which redirects to the app's callback with a verifier.
 */
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves OAuth sign-in and the two REST calls on the loopback interface with fixed or random
 * answers. Every user is the same account, id 1 named player, and every token is a random UUID
 * rather than a credential Twitter issued.
 */
public final class TwitterApiStandIn {
	private static HttpServer server;
	private static long lastStatusId = 0;
	// request token -> callback, request token -> verifier, access token -> secret, and the last
	// status text posted with each access token
	private static final Map<String, String> callbacks = new HashMap<String, String>();
	private static final Map<String, String> verifiers = new HashMap<String, String>();
	private static final Map<String, String> accessTokens = new HashMap<String, String>();
	private static final Map<String, String> lastStatus = new HashMap<String, String>();

	/** Starts the server once, on a free port of this machine; returns its base URL. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", TwitterApiStandIn::handle);
			server.start();
		}
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		return base;
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String token = OAuthParameter(header, "oauth_token");
		Map<String, String> query = Form(exchange.getRequestURI().getRawQuery());
		Map<String, String> body = Form(new String(ReadAll(exchange.getRequestBody()), "UTF-8"));

		// Any consumer key is accepted and no OAuth signature is checked. Twitter, by contrast,
		// rejects a request whose signature does not verify against the consumer and token
		// secrets.
		if (path.equals("/oauth/request_token") && OAuthParameter(header, "oauth_consumer_key") != null) {
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, OAuthParameter(header, body, "oauth_callback"));
			Send(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if ((path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) && callbacks.containsKey(query.get("oauth_token"))) {
			String requestToken = query.get("oauth_token");
			String verifier = UUID.randomUUID().toString();
			verifiers.put(requestToken, verifier);
			exchange.getResponseHeaders().set("Location", callbacks.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
			Send(exchange, 302, "");
		} else if (path.equals("/oauth/access_token") && token != null && verifiers.containsKey(token)
				&& verifiers.get(token).equals(OAuthParameter(header, body, "oauth_verifier"))) {
			verifiers.remove(token);
			callbacks.remove(token);
			String accessToken = "1-" + UUID.randomUUID();
			accessTokens.put(accessToken, UUID.randomUUID().toString());
			Send(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessTokens.get(accessToken) + "&user_id=1&screen_name=player");
		} else if (path.startsWith("/1.1/") && !accessTokens.containsKey(token)) {
			Send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			Send(exchange, 200, User());
		} else if (path.equals("/1.1/statuses/update.json") && body.get("status") != null) {
			String status = body.get("status");
			if (status.equals(lastStatus.get(token))) {
				Send(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
				return;
			}
			lastStatus.put(token, status);
			// Status ids count up from 1 within this process, unlike the large generated ids that
			// Twitter returns.
			long id = ++lastStatusId;
			Send(exchange, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\",\"created_at\":\"" + new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()) + "\",\"user\":" + User() + "}");
		} else {
			Send(exchange, 400, "{\"errors\":[{\"code\":215,\"message\":\"Bad Authentication data.\"}]}");
		}
	}

	private static String User() {
		return "{\"id\":1,\"id_str\":\"1\",\"name\":\"Player\",\"screen_name\":\"player\"}";
	}

	private static String OAuthParameter(String header, String name) throws IOException {
		if (header == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(header);
		return matcher.find() ? URLDecoder.decode(matcher.group(1), "UTF-8") : null;
	}

	/** An OAuth parameter comes in the Authorization header or in the form body. */
	private static String OAuthParameter(String header, Map<String, String> body, String name) throws IOException {
		String value = OAuthParameter(header, name);
		return value != null ? value : body.get(name);
	}

	private static Map<String, String> Form(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				values.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void Send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
