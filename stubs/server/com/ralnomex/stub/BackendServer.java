/*
 * STAND-IN (not part of the app): replaces the servers the app talked to, which are gone:
 *  - the app's PHP API      https://app-backend.example/api/<name>.php  (+ /uploads/<file>)
 *  - its chat socket server  node.app-backend.example:8888  (TLS)
 *  - the Parse server        http://app-backend.example/parse/  (installations and push channels)
 *  - the Facebook Graph      http://graph.facebook.com/  (the seeded Facebook user "me")
 * stubs/hosts maps those names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts).
 * Written from the app's callers (src/main/java), JDK + org.json only.
 *
 * TLS: build/aapt.sh makes a self-signed key for app-backend.example and node.app-backend.example
 * (target/stub-tls.p12, named by -Dstub.keystore) and a trust store of its certificate
 * (target/stub-trust.p12). The JVM that plays the phone trusts it through
 * -Djavax.net.ssl.trustStore (pom.xml), as a device would trust the backend's certificate.
 *
 * State is in memory, seeded at start() from the JSON file named by -Dstub.seed, default
 * stubs/server/seed.json relative to the working directory (the project dir). Images are solid
 * colour PNGs made in code. -Dstub.log=true prints one line per request (main() turns it on).
 *
 * Use: start() (once per JVM, also across class loaders: a second call does nothing), stop(), or
 * main() to run it alone (as root for ports 80 and 443). Ports: HTTP 80 (the Parse server, the
 * Graph and uploads; no API), HTTPS 443 (all of it), chat 8888 (TLS only).
 *
 * Tokens: POST /api/client-register.php with a seeded client's facebook_id gives that client's
 * token (the same one every time); the search leaves out the caller's own cars.
 */
