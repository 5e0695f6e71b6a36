// Stand-in for the app-builder backend (a server that can't be had): a plain HTTP server on 127.0.0.1 that answers
// the API methods the app calls and MercadoLibre's items API, computing every answer from the files under backend.data
// and the request.
package backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

	private static final String DEFAULT_API = "http://127.0.0.1:8765/api/v3/";
	private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private static final DateTimeFormatter TWEET_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
	private static boolean started;

	private final String server; // http://127.0.0.1:<port>/
	private final String api;    // server + API path

	private BackendServer(String server, String api) {
		this.server = server;
		this.api = api;
	}

	/** Starts the server once; returns at once when it runs already (also when another class loader bound the port). */
	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		URI uri = URI.create(System.getProperty("mobappcreator.api", DEFAULT_API));
		int port = uri.getPort() == -1 ? 80 : uri.getPort();
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		String server = "http://127.0.0.1:" + port + "/";
		final BackendServer b = new BackendServer(server, server + path.substring(1));
		try {
			final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext(path, ex -> b.handle(ex, "api"));
			http.createContext("/render/", ex -> b.handle(ex, "render"));
			http.createContext("/page/", ex -> b.handle(ex, "page"));
			http.createContext("/mercadolibre/items/", ex -> b.handle(ex, "ml"));
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
			// Started from a daemon thread, so the dispatcher thread is a daemon too and never keeps the JVM alive.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			// The port is served already (another class loader of this JVM started it).
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("backend stand-in: " + e, e);
		}
		started = true;
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("Backend stand-in on " + System.getProperty("mobappcreator.api", DEFAULT_API)
				+ " data=" + dataDir().getAbsolutePath());
		Thread.currentThread().join();
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex, String kind) throws IOException {
		try {
			if (kind.equals("render")) {
				sendFile(ex, new File(dataDir(), "images"), ex.getRequestURI().getPath());
			} else if (kind.equals("page")) {
				File f = new File(new File(dataDir(), "pages"), basename(ex.getRequestURI().getPath()));
				if (!f.isFile()) {
					send(ex, 404, "text/plain; charset=utf-8", "No encontrado");
				} else {
					send(ex, 200, "text/html; charset=utf-8", read(f));
				}
			} else if (kind.equals("ml")) {
				mlItem(ex, basename(ex.getRequestURI().getPath()));
			} else {
				api(ex, query(ex.getRequestURI().getRawQuery()));
			}
		} catch (Exception e) {
			send(ex, 500, "application/json; charset=utf-8", error(e.toString()).toString());
		}
	}

	private void api(HttpExchange ex, Map<String, String> q) throws IOException {
		String m = q.getOrDefault("m", "");
		String json = "application/json; charset=utf-8";
		String xml = "text/xml; charset=utf-8";
		switch (m) {
		case "getConfig": send(ex, 200, json, getConfig(q).toString()); break;
		case "eventRegister": send(ex, 200, json, eventRegister(ex).toString()); break;
		case "getFeed": send(ex, 200, xml, getFeed(q)); break;
		case "getCategories": send(ex, 200, xml, getCategories(q)); break;
		case "getMLCategories": send(ex, 200, xml, getMLCategories(q)); break;
		case "getMLItems": send(ex, 200, json, getMLItems(q).toString()); break;
		case "getMLDescription": getMLDescription(ex, q); break;
		case "getTweets": send(ex, 200, json, getTweets(q).toString()); break;
		case "getTemplates": send(ex, 200, json, getTemplates().toString()); break;
		case "loginModule_login": send(ex, 200, json, login(q).toString()); break;
		case "loginModule_forgot": send(ex, 200, json, forgot(q).toString()); break;
		case "postFeedback": send(ex, 200, json, postFeedback(q).toString()); break;
		case "getFile":
			if (q.containsKey("image")) {
				sendFile(ex, new File(dataDir(), "images"), q.get("image"));
			} else if (q.containsKey("audio")) {
				sendFile(ex, new File(dataDir(), "audio"), q.get("audio"));
			} else {
				send(ex, 400, json, error("Falta el parámetro image o audio").toString());
			}
			break;
		default:
			send(ex, 400, json, error(m.isEmpty() ? "Falta el parámetro m" : "Método desconocido: " + m).toString());
		}
	}

	// ---- methods ----

	private JsonObject getConfig(Map<String, String> q) throws IOException {
		JsonObject root = data("config.json").getAsJsonObject();
		JsonObject config = root.getAsJsonObject("config");
		String menuType = System.getProperty("backend.menuType", "");
		if (!menuType.isEmpty()) {
			config.addProperty("menuType", menuType);
		}
		config.addProperty("imageRender", server + "render/");
		// The viewer asks for the configuration of a template by its token: the demo app under that token.
		for (JsonElement t : data("templates.json").getAsJsonObject().getAsJsonArray("templates")) {
			if (str(t.getAsJsonObject(), "token").equals(q.get("token"))) {
				config.addProperty("token", q.get("token"));
			}
		}
		config.addProperty("appUpdated", str(config, "lastUpdate").equals(q.get("lastUpdate")) ? "1" : "0");
		JsonObject out = new JsonObject();
		out.add("config", config);
		out.add("sections", sections(root));
		return out;
	}

	/** The sections as the app gets them: defaults filled in, htmlPage turned into the Base64 htmlBody. */
	private JsonArray sections(JsonObject root) throws IOException {
		List<JsonElement> list = new ArrayList<JsonElement>();
		root.getAsJsonArray("sections").forEach(list::add);
		if ("1".equals(System.getProperty("backend.login")) && root.has("loginSection")) {
			list.add(root.get("loginSection"));
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : list) {
			JsonObject s = root.getAsJsonObject("sectionDefaults").deepCopy();
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
				s.add(f.getKey(), f.getValue());
			}
			if (s.has("htmlPage")) {
				String html = read(new File(new File(dataDir(), "pages"), basename(str(s, "htmlPage"))));
				s.addProperty("htmlBody", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
				s.remove("htmlPage");
			}
			out.add(s);
		}
		return out;
	}

	private JsonObject section(JsonObject root, String secID) throws IOException {
		for (JsonElement e : sections(root)) {
			if (str(e.getAsJsonObject(), "sectionID").equals(secID)) {
				return e.getAsJsonObject();
			}
		}
		return new JsonObject();
	}

	private String getFeed(Map<String, String> q) throws IOException {
		JsonObject root = data("config.json").getAsJsonObject();
		JsonObject config = root.getAsJsonObject("config");
		JsonObject sec = section(root, q.getOrDefault("secID", ""));
		String type = str(sec, "type");
		JsonArray items = new JsonArray();
		JsonArray cats = new JsonArray();
		if (type.equals("MercadolibreItemsVC")) {
			// The items section shows the store's products as a feed.
			JsonObject ml = data("ml.json").getAsJsonObject();
			cats = ml.getAsJsonArray("categories");
			for (JsonElement e : ml.getAsJsonArray("items")) {
				JsonObject p = e.getAsJsonObject();
				JsonObject it = new JsonObject();
				it.addProperty("id", str(p, "id"));
				it.addProperty("title", str(p, "title"));
				it.addProperty("date", str(p, "date"));
				it.addProperty("cat", str(p, "category"));
				it.addProperty("image", p.getAsJsonArray("images").get(0).getAsString());
				it.addProperty("description", "<p>" + price(str(p, "price")) + " - " + str(p, "quantity") + " disponibles</p>" + str(p, "description"));
				items.add(it);
			}
		} else {
			JsonObject feed = data("feeds.json").getAsJsonObject().getAsJsonObject(q.getOrDefault("secID", ""));
			if (feed != null) {
				items = feed.getAsJsonArray("items");
				if (feed.has("categories")) {
					cats = feed.getAsJsonArray("categories");
				}
			}
		}
		List<JsonObject> list = inCategory(items, "cat", cats, q.get("catID"));
		list.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
		int maxRows = toInt(str(sec, "maxRows"), list.size());
		int from = "1".equals(q.get("more")) ? Math.max(0, toInt(q.get("count"), 0)) : 0;
		list = list.subList(Math.min(from, list.size()), Math.min(from + Math.max(maxRows, 0), list.size()));

		boolean isMap = str(sec, "subtype").equals("map");
		boolean fileNames = type.equals("PhotoViewController") || type.equals("LoginVC");
		double lat = toDouble(q.get("lat")), lng = toDouble(q.containsKey("lng") ? q.get("lng") : q.get("lon"));
		String imgBase = server + "render/w%d/" + str(config, "userID") + "/" + str(config, "appID") + "/";
		StringBuilder sb = rssStart(str(sec, "name"));
		for (JsonObject it : list) {
			sb.append("<item>");
			el(sb, "title", str(it, "title"));
			if (it.has("link")) {
				el(sb, "link", str(it, "link"));
			}
			el(sb, "description", str(it, "description"));
			sb.append("<guid isPermaLink=\"false\">").append(esc(str(it, "id"))).append("</guid>");
			String category = it.has("category") ? str(it, "category") : title(cats, str(it, "cat"));
			if (!category.isEmpty()) {
				el(sb, "category", category);
			}
			el(sb, "pubDate", LocalDateTime.parse(str(it, "date"), DATA_DATE).atOffset(ZoneOffset.UTC).format(RSS_DATE));
			if (it.has("media")) {
				String media = str(it, "media");
				String mime = media.endsWith(".wav") ? "audio/wav" : media.endsWith(".mp3") ? "audio/mpeg" : "text/html";
				sb.append("<enclosure url=\"").append(esc(media)).append("\" type=\"").append(mime).append("\" length=\"0\"/>");
			}
			if (it.has("image")) {
				String image = str(it, "image");
				// Photo (and login) screens fetch the full image through getFile by name; the others load a URL.
				String content = fileNames ? image : String.format(imgBase, 640) + image;
				sb.append("<media:content url=\"").append(esc(content)).append("\" medium=\"image\"/>");
				sb.append("<media:thumbnail url=\"").append(esc(String.format(imgBase, 160) + image)).append("\"/>");
			}
			if (it.has("lat") && it.has("lng")) {
				el(sb, "geo:lat", str(it, "lat"));
				el(sb, "geo:long", str(it, "lng"));
			}
			if (it.has("address")) {
				el(sb, "address", str(it, "address"));
			}
			if (isMap && it.has("lat") && it.has("lng")) {
				double km = distanceKm(lat, lng, toDouble(str(it, "lat")), toDouble(str(it, "lng")));
				el(sb, "distance", String.format(Locale.US, "%.3f", km));
			}
			sb.append("</item>");
		}
		return rssEnd(sb);
	}

	private String getCategories(Map<String, String> q) throws IOException {
		JsonObject root = data("config.json").getAsJsonObject();
		JsonObject feed = data("feeds.json").getAsJsonObject().getAsJsonObject(q.getOrDefault("secID", ""));
		if (feed == null || !feed.has("categories")) {
			return rssEnd(rssStart(""));
		}
		return categoryFeed(root.getAsJsonObject("config"), str(section(root, q.get("secID")), "name"), feed.getAsJsonArray("categories"),
				feed.getAsJsonArray("items"), "cat", q.get("catID"));
	}

	private String getMLCategories(Map<String, String> q) throws IOException {
		JsonObject root = data("config.json").getAsJsonObject();
		JsonObject ml = data("ml.json").getAsJsonObject();
		return categoryFeed(root.getAsJsonObject("config"), str(section(root, q.get("secID")), "name"), ml.getAsJsonArray("categories"), ml.getAsJsonArray("items"), "category", q.get("MLID"));
	}

	/** RSS of the children of parent (top level when blank): guid = id, link "1" when it has children. */
	private String categoryFeed(JsonObject config, String name, JsonArray cats, JsonArray items, String itemKey, String parent) {
		String p = blank(parent) ? "" : parent;
		StringBuilder sb = rssStart(name);
		for (JsonElement e : cats) {
			JsonObject c = e.getAsJsonObject();
			if (!str(c, "parent").equals(p)) {
				continue;
			}
			boolean children = false;
			for (JsonElement o : cats) {
				children |= str(o.getAsJsonObject(), "parent").equals(str(c, "id"));
			}
			int n = inCategory(items, itemKey, cats, str(c, "id")).size();
			sb.append("<item>");
			el(sb, "title", str(c, "title"));
			el(sb, "link", children ? "1" : "0");
			el(sb, "description", n + (n == 1 ? " elemento" : " elementos"));
			sb.append("<guid isPermaLink=\"false\">").append(esc(str(c, "id"))).append("</guid>");
			if (c.has("image")) {
				sb.append("<media:thumbnail url=\"").append(esc(server + "render/w100/" + str(config, "userID") + "/"
						+ str(config, "appID") + "/" + str(c, "image"))).append("\"/>");
			}
			sb.append("</item>");
		}
		return rssEnd(sb);
	}

	private JsonArray getMLItems(Map<String, String> q) throws IOException {
		JsonObject config = data("config.json").getAsJsonObject().getAsJsonObject("config");
		JsonObject ml = data("ml.json").getAsJsonObject();
		List<JsonObject> list = inCategory(ml.getAsJsonArray("items"), "category", ml.getAsJsonArray("categories"), q.get("MLID"));
		String search = q.getOrDefault("searchString", "").trim().toLowerCase(Locale.ROOT);
		list.removeIf(it -> !str(it, "title").toLowerCase(Locale.ROOT).contains(search));
		list.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
		String img = server + "render/w%d/" + str(config, "userID") + "/" + str(config, "appID") + "/";
		JsonArray out = new JsonArray();
		for (JsonObject it : list) {
			JsonObject o = new JsonObject();
			for (String k : new String[] {"id", "MLID", "title", "price", "quantity", "installments", "item_condition"}) {
				o.addProperty(k, str(it, k));
			}
			JsonArray pictures = new JsonArray();
			for (JsonElement p : it.getAsJsonArray("images")) {
				pictures.add(String.format(img, 640) + p.getAsString());
			}
			o.addProperty("thumbnail", String.format(img, 160) + it.getAsJsonArray("images").get(0).getAsString());
			o.add("pictures", pictures);
			out.add(o);
		}
		return out;
	}

	private void getMLDescription(HttpExchange ex, Map<String, String> q) throws IOException {
		for (JsonElement e : data("ml.json").getAsJsonObject().getAsJsonArray("items")) {
			JsonObject it = e.getAsJsonObject();
			if (str(it, "id").equals(q.get("id"))) {
				String cond = str(it, "item_condition").equals("new") ? "Nuevo" : str(it, "item_condition").equals("used") ? "Usado" : "Sin especificar";
				send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
						+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(str(it, "title")) + "</title></head><body>"
						+ "<h1>" + esc(str(it, "title")) + "</h1><p class=\"precio\">" + price(str(it, "price")) + "</p>"
						+ str(it, "description") + "<p>Condición: " + cond + " - " + str(it, "quantity") + " disponibles</p></body></html>");
				return;
			}
		}
		send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>Producto no encontrado.</p></body></html>");
	}

	/** MercadoLibre's items/<MLID>: status and available_quantity from the item's quantity; 404 for an unknown id. */
	private void mlItem(HttpExchange ex, String mlid) throws IOException {
		for (JsonElement e : data("ml.json").getAsJsonObject().getAsJsonArray("items")) {
			JsonObject it = e.getAsJsonObject();
			if (str(it, "MLID").equals(mlid)) {
				int quantity = toInt(str(it, "quantity"), 0);
				JsonObject o = new JsonObject();
				// The stub answers with these two fields only, whereas MercadoLibre's public items
				// API returns the whole item, with title, price, pictures and many more fields.
				o.addProperty("status", quantity > 0 ? "active" : "paused");
				o.addProperty("available_quantity", quantity);
				send(ex, 200, "application/json; charset=utf-8", o.toString());
				return;
			}
		}
		send(ex, 404, "application/json; charset=utf-8", "{\"message\":\"item not found\"}");
	}

	private JsonObject getTweets(Map<String, String> q) throws IOException {
		JsonObject config = data("config.json").getAsJsonObject().getAsJsonObject("config");
		JsonArray tweets = data("tweets.json").getAsJsonObject().getAsJsonArray(q.getOrDefault("secID", ""));
		List<JsonObject> list = new ArrayList<JsonObject>();
		String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
		// "#tag" matches the text only; "@user" the text or (without the @) the user; other words any of the three.
		String user = query.startsWith("#") ? null : query.startsWith("@") ? query.substring(1) : query;
		if (tweets != null) {
			for (JsonElement e : tweets) {
				JsonObject t = e.getAsJsonObject();
				if (str(t, "text").toLowerCase(Locale.ROOT).contains(query) || (user != null
						&& (str(t, "name").toLowerCase(Locale.ROOT).contains(user) || str(t, "screen_name").toLowerCase(Locale.ROOT).contains(user)))) {
					list.add(t);
				}
			}
		}
		list.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
		JsonArray statuses = new JsonArray();
		for (JsonObject t : list) {
			JsonObject u = new JsonObject();
			u.addProperty("name", str(t, "name"));
			u.addProperty("screen_name", str(t, "screen_name"));
			u.addProperty("profile_image_url", server + "render/w73/" + str(config, "userID") + "/" + str(config, "appID") + "/" + str(t, "avatar"));
			JsonObject s = new JsonObject();
			s.addProperty("created_at", LocalDateTime.parse(str(t, "date"), DATA_DATE).atOffset(ZoneOffset.UTC).format(TWEET_DATE));
			s.addProperty("text", str(t, "text"));
			s.add("user", u);
			statuses.add(s);
		}
		JsonObject out = new JsonObject();
		out.add("statuses", statuses);
		return out;
	}

	private JsonObject getTemplates() throws IOException {
		JsonObject out = new JsonObject();
		out.addProperty("imageRender", server + "render/");
		out.add("templates", data("templates.json").getAsJsonObject().get("templates"));
		return out;
	}

	private JsonObject login(Map<String, String> q) throws IOException {
		String email = q.getOrDefault("email", "").trim();
		if (email.isEmpty() || q.getOrDefault("password", "").isEmpty()) {
			return status("err", "Ingresa tu correo electrónico y tu contraseña.");
		}
		JsonObject u = user(email);
		if (u == null || !str(u, "password").equals(q.get("password"))) {
			return status("err", "El correo electrónico o la contraseña no son correctos.");
		}
		return status("ok", null);
	}

	private JsonObject forgot(Map<String, String> q) throws IOException {
		if (user(q.getOrDefault("email", "").trim()) == null) {
			return status("err", "No existe ninguna cuenta con ese correo electrónico.");
		}
		return status("ok", null);
	}

	private JsonObject postFeedback(Map<String, String> q) throws IOException {
		JsonObject out = new JsonObject();
		String feedback = q.getOrDefault("feedback", "").trim();
		if (feedback.isEmpty()) {
			out.addProperty("err", "Escribe tu comentario antes de enviarlo.");
			return out;
		}
		record("feedback.log", q.getOrDefault("appID", "") + "\t" + q.getOrDefault("user", "") + "\t"
				+ feedback.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n"));
		out.addProperty("ok", "¡Gracias por tu comentario!");
		return out;
	}

	private JsonObject eventRegister(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		record("events.log", raw == null ? "" : raw);
		return status("ok", null);
	}

	// ---- helpers ----

	private static File dataDir() {
		return new File(System.getProperty("backend.data", "stubs/backend/data"));
	}

	private JsonElement data(String name) throws IOException {
		return JsonParser.parseString(read(new File(dataDir(), name)));
	}

	/** A data file as text, with {server} and {api} replaced by this server's addresses. */
	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{server}", server).replace("{api}", api);
	}

	private static synchronized void record(String file, String line) throws IOException {
		File dir = new File(System.getProperty("backend.records", "target/backend"));
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, file), true);
		try {
			out.write((java.time.Instant.now() + "\t" + line + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	private JsonObject user(String email) throws IOException {
		for (JsonElement e : data("users.json").getAsJsonArray()) {
			if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Items whose category (key) is cat or lies below it; all items when cat is blank. */
	private static List<JsonObject> inCategory(JsonArray items, String key, JsonArray cats, String cat) {
		Set<String> ids = new HashSet<String>();
		if (!blank(cat)) {
			ids.add(cat);
			for (boolean grown = true; grown; ) {
				grown = false;
				for (JsonElement e : cats) {
					JsonObject c = e.getAsJsonObject();
					if (ids.contains(str(c, "parent"))) {
						grown |= ids.add(str(c, "id"));
					}
				}
			}
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : items) {
			if (ids.isEmpty() || ids.contains(str(e.getAsJsonObject(), key))) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	private static String title(JsonArray cats, String id) {
		for (JsonElement e : cats) {
			if (!id.isEmpty() && str(e.getAsJsonObject(), "id").equals(id)) {
				return str(e.getAsJsonObject(), "title");
			}
		}
		return "";
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String price(String p) {
		return "$ " + String.format(new Locale("es", "AR"), "%,d", (long) toDouble(p));
	}

	private StringBuilder rssStart(String title) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
				+ " xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\"><channel><title>" + esc(title) + "</title><link>" + server
				+ "</link><description></description>\n");
	}

	private static String rssEnd(StringBuilder sb) {
		return sb.append("</channel></rss>\n").toString();
	}

	private static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static JsonObject status(String status, String description) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		if (description != null) {
			o.addProperty("description", description);
		}
		return o;
	}

	private static JsonObject error(String description) {
		return status("err", description);
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static boolean blank(String s) {
		return s == null || s.isEmpty() || s.equals("null");
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String basename(String name) {
		String n = name.replace('\\', '/');
		return n.substring(n.lastIndexOf('/') + 1);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				try {
					q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (Exception e) {
					q.put(k, v);
				}
			}
		}
		return q;
	}

	private static void sendFile(HttpExchange ex, File dir, String name) throws IOException {
		File f = new File(dir, basename(name));
		String n = f.getName();
		if (n.isEmpty() || n.startsWith(".") || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "No encontrado");
			return;
		}
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
