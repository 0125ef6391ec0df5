/*
 * Stand-in for the Weibo API, a sign-in service that can't be had here. JDK only. It accepts only
 * the accounts a run or a test put into it (HTTP basic auth), answers the two calls the app's
 * Weibo class makes, and keeps the statuses posted.
 *
 *   java stubs/server/WeiboStub.java PORT user:password ...
 *
 * The app reaches it with -Dweibo.api=http://127.0.0.1:PORT.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiboStub {
	private final HttpServer http;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, List<String>> statuses = new HashMap<String, List<String>>();

	/** Port 0 takes a free port; getBase tells which. */
	public WeiboStub(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		WeiboStub weibo = new WeiboStub(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			weibo.addAccount(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}
		System.out.println("Weibo stand-in at " + weibo.getBase() + " (run the app with -Dweibo.api=" + weibo.getBase() + ")");
	}

	public String getBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	/** The statuses an account posted, oldest first, each "text @lat,long". */
	public synchronized List<String> statusesOf(String user) {
		return statuses.containsKey(user) ? new ArrayList<String>(statuses.get(user)) : new ArrayList<String>();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = signedIn(ex.getRequestHeaders().getFirst("Authorization"));
		String path = ex.getRequestURI().getPath();
		if (user == null) {
			respond(ex, 401, "{\"error\":\"auth failed\"}");
		} else if (path.equals("/account/verify_credentials.json")) {
			// Answers with screen_name alone, whereas Weibo's verify_credentials returns a full
			// user object for the signed-in account.
			respond(ex, 200, "{\"screen_name\":\"" + user + "\"}");
		} else if (path.equals("/statuses/update.json")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			statuses.computeIfAbsent(user, u -> new ArrayList<String>()).add(form.get("status") + " @" + form.get("lat") + "," + form.get("long"));
			// The reply is a fixed text rather than the created status that Weibo's
			// statuses/update returns, and the request method is never checked, unlike Weibo,
			// which takes this call only as a POST.
			respond(ex, 200, "{\"text\":\"posted\"}");
		} else {
			respond(ex, 404, "{\"error\":\"not found\"}");
		}
	}

	/** The user of a valid "Basic" header, else null. */
	private String signedIn(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = colon < 0 ? null : pair.substring(0, colon);
		return user != null && pair.substring(colon + 1).equals(accounts.get(user)) ? user : null;
	}

	private static void respond(HttpExchange ex, int status, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