package com.ralnomex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int CHAT_PORT = 8888;
	static final String UPLOADS_URL = "https://app-backend.example/uploads/";
	static final String GRAPH_URL = "http://graph.facebook.com/";
	/** Set while a server runs in this JVM (shared by every class loader, e.g. Robolectric's). */
	static final String RUNNING = "ralnomex.stub.server.running";

	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter PARSE_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	static class Client { int id; String fbid, name, surname, email, birthdate, gender, token; }
	static class Car { int id, client; String plate, brand, model, color; }
	static class Photo { int id, client; String path, fullPath; boolean profile; }
	static class Msg { int id, from; String dt, json; }
	static class Room { int id, a, b; String created; List<Msg> msgs = new ArrayList<>(); }
	/** One chat socket connection. */
	static class Conn { Socket socket; Client client; Set<Integer> rooms = new HashSet<>(); }

	static final Object LOCK = new Object();
	static final Map<Integer, Client> clients = new LinkedHashMap<>();
	static final Map<Integer, Car> cars = new LinkedHashMap<>();
	static final Map<Integer, Photo> photos = new LinkedHashMap<>();
	static final Map<Integer, Room> rooms = new LinkedHashMap<>();
	static final Map<String, byte[]> uploads = new HashMap<>();
	static final Map<String, JSONObject> installations = new LinkedHashMap<>();
	static final List<Conn> conns = new CopyOnWriteArrayList<>();
	static JSONObject facebook;
	static final List<JSONObject> feed = new ArrayList<>();
	static int nextId;

	static HttpServer http;
	static HttpsServer https;
	static ServerSocket chat;

	public static void main(String[] args) throws Exception {
		if (System.getProperty("stub.log") == null) System.setProperty("stub.log", "true");
		start();
		System.out.println("Stand-in backend: HTTP on " + HTTP_PORT + ", HTTPS on " + HTTPS_PORT + ", TLS chat on " + CHAT_PORT);
		Thread.currentThread().join();
	}

	/** Starts the servers once per JVM; does nothing when they already run. */
	public static void start() throws IOException {
		synchronized (System.class) {
			if (System.getProperty(RUNNING) != null) return;
			seed();
			SSLContext tls = tls();
			chat = tls.getServerSocketFactory().createServerSocket(CHAT_PORT);
			try {
				http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 50);
				https = HttpsServer.create(new InetSocketAddress(HTTPS_PORT), 50);
			} catch (IOException e) {
				chat.close();
				if (http != null) http.stop(0);
				throw e;
			}
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			for (HttpServer h : new HttpServer[] { http, https }) {
				h.createContext("/", BackendServer::handle);
				h.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
				h.start();
			}
			daemon(BackendServer::acceptChat, "stub-chat").start();
			System.setProperty(RUNNING, "true");
		}
	}

	/** Stops the servers this class started. */
	public static void stop() {
		synchronized (System.class) {
			if (http == null) return;
			http.stop(0);
			https.stop(0);
			try { chat.close(); } catch (IOException e) { }
			for (Conn c : conns) close(c);
			http = null;
			https = null;
			chat = null;
			System.clearProperty(RUNNING);
		}
	}

	/** The server side of TLS: the key that build/aapt.sh made (-Dstub.keystore). */
	static SSLContext tls() throws IOException {
		char[] pass = "changeit".toCharArray();
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-tls.p12")))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} catch (GeneralSecurityException e) {
			throw new IOException("bad stand-in key store", e);
		}
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	static void log(String s) {
		if (Boolean.getBoolean("stub.log")) System.out.println("[stub] " + s);
	}

	// ---------------------------------------------------------------- seed

	static void seed() throws IOException {
		try {
			seedFrom(System.getProperty("stub.seed", "stubs/server/seed.json"));
		} catch (JSONException e) {
			throw new IOException("bad seed file", e);
		}
	}

	static void seedFrom(String file) throws IOException, JSONException {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		synchronized (LOCK) {
			clients.clear(); cars.clear(); photos.clear(); rooms.clear(); uploads.clear();
			installations.clear(); feed.clear(); conns.clear();
			nextId = 1000;
			int photoId = 1;
			JSONArray cs = s.getJSONArray("clients");
			for (int i = 0; i < cs.length(); i++) {
				JSONObject o = cs.getJSONObject(i);
				Client c = new Client();
				c.id = o.getInt("id");
				c.fbid = o.getString("facebook_id");
				c.name = o.getString("name");
				c.surname = o.getString("surname");
				c.email = o.getString("email");
				c.birthdate = o.getString("birthdate");
				c.gender = o.getString("gender");
				clients.put(c.id, c);
				JSONArray cc = o.optJSONArray("cars");
				for (int j = 0; cc != null && j < cc.length(); j++) {
					JSONObject co = cc.getJSONObject(j);
					Car car = new Car();
					car.id = co.getInt("id");
					car.client = c.id;
					car.plate = co.getString("license_plate");
					car.brand = co.getString("brand");
					car.model = co.getString("model");
					car.color = co.getString("color");
					cars.put(car.id, car);
				}
				for (int j = 0; j < o.optInt("photos"); j++) {
					String name = "seed" + photoId + ".png";
					uploads.put(name, png(name, 96));
					addPhoto(photoId++, c.id, name, UPLOADS_URL + name, j == 0);
				}
			}
			JSONArray rs = s.getJSONArray("rooms");
			for (int i = 0; i < rs.length(); i++) {
				JSONObject o = rs.getJSONObject(i);
				Room r = new Room();
				r.id = o.getInt("id");
				r.a = o.getJSONArray("clients").getInt(0);
				r.b = o.getJSONArray("clients").getInt(1);
				r.created = o.getString("date_created");
				rooms.put(r.id, r);
				JSONArray ms = o.getJSONArray("messages");
				for (int j = 0; j < ms.length(); j++) {
					JSONObject m = ms.getJSONObject(j);
					addMessage(r, clients.get(m.getInt("from")), m.getString("message"), m.getString("dt"));
				}
			}
			facebook = s.getJSONObject("facebook");
		}
	}

	static Photo addPhoto(int id, int client, String path, String fullPath, boolean profile) {
		Photo p = new Photo();
		p.id = id;
		p.client = client;
		p.path = path;
		p.fullPath = fullPath;
		if (profile) setProfilePhoto(client, p);
		photos.put(id, p);
		return p;
	}

	static void setProfilePhoto(int client, Photo p) {
		for (Photo o : photos.values()) if (o.client == client) o.profile = false;
		p.profile = true;
	}

	// ---------------------------------------------------------------- HTTP routing

	static void handle(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			String path = ex.getRequestURI().getPath();
			log(ex.getRequestMethod() + " " + host + " " + ex.getRequestURI());
			if (host != null && host.startsWith("graph.facebook.com")) {
				graph(ex, path.replaceAll("^/+", ""));
			} else if (path.startsWith("/api/") && path.endsWith(".php") && ex instanceof HttpsExchange) {
				api(ex, path.substring(5, path.length() - 4));
			} else if (path.startsWith("/uploads/")) {
				byte[] b;
				synchronized (LOCK) { b = uploads.get(path.substring(9)); }
				if (b == null) send(ex, 404, "text/plain", "Not found".getBytes());
				else send(ex, 200, imageType(path), b);
			} else if (path.startsWith("/parse/")) {
				parse(ex, path.substring(7));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(e).getBytes()); } catch (IOException e2) { }
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	static void sendJson(HttpExchange ex, int code, Object json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String imageType(String name) {
		return name.endsWith(".png") ? "image/png" : "image/jpeg";
	}

	/** Form fields of a query string or an application/x-www-form-urlencoded body. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * Splits a multipart/form-data body: text parts go into fields, file parts into files
	 * (bytes) and fileNames.
	 */
	static void multipart(byte[] body, String contentType, Map<String, String> fields,
			Map<String, byte[]> files, Map<String, String> fileNames) {
		String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 keeps one char per byte, so the file bytes survive the string split
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String headers = part.substring(0, h);
			String content = part.substring(h + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(name, bytes);
				fileNames.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
			} else {
				fields.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ---------------------------------------------------------------- /api/<name>.php

	static class ApiError extends Exception {
		ApiError(String message) { super(message); }
	}

	static void api(HttpExchange ex, String name) throws IOException, JSONException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> f = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		Map<String, String> fileNames = new HashMap<>();
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type, f, files, fileNames);
		} else {
			f.putAll(form(ex.getRequestURI().getRawQuery()));
			f.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		log("  fields " + f.keySet() + (files.isEmpty() ? "" : " files " + fileNames));
		JSONObject answer;
		try {
			synchronized (LOCK) {
				answer = obj("status", "ok", "data", apiCall(name, f, files, fileNames));
			}
		} catch (ApiError e) {
			answer = obj("status", "error", "data", e.getMessage());
		}
		sendJson(ex, 200, answer);
	}

	static Object apiCall(String name, Map<String, String> f, Map<String, byte[]> files,
			Map<String, String> fileNames) throws ApiError {
		if (name.equals("client-register")) return register(f);
		Client me = null;
		for (Client c : clients.values()) {
			if (c.token != null && c.token.equals(f.get("token"))) me = c;
		}
		if (me == null) throw new ApiError("Invalid token");
		switch (name) {
		case "search": return search(me, f);
		case "client-profile-get": return profile(me);
		case "profile-client-get": return profile(clientById(f.get("id")));
		case "client-upload": return upload(me, f, files.get("image"), fileNames.get("image"));
		case "client-add-car": return addCar(me, f);
		case "client-delete-car": {
			Car car = cars.get(intOf(f.get("id")));
			if (car == null || car.client != me.id) throw new ApiError("No such car");
			cars.remove(car.id);
			return "1";
		}
		case "client-profile-change": {
			Photo p = ownPhoto(me, f.get("id"));
			setProfilePhoto(me.id, p);
			return "1";
		}
		case "client-delete-photo": {
			Photo p = ownPhoto(me, f.get("id"));
			photos.remove(p.id);
			uploads.remove(p.path);
			return "1";
		}
		case "client-history-get": return history(me, f);
		case "client-room-get": {
			Client other = clientById(f.get("id"));
			Room r = roomOf(me.id, other.id);
			return new JSONArray().put(obj("room_id", String.valueOf(r.id), "date_created", r.created));
		}
		case "client-all-rooms-get": return allRooms(me);
		default: throw new ApiError("Unknown call " + name);
		}
	}

	static int intOf(String s) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
	}

	/** A JSON object of key, value, key, value... */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JSONObject o, String k, Object v) {
		try { o.put(k, v); } catch (JSONException e) { throw new RuntimeException(e); }
	}

	static Client clientById(String id) throws ApiError {
		Client c = clients.get(intOf(id));
		if (c == null) throw new ApiError("No such client");
		return c;
	}

	static Photo ownPhoto(Client me, String id) throws ApiError {
		Photo p = photos.get(intOf(id));
		if (p == null || p.client != me.id) throw new ApiError("No such photo");
		return p;
	}

	static Room ownRoom(Client me, String id) throws ApiError {
		Room r = rooms.get(intOf(id));
		if (r == null || (r.a != me.id && r.b != me.id)) throw new ApiError("No such room");
		return r;
	}

	static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(DT);
	}

	static List<Car> carsOf(int client) {
		List<Car> l = new ArrayList<>();
		for (Car c : cars.values()) if (c.client == client) l.add(c);
		return l;
	}

	static JSONArray photosJson(int client) {
		JSONArray a = new JSONArray();
		for (Photo p : photos.values()) {
			if (p.client != client) continue;
			a.put(obj("id", String.valueOf(p.id),
					"path", p.path,
					"full_path", p.fullPath,
					"isprofile", p.profile ? "1" : "0"));
		}
		return a;
	}

	static String profilePhoto(int client) {
		for (Photo p : photos.values()) if (p.client == client && p.profile) return p.fullPath;
		return "";
	}

	static JSONObject carJson(Car c) {
		return obj("id", String.valueOf(c.id),
				"license_plate", c.plate,
				"brand", c.brand,
				"model", c.model,
				"color", c.color);
	}

	/** client-register: the client of facebook_id, made on first call; its one token. */
	static Object register(Map<String, String> f) throws ApiError {
		String fbid = f.get("facebook_id");
		if (fbid == null || fbid.isEmpty()) throw new ApiError("facebook_id is required");
		Client me = null;
		for (Client c : clients.values()) if (c.fbid.equals(fbid)) me = c;
		if (me == null) {
			me = new Client();
			me.id = nextId++;
			me.fbid = fbid;
			me.name = f.getOrDefault("first_name", "");
			me.surname = f.getOrDefault("last_name", "");
			me.email = f.getOrDefault("email", "");
			me.gender = f.getOrDefault("gender", "");
			String[] mdy = f.getOrDefault("birthday", "").split("/"); // MM/dd/yyyy from Facebook
			me.birthdate = mdy.length == 3 ? mdy[2] + "-" + mdy[0] + "-" + mdy[1] : "0000-00-00";
			clients.put(me.id, me);
		}
		if (me.token == null) me.token = UUID.randomUUID().toString();
		List<Car> mine = carsOf(me.id);
		Car car = mine.isEmpty() ? null : mine.get(mine.size() - 1);
		return obj("token", me.token,
				"client_id", String.valueOf(me.id),
				"car_id", car == null ? "" : String.valueOf(car.id),
				"plate", car == null ? "" : car.plate);
	}

	/**
	 * search: other clients' cars whose plate contains license_plate and whose brand, model and
	 * colour equal the given ones (each filter only when sent and not empty: the plate search
	 * sends them empty). No match answers "" (not an array).
	 */
	static Object search(Client me, Map<String, String> f) {
		String plate = f.get("license_plate");
		JSONArray out = new JSONArray();
		for (Car car : cars.values()) {
			if (car.client == me.id) continue;
			if (plate != null && !car.plate.toUpperCase(Locale.US).contains(plate.toUpperCase(Locale.US))) continue;
			if (!f.getOrDefault("brand", "").isEmpty() && !f.get("brand").equalsIgnoreCase(car.brand)) continue;
			if (!f.getOrDefault("model", "").isEmpty() && !f.get("model").equalsIgnoreCase(car.model)) continue;
			if (!f.getOrDefault("color", "").isEmpty() && !f.get("color").equalsIgnoreCase(car.color)) continue;
			Client c = clients.get(car.client);
			out.put(obj("id", String.valueOf(c.id),
					"fbid", c.fbid,
					"email", c.email,
					"name", c.name,
					"surname", c.surname,
					"birthdate", c.birthdate + " 00:00:00",
					"carid", String.valueOf(car.id),
					"license_plate", car.plate,
					"brand", car.brand,
					"model", car.model,
					"color", car.color,
					"photos", photosJson(c.id)));
		}
		return out.length() == 0 ? "" : out;
	}

	/** client-profile-get (the caller) and profile-client-get (form id): client, cars, photos. */
	static JSONObject profile(Client c) {
		JSONObject o = obj("id", String.valueOf(c.id),
				"fbid", c.fbid,
				"name", c.name,
				"surname", c.surname,
				"email", c.email,
				"birthdate", c.birthdate,
				"gender", c.gender);
		JSONArray rows = new JSONArray();
		for (Car car : carsOf(c.id)) rows.put(carJson(car));
		put(o, "rows_cars", rows);
		put(o, "photos", photosJson(c.id));
		return o;
	}

	/**
	 * client-upload: a multipart "image" file, or a form "path" URL. A Graph image URL is read
	 * from the Graph stand-in's own images; any other URL is kept as the photo's link.
	 */
	static Object upload(Client me, Map<String, String> f, byte[] image, String fileName) throws ApiError {
		int id = nextId++;
		String path, fullPath;
		if (image != null) {
			String ext = fileName != null && fileName.toLowerCase(Locale.US).endsWith(".png") ? ".png" : ".jpg";
			path = "u" + id + ext;
			uploads.put(path, image);
			fullPath = UPLOADS_URL + path;
		} else {
			String link = f.get("path");
			if (link == null || link.isEmpty()) throw new ApiError("No image");
			URI u = URI.create(link);
			byte[] b = "graph.facebook.com".equals(u.getHost()) ? graphImage(u.getPath().replaceAll("^/+", "")) : null;
			if (b != null) {
				path = "u" + id + ".png";
				uploads.put(path, b);
				fullPath = UPLOADS_URL + path;
			} else {
				path = link;
				fullPath = link;
			}
		}
		Photo p = addPhoto(id, me.id, path, fullPath, "1".equals(f.get("isprofile")));
		return obj("id", String.valueOf(p.id),
				"file", p.fullPath,
				"path", p.path);
	}

	/** client-add-car: updates the caller's car "id" when sent, else adds a car. */
	static Object addCar(Client me, Map<String, String> f) throws ApiError {
		String plate = f.getOrDefault("license_plate", "").trim().toUpperCase(Locale.US);
		if (plate.isEmpty()) throw new ApiError("License plate is required");
		Car car = cars.get(intOf(f.getOrDefault("id", "")));
		if (car == null || car.client != me.id) {
			car = new Car();
			car.id = nextId++;
			car.client = me.id;
			cars.put(car.id, car);
		}
		car.plate = plate;
		car.brand = f.getOrDefault("brand", "");
		car.model = f.getOrDefault("model", "");
		car.color = f.getOrDefault("color", "");
		return obj("carID", String.valueOf(car.id),
				"data", carJson(car));
	}

	/** client-history-get: newest first, skip offset, take limit; the page is given oldest first. */
	static Object history(Client me, Map<String, String> f) throws ApiError {
		Room r = ownRoom(me, f.get("room_id"));
		int offset = Math.max(0, intOf(f.getOrDefault("offset", "0")));
		int limit = intOf(f.getOrDefault("limit", "100"));
		List<Msg> newest = new ArrayList<>(r.msgs);
		Collections.reverse(newest);
		List<Msg> page = new ArrayList<>(newest.subList(Math.min(offset, newest.size()),
				Math.min(newest.size(), offset + Math.max(0, limit))));
		Collections.reverse(page);
		JSONArray result = new JSONArray();
		for (Msg m : page) result.put(msgJson(m));
		return obj("result", result);
	}

	static JSONObject msgJson(Msg m) {
		return obj("id", String.valueOf(m.id),
				"fk_clients_id", String.valueOf(m.from),
				"date_created", m.dt,
				"msg", m.json);
	}

	/** client-all-rooms-get: the caller's rooms, latest activity first, with the other client. */
	static Object allRooms(Client me) {
		List<Room> mine = new ArrayList<>();
		for (Room r : rooms.values()) if (r.a == me.id || r.b == me.id) mine.add(r);
		mine.sort((x, y) -> lastActivity(y).compareTo(lastActivity(x)));
		JSONArray a = new JSONArray();
		for (Room r : mine) {
			Client other = clients.get(r.a == me.id ? r.b : r.a);
			JSONArray plates = new JSONArray();
			for (Car c : carsOf(other.id)) plates.put(c.plate);
			if (plates.length() == 0) plates.put("");
			a.put(obj("room_id", String.valueOf(r.id),
					"fk_clients_id", String.valueOf(other.id),
					"date_created", r.created,
					"msg", r.msgs.isEmpty() ? "" : r.msgs.get(r.msgs.size() - 1).json,
					"car", plates.toString(),
					"photo", profilePhoto(other.id),
					"name", other.name,
					"surname", other.surname));
		}
		return a;
	}

	static String lastActivity(Room r) {
		return r.msgs.isEmpty() ? r.created : r.msgs.get(r.msgs.size() - 1).dt;
	}

	/** The room of two clients, made when they have none. */
	static Room roomOf(int a, int b) {
		for (Room r : rooms.values()) {
			if ((r.a == a && r.b == b) || (r.a == b && r.b == a)) return r;
		}
		Room r = new Room();
		r.id = nextId++;
		r.a = a;
		r.b = b;
		r.created = now();
		rooms.put(r.id, r);
		return r;
	}

	// ---------------------------------------------------------------- chat socket (port 8888, TLS)

	/**
	 * Stores a chat message in the form the socket sends it:
	 * {"dt":..,"n":sender name,"u":sender id,"m":{"type":"msg","data":{"ch":room id,"message":..}}}
	 */
	static Msg addMessage(Room r, Client from, String text, String dt) {
		JSONObject o = obj("dt", dt,
				"n", from.name + " " + from.surname,
				"u", String.valueOf(from.id),
				"m", obj("type", "msg", "data", obj("ch", String.valueOf(r.id), "message", text)));
		Msg msg = new Msg();
		msg.id = nextId++;
		msg.from = from.id;
		msg.dt = dt;
		msg.json = o.toString();
		r.msgs.add(msg);
		return msg;
	}

	/** Sends a message to every connection in its room, in one write each. */
	static void deliver(Room r, Msg m) {
		byte[] b = m.json.getBytes(StandardCharsets.UTF_8);
		for (Conn c : conns) {
			if (!c.rooms.contains(r.id)) continue;
			try {
				OutputStream out = c.socket.getOutputStream();
				out.write(b);
				out.flush();
			} catch (IOException e) {
				close(c);
			}
		}
	}

	static void close(Conn c) {
		conns.remove(c);
		try { c.socket.close(); } catch (IOException e) { }
	}

	static void acceptChat() {
		ServerSocket ss = chat;
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				Conn c = new Conn();
				c.socket = s;
				conns.add(c);
				daemon(() -> readChat(c), "stub-chat-conn").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Reads JSON objects that follow each other with no separator (brace counting). */
	static void readChat(Conn c) {
		try (Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			int depth = 0;
			boolean inString = false, escaped = false;
			int ch;
			while ((ch = in.read()) != -1) {
				if (depth == 0 && ch != '{') continue;
				sb.append((char) ch);
				if (inString) {
					if (escaped) escaped = false;
					else if (ch == '\\') escaped = true;
					else if (ch == '"') inString = false;
				} else if (ch == '"') {
					inString = true;
				} else if (ch == '{') {
					depth++;
				} else if (ch == '}' && --depth == 0) {
					chatCommand(c, sb.toString());
					sb.setLength(0);
				}
			}
		} catch (IOException e) {
			// connection gone
		}
		close(c);
	}

	static void chatCommand(Conn c, String text) {
		log("chat " + (c.client == null ? "?" : c.client.id) + " " + text.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"...\""));
		try {
			JSONObject o = new JSONObject(text);
			JSONObject data = o.optJSONObject("data");
			String type = o.optString("type");
			synchronized (LOCK) {
				if (type.equals("login")) {
					c.client = null;
					for (Client cl : clients.values()) {
						if (cl.token != null && cl.token.equals(data.optString("token"))) c.client = cl;
					}
					if (c.client == null) return;
					for (Room r : rooms.values()) {
						if (r.a == c.client.id || r.b == c.client.id) c.rooms.add(r.id);
					}
				} else if (type.equals("join") && c.client != null) {
					Room r = rooms.get(intOf(data.optString("ch")));
					if (r != null && (r.a == c.client.id || r.b == c.client.id)) c.rooms.add(r.id);
				} else if (type.equals("msg") && c.client != null) {
					Room r = rooms.get(intOf(data.optString("ch")));
					if (r == null || (r.a != c.client.id && r.b != c.client.id)) return;
					deliver(r, addMessage(r, c.client, data.optString("message"), now()));
				}
			}
		} catch (JSONException e) {
			log("chat: not JSON: " + e);
		}
	}

	// ---------------------------------------------------------------- Facebook Graph

	static void graph(HttpExchange ex, String path) throws IOException, JSONException {
		if (path.endsWith(".png")) {
			byte[] b = graphImage(path);
			if (b == null) sendJson(ex, 404, graphError("Unknown path", "GraphMethodException", 100));
			else send(ex, 200, "image/png", b);
			return;
		}
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		boolean post = ex.getRequestMethod().equals("POST");
		if (post) q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// Any access_token that is not empty passes, whatever its value. The Graph API rejects a
		// token that is expired, revoked or malformed, which this check never does.
		if (q.getOrDefault("access_token", "").isEmpty()) {
			sendJson(ex, 400, graphError("An active access token must be used", "OAuthException", 2500));
			return;
		}
		Object answer;
		synchronized (LOCK) {
			answer = graphCall(path, q, post);
		}
		if (answer instanceof String) {
			ex.getResponseHeaders().set("Location", (String) answer);
			send(ex, 302, "text/plain", new byte[0]);
		} else if (answer == null) {
			sendJson(ex, 404, graphError("Unknown path", "GraphMethodException", 100));
		} else {
			sendJson(ex, 200, answer);
		}
	}

	/** A JSON answer, a String to redirect to, or null for an unknown path. */
	static Object graphCall(String path, Map<String, String> q, boolean post) {
		// Every Graph answer is given as the seeded user "me", whatever token was sent. The Graph
		// API resolves me to the user that the token belongs to.
		JSONObject me = facebook.optJSONObject("me");
		String meId = me.optString("id");
		String[] p = path.replaceAll("/+$", "").split("/");
		String id = p[0].equals("me") ? meId : p[0];
		String edge = p.length > 1 ? p[1] : "";
		if (p.length > 2) return null;
		if (post) {
			// Of all POST edges, only me/feed is taken; every other POST path answers 404,
			// although the Graph API accepts posts on many other edges. The new story is kept only
			// in the in-memory feed list.
			if (!id.equals(meId) || !edge.equals("feed")) return null;
			JSONObject story = new JSONObject();
			put(story, "id", meId + "_" + nextId++);
			for (String k : new String[] {"message", "name", "link", "picture", "description"}) {
				if (q.containsKey(k)) put(story, k, q.get(k));
			}
			feed.add(story);
			return obj("id", story.optString("id"));
		}
		if (edge.equals("picture")) {
			String url = GRAPH_URL + id + "/picture.png";
			if (!"false".equals(q.get("redirect")) && !"0".equals(q.get("redirect"))) return url;
			int w = intOf(q.getOrDefault("width", "50"));
			return obj("data", obj("url", url,
					"width", w,
					"height", q.containsKey("height") ? intOf(q.get("height")) : w,
					"is_silhouette", false));
		}
		if (id.equals(meId)) {
			switch (edge) {
			// The whole seeded me object comes back, and any fields parameter is ignored. The
			// Graph API returns only the fields asked for, and by default just id and name.
			case "": return me;
			case "friends": return dataOf(facebook.optJSONArray("friends"));
			case "albums": {
				JSONArray a = new JSONArray();
				JSONArray albums = facebook.optJSONArray("albums");
				for (int i = 0; i < albums.length(); i++) {
					JSONObject al = albums.optJSONObject(i);
					JSONArray ph = al.optJSONArray("photos");
					a.put(obj("id", al.optString("id"),
							"name", al.optString("name"),
							"cover_photo", ph.optString(0),
							"count", ph.length()));
				}
				return dataOf(a);
			}
			default: return null;
			}
		}
		JSONArray albums = facebook.optJSONArray("albums");
		for (int i = 0; i < albums.length(); i++) {
			JSONObject al = albums.optJSONObject(i);
			JSONArray ph = al.optJSONArray("photos");
			if (al.optString("id").equals(id) && edge.equals("photos")) {
				JSONArray a = new JSONArray();
				for (int j = 0; j < ph.length(); j++) a.put(graphPhoto(ph.optString(j)));
				return dataOf(a);
			}
			for (int j = 0; j < ph.length(); j++) {
				if (ph.optString(j).equals(id) && edge.isEmpty()) return graphPhoto(id);
			}
		}
		return null;
	}

	static JSONObject graphPhoto(String id) {
		return obj("id", id,
				"source", GRAPH_URL + "photos/" + id + ".png",
				"picture", GRAPH_URL + "photos/" + id + ".png");
	}

	static JSONObject dataOf(JSONArray a) {
		// Each list comes whole in one page with no paging object. The Graph API splits long lists
		// into pages and adds paging cursors.
		return obj("data", a);
	}

	static JSONObject graphError(String message, String type, int code) {
		return obj("error", obj("message", message, "type", type, "code", code));
	}

	/** Graph images: photos/<photo id>.png and <user id>/picture.png; null for anything else. */
	static byte[] graphImage(String path) {
		// Any photo id or user id fits these patterns and gets a solid colour square, always 128
		// pixels whatever width was asked for. The Graph serves the stored picture of that photo
		// or user, scaled to the requested size.
		if (path.matches("photos/[^/]+\\.png") || path.matches("[^/]+/picture\\.png")) return png(path, 128);
		return null;
	}

	/** A solid colour PNG, the colour taken from the name. */
	static byte[] png(String name, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.9f);
		for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- Parse (/parse/...)

	/**
	 * Installations as the Parse SDK saves them: POST classes/_Installation creates one (or
	 * updates the one with the same installationId), PUT classes/_Installation/<objectId>
	 * applies field operations (AddUnique, Remove), GET returns it (or
	 * {"results":[...]} for the class). Any other path answers {}.
	 */
	static void parse(HttpExchange ex, String path) throws IOException, JSONException {
		// No X-Parse-Application-Id or other key header is checked here. Parse Server refuses a
		// request that lacks a valid application id.
		String method = ex.getRequestMethod();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		log("  parse body " + body);
		String[] p = path.replaceAll("/+$", "").split("/");
		boolean installs = path.startsWith("classes/_Installation") || path.startsWith("installations");
		String objectId = installs && p.length == (p[0].equals("classes") ? 3 : 2) ? p[p.length - 1] : null;
		JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		String now = ZonedDateTime.now(ZoneOffset.UTC).format(PARSE_DT);
		synchronized (LOCK) {
			// Paths outside the installations answer an empty object and store nothing. Parse
			// Server would save, fetch or query objects of that class.
			if (!installs) {
				sendJson(ex, 200, new JSONObject());
			} else if (objectId == null && method.equals("POST")) {
				JSONObject inst = null;
				for (JSONObject o : installations.values()) {
					if (o.optString("installationId").equals(in.optString("installationId", "-"))) inst = o;
				}
				boolean created = inst == null;
				if (created) {
					inst = obj("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10),
							"createdAt", now);
					installations.put(inst.optString("objectId"), inst);
				}
				applyOps(inst, in);
				put(inst, "updatedAt", now);
				JSONObject out = obj("objectId", inst.optString("objectId"),
						"createdAt", inst.optString("createdAt"));
				if (!created) put(out, "updatedAt", now);
				sendJson(ex, created ? 201 : 200, out);
			} else if (objectId == null) {
				// The whole installation list comes back, and any where, limit or order parameters
				// are ignored. Parse Server applies those parameters, and it refuses a client find
				// on _Installation unless the master key is used.
				sendJson(ex, 200, obj("results", new JSONArray(installations.values())));
			} else if (!installations.containsKey(objectId)) {
				sendJson(ex, 404, obj("code", 101, "error", "object not found for " + method.toLowerCase(Locale.US)));
			} else if (method.equals("PUT")) {
				JSONObject inst = installations.get(objectId);
				applyOps(inst, in);
				put(inst, "updatedAt", now);
				sendJson(ex, 200, obj("updatedAt", now));
			} else {
				sendJson(ex, 200, installations.get(objectId));
			}
		}
	}

	static void applyOps(JSONObject target, JSONObject changes) {
		for (Iterator<String> it = changes.keys(); it.hasNext();) {
			String k = it.next();
			JSONObject op = changes.optJSONObject(k);
			String name = op == null ? "" : op.optString("__op");
			JSONArray objects = op == null ? null : op.optJSONArray("objects");
			JSONArray cur = target.optJSONArray(k);
			if (cur == null) cur = new JSONArray();
			switch (name) {
			case "AddUnique":
				for (int i = 0; objects != null && i < objects.length(); i++) {
					if (!contains(cur, objects.opt(i))) cur.put(objects.opt(i));
				}
				put(target, k, cur);
				break;
			case "Remove": {
				JSONArray kept = new JSONArray();
				for (int i = 0; i < cur.length(); i++) {
					if (!contains(objects, cur.opt(i))) kept.put(cur.opt(i));
				}
				put(target, k, kept);
				break;
			}
			// Field operations other than AddUnique and Remove, such as Add, Increment or Delete,
			// are not carried out: the {"__op":...} object itself is stored as the field's value.
			// Parse Server would apply the operation instead.
			default:
				if (!k.equals("objectId") && !k.equals("createdAt")) put(target, k, changes.opt(k));
			}
		}
	}

	static boolean contains(JSONArray a, Object o) {
		for (int i = 0; a != null && i < a.length(); i++) {
			// Items match by their string form, so the number 1 and the string "1" count as equal
			// for AddUnique and Remove here. Parse compares the values themselves and keeps those
			// two apart.
			if (String.valueOf(a.opt(i)).equals(String.valueOf(o))) return true;
		}
		return false;
	}
}
