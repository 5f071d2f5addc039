package com.ralnomex;

import static org.junit.Assert.fail;

import android.content.Context;

import com.ralnomex.stub.BackendServer;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in server, a bounded wait that runs the main looper while
 * Volley, Picasso and the chat socket answer, and a signed-in user as LoginActivity leaves it.
 */
public final class HostSupport {

	private HostSupport() {
	}

	/** Starts the stand-in server (once per JVM) and gives the test the app's queue afresh. */
	public static void startServer() throws Exception {
		BackendServer.start();
		freshRequestQueue();
	}

	/**
	 * Robolectric drops the main looper's messages between tests. A Volley response dropped so
	 * never finishes its request, and Volley then holds back every later request to that URL in
	 * the app's one queue (the Manager singleton); so each test starts with a new Manager.
	 */
	private static void freshRequestQueue() throws Exception {
		Field instance = Manager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		Manager old = (Manager) instance.get(null);
		if (old != null) {
			old.getRequestQueue().stop();
		}
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, for twenty seconds at most. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("Timed out waiting for " + what);
	}

	/** Posts form fields (name, value, ...) to an API call, as the app does, and returns the answer. */
	public static JSONObject api(String name, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + name + ".php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return new JSONObject(read(c.getInputStream()));
	}

	public static String get(String url) throws Exception {
		return read(new URL(url).openConnection().getInputStream());
	}

	/**
	 * Registers a seeded client by its Facebook id and saves the session as LoginActivity does.
	 * Returns the answer's data (token, client_id, car_id, plate).
	 */
	public static JSONObject signIn(String facebookId) throws Exception {
		JSONObject data = api("client-register", "facebook_id", facebookId).getJSONObject("data");
		Context context = RuntimeEnvironment.getApplication();
		SessionManagement sm = new SessionManagement(context);
		sm.createLoginSession("", data.getString("token"), "", "", "1990-01-01",
				data.getString("client_id"), data.getString("car_id"), data.getString("plate"));
		sm.setUserId(data.getString("client_id"));
		return data;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
