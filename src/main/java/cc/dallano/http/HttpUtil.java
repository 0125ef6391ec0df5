/*
 * Sends blocking POST requests. The three public post methods each build a body, then open() makes
 * a connection with the SysConfig timeouts and send() writes the body. send() returns the reply
 * bytes on 200 and null otherwise, and always disconnects. convertByteToString and
 * processToNetworkResutlt then turn the bytes into a NetworkResult. The static block installs a
 * process-wide cookie store that every connection shares.
 */
package cc.dallano.http;

import cc.dallano.common.SysConfig;
import cc.dallano.sinaweibo.PostParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP POSTs for HttpThread. Each returns the body's bytes, or null when the server does
 * not answer 200; I/O failures throw. Cookies are kept for the process, so the session that login
 * or register starts travels with every later request.
 */
public class HttpUtil {
	/**
	 * A fixed delimiter, so no part's content may contain this text, or the server would split the
	 * body there.
	 */
	private static final String BOUNDARY = "----cc.dallano.boundary";

	static {
		// Runs once when the class loads. A default handler set earlier elsewhere is kept rather
		// than replaced.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	/** Sends params form-encoded in UTF-8; params may be null. Null values are left out. */
	public static byte[] post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				appendField(body, e.getKey(), e.getValue());
			}
		}
		return send(open(url), "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	/** Sends params and files as multipart/form-data. */
	public static byte[] post(String url, Map<String, String> params, FormFile[] files) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() != null) {
					// Text parts are written raw in UTF-8, not URL-encoded: boundary line,
					// disposition header, blank line, value, CRLF.
					write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + e.getValue() + "\r\n");
				}
			}
		}
		// files must not be null. An empty array sends only the text parts and the closing line.
		for (FormFile file : files) {
			write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getFormFieldName()
					+ "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n");
			body.write(file.getData());
			write(body, "\r\n");
		}
		// The final delimiter carries two trailing dashes; without it the server cannot tell where
		// the last part ends.
		write(body, "--" + BOUNDARY + "--\r\n");
		return send(open(url), "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	/** Posts form-encoded params with an Authorization header such as "Basic ...". */
	public static byte[] postSinaWeibo(String url, PostParameter[] params, String auth) throws IOException {
		StringBuilder body = new StringBuilder();
		for (PostParameter p : params) {
			appendField(body, p.getName(), p.getValue());
		}
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Authorization", auth);
		return send(conn, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	public static String convertByteToString(byte[] data) {
		try {
			// A null reply, as send gives for a non-200 status, stays null.
			return data == null ? null : new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Parses {"resultCode": int, "resultContent": ...}; the content is kept as JSON text. Returns
	 * null when the body is no such reply.
	 */
	public static NetworkResult processToNetworkResutlt(String body) {
		try {
			JSONObject reply = new JSONObject(body);
			// get().toString() keeps an object or array as JSON text and a string as it is. For
			// example, {"resultCode":0,"resultContent":{"a":1}} gives code 0 and content {"a":1}.
			return new NetworkResult(reply.getInt("resultCode"), reply.get("resultContent").toString());
		} catch (Exception e) {
			return null;
		}
	}

	private static void appendField(StringBuilder body, String name, String value) throws UnsupportedEncodingException {
		if (value == null) {
			return;
		}
		if (body.length() > 0) {
			body.append('&');
		}
		// Joins pairs with '&' only after the first pair. URLEncoder writes a space as '+', so
		// {"q":"a b"} becomes q=a+b.
		body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(SysConfig.HTTP_CONNECT_TIMEOUT);
		conn.setReadTimeout(SysConfig.HTTP_REQUEST_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	private static byte[] send(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
		try {
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// For a non-200 status the error body is not read, and the caller only sees null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			in.close();
			return data.toByteArray();
		} finally {
			// Runs on success, on a non-200 status and on exceptions alike.
			conn.disconnect();
		}
	}
}
