// Stand-in for the Facebook Android SDK class com.facebook.Request (the sign-in service is not
// rebuilt here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One Graph call: http://graph.facebook.com/<path> with the parameters and the session's
 * access_token as the query string (GET) or a form body (POST). executeAsync sends it on a
 * background thread; the callback runs on the main thread.
 */
public class Request {

	/**
	 * Plain http is used here, whereas the Facebook SDK sends Graph requests over https.
	 */
	static final String GRAPH_URL = "http://graph.facebook.com/";

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	/**
	 * Unlike the SDK's executeAsync, which returns a RequestAsyncTask, this starts a bare thread
	 * and returns nothing, so callers get no handle to wait on or cancel.
	 */
	public void executeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(execute());
			}
		}).start();
	}

	/**
	 * Sends the request on the calling thread; the Response is not delivered.
	 */
	Response execute() {
		HttpURLConnection connection = null;
		try {
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			String query = buildQuery();
			String url = GRAPH_URL + path;
			if (httpMethod == HttpMethod.GET) {
				url += (path.contains("?") ? "&" : "?") + query;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(httpMethod.name());
			if (httpMethod == HttpMethod.POST) {
				byte[] body = query.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				String errorBody = read(connection.getErrorStream());
				return new Response(errorBody, new FacebookRequestError(status, errorMessage(errorBody)));
			}
			return new Response(read(connection.getInputStream()), null);
		} catch (IOException e) {
			return new Response(null, new FacebookRequestError(-1, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	void deliver(final Response response) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private String buildQuery() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append('&');
		}
		String token = session != null ? session.getAccessToken() : null;
		if (token != null) {
			query.append("access_token=").append(URLEncoder.encode(token, "UTF-8"));
		} else if (query.length() > 0) {
			query.setLength(query.length() - 1);
		}
		return query.toString();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/**
	 * The Graph error body's error.message, else the body itself.
	 */
	private static String errorMessage(String body) {
		try {
			return new JSONObject(body).getJSONObject("error").getString("message");
		} catch (JSONException e) {
			return body;
		}
	}
}
