/*
 * Stand-in for the portal server's client SDK (quararix.sdk), which cannot be had here. It speaks
 * plain HTTP to the server address: POST /login and /logout (form fields), POST /invoke (JSON
 * {"module","method","args"} answered by {"succeed","result"}) and GET for downloads.
 */
package quararix.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ClientConnector {
	private final String url;

	public ClientConnector(String url) {
		this.url = url;
	}

	public boolean open(String username, String password) throws IOException {
		String form = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8");
		return post("/login", "application/x-www-form-urlencoded", form).getResponseCode() == 200;
	}

	public void close() throws IOException {
		post("/logout", "application/x-www-form-urlencoded", "").getResponseCode();
	}

	public void download(String path, String query, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + path + "?" + query).openConnection();
		if (conn.getResponseCode() == 404) {
			return;
		}
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(out);
		}
	}

	public InvokeResult remoteInvoke(String module, String method, Object[] args) {
		JSONObject request = new JSONObject();
		request.put("module", module);
		request.put("method", method);
		request.put("args", JSONArray.fromArray(args));
		try {
			HttpURLConnection conn = post("/invoke", "application/json", request.toString());
			try (InputStream in = conn.getInputStream()) {
				JSONObject answer = JSONObject.fromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return new InvokeResult(answer.getBoolean("succeed"), answer.opt("result"));
			}
		} catch (IOException e) {
			return new InvokeResult(false, e);
		}
	}

	private HttpURLConnection post(String path, String type, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type + "; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}
}
