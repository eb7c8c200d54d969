/*
 * Stand-in for the web services that Client calls (500px, Flickr, DeviantArt, Panoramio, Instagram,
 * Google Earth View, Wunderground, WikiArt), which can't be reached from here: one server on
 * 127.0.0.1, HTTP on port 80 and HTTPS on port 443, that answers their requests in their formats,
 * computed from each request over the catalogue in stubs/data (photos.tsv, users.tsv, places.tsv), and
 * serves the image files of stubs/data/images under /images/. stubs/hosts points the services' host names here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServices {
	public static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));
	static final Object LOCK = new Object();
	static HttpServer http;
	static HttpServer https;
	static List<Item> photos;
	static List<User> users;
	static List<Place> places;

	record Item(int id, String title, String author, String fullname, int userId, String category, String gallery,
			List<String> tags, double rating, int votes, int views, double lat, double lon, String date, String place, String file) {
	}

	record User(int id, String username, List<String> following, List<Integer> favorites) {
	}

	record Place(String name, double lat, double lon, String weather, double tempC) {
	}

	/** Stops the server, as when the services can't be reached; start() starts it again. */
	public static void stop() {
		synchronized (LOCK) {
			if (http != null) {
				http.stop(0);
				https.stop(0);
			}
			http = https = null;
			photos = null;
		}
	}

	/** The rows of a tab-separated data file, without its header. */
	static List<String[]> rows(String name) throws IOException {
		return Files.readAllLines(new File(DIR, "data/" + name).toPath(), StandardCharsets.UTF_8).stream().skip(1)
				.filter(l -> !l.isBlank()).map(l -> l.split("\t", -1)).collect(Collectors.toList());
	}

	static List<String> words(String list) {
		return list.isEmpty() ? List.of() : Arrays.asList(list.split(","));
	}

	/** Starts the server once; a server already listening on the ports is kept. */
	public static void start() throws Exception {
		synchronized (LOCK) {
			if (photos != null)
				return;
			photos = rows("photos.tsv").stream().map(r -> new Item(Integer.parseInt(r[0]), r[1], r[2], r[3], Integer.parseInt(r[4]), r[5], r[6],
					words(r[7]), Double.parseDouble(r[8]), Integer.parseInt(r[9]), Integer.parseInt(r[10]), Double.parseDouble(r[11]),
					Double.parseDouble(r[12]), r[13], r[14], r[15])).collect(Collectors.toList());
			users = rows("users.tsv").stream().map(r -> new User(Integer.parseInt(r[0]), r[1], words(r[2]),
					words(r[3]).stream().map(Integer::valueOf).collect(Collectors.toList()))).collect(Collectors.toList());
			places = rows("places.tsv").stream().map(r -> new Place(r[0], Double.parseDouble(r[1]), Double.parseDouble(r[2]), r[3],
					Double.parseDouble(r[4]))).collect(Collectors.toList());
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				KeyStore keys = KeyStore.getInstance("JKS");
				try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", new File(DIR, "../target/stubs.jks").getPath()))) {
					keys.load(in, "changeit".toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, "changeit".toCharArray());
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(kmf.getKeyManagers(), null, null);
				secure.setHttpsConfigurator(new HttpsConfigurator(tls));
				https = secure;
				for (HttpServer server : new HttpServer[] { http, https }) {
					server.createContext("/", StubServices::handle);
					server.start();
				}
			} catch (BindException e) {
				// Another class loader of this test run serves already.
			}
		}
	}

	/** A JSON value: strings are quoted, numbers, booleans and Json values are written as they are. */
	static String js(Object v) {
		if (v instanceof Json || v instanceof Number || v instanceof Boolean)
			return v.toString();
		return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	record Json(String text) {
		public String toString() {
			return text;
		}
	}

	/** A JSON object of key, value pairs. */
	static Json obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			b.append(i > 0 ? "," : "").append(js(kv[i])).append(':').append(js(kv[i + 1]));
		return new Json(b.append('}').toString());
	}

	static Json arr(List<?> items) {
		return new Json(items.stream().map(StubServices::js).collect(Collectors.joining(",", "[", "]")));
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		String type = "application/json";
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String base = (ex.getLocalAddress().getPort() == 443 ? "https://" : "http://") + host;
			if (path.startsWith("/images/")) {
				File f = new File(DIR, "data/images/" + new File(path).getName());
				if (!f.isFile())
					throw new IllegalArgumentException("no image " + path);
				body = Files.readAllBytes(f.toPath());
				type = "image/jpeg";
			} else {
				String text;
				// No API key or access token is read for any host, whereas the real services that
				// need one reject requests without it.
				switch (host) {
				case "api.500px.com": text = px500(path, q, base); break;
				case "api.flickr.com": text = flickr(q, base); break;
				case "backend.deviantart.com": text = deviant(q, base); type = "application/rss+xml"; break;
				case "www.panoramio.com": text = panoramio(q, base); break;
				case "api.instagram.com": text = instagram(path, q, base); break;
				case "earthview.withgoogle.com":
					text = earthView(path, base);
					type = path.equals("/") ? "text/html" : type;
					break;
				case "api.wunderground.com": text = wunderground(path); break;
				case "www.wikiart.org": text = wikiart(URLDecoder.decode(path, "UTF-8"), base); break;
				default: throw new IllegalArgumentException("no service at " + host);
				}
				body = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Every failure becomes this one JSON body with 404 or 500, not each real service's
			// own error format, such as Flickr's stat fail answer.
			status = e instanceof IllegalArgumentException ? 404 : 500;
			body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return q;
	}

	static List<Item> select(Predicate<Item> filter, Comparator<Item> order) {
		return photos.stream().filter(filter).sorted(order).collect(Collectors.toList());
	}

	static final Comparator<Item> NEWEST = Comparator.comparing(Item::date).reversed();
	static final Comparator<Item> MOST_VOTED = Comparator.comparingInt(Item::votes).reversed();
	static final Comparator<Item> BEST_RATED = Comparator.comparingDouble(Item::rating).reversed();

	static List<Item> page(List<Item> all, int page, int perPage) {
		int from = Math.min(all.size(), Math.max(0, (page - 1) * perPage));
		return all.subList(from, Math.min(all.size(), from + perPage));
	}

	static boolean hasTag(Item p, String tag) {
		return p.tags().contains(tag.trim().toLowerCase(Locale.ROOT));
	}

	static boolean mentions(Item p, String term) {
		String t = term.toLowerCase(Locale.ROOT).trim();
		return p.title().toLowerCase(Locale.ROOT).contains(t) || p.fullname().toLowerCase(Locale.ROOT).contains(t)
				|| p.author().equals(t) || hasTag(p, t);
	}

	static User user(Map<String, String> q) {
		for (User u : users)
			if (u.username().equalsIgnoreCase(q.getOrDefault("username", "")) || String.valueOf(u.id()).equals(q.get("user_id")))
				return u;
		throw new IllegalArgumentException("no such user");
	}

	static String image(String base, Item p) {
		return base + "/images/" + p.file();
	}

	// 500px: /v1/photos by feature, /v1/photos/search by tag or term, /v1/photos/<id>.
	static String px500(String path, Map<String, String> q, String base) {
		if (path.matches("/v1/photos/\\d+")) {
			int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
			for (Item p : photos)
				if (p.id() == id)
					return obj("photo", px500Photo(p, base)).text();
			throw new IllegalArgumentException("no photo " + id);
		}
		List<Item> all;
		int rpp = Integer.parseInt(q.getOrDefault("rpp", "20"));
		if (path.equals("/v1/photos/search")) {
			if (q.containsKey("tag")) {
				List<String> tags = words(q.get("tag"));
				// Search ignores the request's sort and always gives newest first, where the real
				// 500px search honours sort; a tag list matches photos with any one of its tags.
				all = select(p -> tags.stream().anyMatch(t -> hasTag(p, t)), NEWEST);
			} else {
				all = select(p -> mentions(p, q.getOrDefault("term", "")), NEWEST);
			}
		} else if (path.equals("/v1/photos")) {
			String feature = q.getOrDefault("feature", "popular");
			List<String> only = words(q.getOrDefault("only", ""));
			Predicate<Item> inOnly = p -> !q.containsKey("only") || only.contains(p.category());
			// The order that the request asks for: "rating" best rated first, "created_at" (and no sort) newest first.
			Comparator<Item> order = "rating".equals(q.get("sort")) ? BEST_RATED : NEWEST;
			switch (feature) {
			case "popular": all = select(inOnly.and(p -> p.rating() >= 70), order); break;
			case "upcoming": all = select(inOnly.and(p -> p.rating() < 70), order); break;
			case "editors": all = select(inOnly.and(p -> p.votes() >= 100), order); break;
			case "fresh_today": all = select(inOnly, order); break;
			case "user": {
				User u = user(q);
				all = select(p -> p.author().equals(u.username()), order);
				break;
			}
			case "user_friends": {
				List<String> following = user(q).following();
				all = select(p -> following.contains(p.author()), order);
				break;
			}
			case "user_favorites": {
				List<Integer> favorites = user(q).favorites();
				all = select(p -> favorites.contains(p.id()), order);
				break;
			}
			default: throw new IllegalArgumentException("no feature " + feature);
			}
		} else {
			throw new IllegalArgumentException("no path " + path);
		}
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		return obj("current_page", page, "total_pages", (all.size() + rpp - 1) / rpp, "total_items", all.size(), "photos",
				arr(page(all, page, rpp).stream().map(p -> px500Photo(p, base)).collect(Collectors.toList()))).text();
	}

	static Json px500Photo(Item p, String base) {
		return obj("id", p.id(), "name", p.title(), "rating", p.rating(), "votes_count", p.votes(), "category", p.category(),
				"created_at", p.date(), "tags", arr(p.tags()), "image_url", image(base, p),
				"user", obj("id", p.userId(), "username", p.author(), "fullname", p.fullname()));
	}

	// Flickr interestingness: by views, 100 a page.
	static String flickr(Map<String, String> q, String base) {
		// Every request to this host gets the interestingness list: the method parameter is not
		// read, and the page size stays 100 whatever per_page asks, unlike Flickr.
		List<Item> all = select(p -> true, Comparator.comparingInt(Item::views).reversed());
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		List<Json> out = page(all, page, 100).stream().map(p -> obj("id", String.valueOf(p.id()), "owner", p.author(), "title", p.title(),
				"ownername", p.fullname(), "views", p.views(), "url_l", image(base, p))).collect(Collectors.toList());
		return obj("photos", obj("page", page, "pages", (all.size() + 99) / 100, "perpage", 100, "total", all.size(), "photo", arr(out)),
				"stat", "ok").text();
	}

	// DeviantArt RSS: "boost:popular[ in:<gallery>]+<term>" deviations, "by:<user>" journal.
	static String deviant(Map<String, String> q, String base) {
		String query = q.getOrDefault("q", "");
		List<Item> all;
		if (query.startsWith("by:")) {
			String user = query.substring(3).trim();
			all = select(p -> p.author().equalsIgnoreCase(user), NEWEST);
		} else if (query.startsWith("boost:popular")) {
			String rest = query.substring("boost:popular".length()).trim();
			String gallery = rest.startsWith("in:") ? rest.substring(3).split(" ", 2)[0] : "";
			String term = rest.startsWith("in:") ? (rest.contains(" ") ? rest.split(" ", 2)[1] : "") : rest;
			all = select(p -> p.gallery().startsWith(gallery) && (term.isBlank() || mentions(p, term)), MOST_VOTED);
		} else {
			// Queries of any other form give 404 here, while the real feed answers them.
			throw new IllegalArgumentException("no query " + query);
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
				+ "<title>DeviantArt: " + xml(query) + "</title>\n");
		for (Item p : all)
			rss.append("<item><title>").append(xml(p.title())).append("</title><link>http://www.deviantart.com/art/").append(slug(p.title()))
					.append("-").append(p.id()).append("</link><media:credit role=\"author\">").append(xml(p.fullname()))
					.append("</media:credit><media:content url=\"").append(image(base, p)).append("\" medium=\"image\"/></item>\n");
		return rss.append("</channel></rss>\n").toString();
	}

	// Panoramio: the photos inside the box, from..to, nearest the centre first.
	static String panoramio(Map<String, String> q, String base) {
		double minx = Double.parseDouble(q.get("minx")), maxx = Double.parseDouble(q.get("maxx"));
		double miny = Double.parseDouble(q.get("miny")), maxy = Double.parseDouble(q.get("maxy"));
		// Only the box, from, to and size are read; the set parameter, which the real Panoramio
		// API uses to choose whose photos to return, is ignored.
		List<Item> all = select(p -> p.lon() >= minx && p.lon() <= maxx && p.lat() >= miny && p.lat() <= maxy,
				Comparator.comparingDouble(p -> Math.hypot(p.lat() - (miny + maxy) / 2, p.lon() - (minx + maxx) / 2)));
		int from = Integer.parseInt(q.getOrDefault("from", "0")), to = Integer.parseInt(q.getOrDefault("to", "20"));
		List<Json> out = all.subList(Math.min(from, all.size()), Math.min(to, all.size())).stream().map(p -> obj("photo_id", p.id(),
				"photo_title", p.title(), "photo_url", "http://www.panoramio.com/photo/" + p.id(), "photo_file_url", image(base, p),
				"owner_name", p.fullname(), "latitude", p.lat(), "longitude", p.lon(), "size", q.getOrDefault("size", "medium")))
				.collect(Collectors.toList());
		return obj("count", all.size(), "has_more", to < all.size(), "photos", arr(out)).text();
	}

	// Instagram: popular (by votes), search within distance metres of lat/lng, one media by id.
	static String instagram(String path, Map<String, String> q, String base) {
		List<Item> all;
		if (path.equals("/v1/media/popular")) {
			all = select(p -> true, MOST_VOTED);
		} else if (path.equals("/v1/media/search")) {
			double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
			double distance = Double.parseDouble(q.getOrDefault("distance", "1000"));
			all = select(p -> metres(lat, lng, p.lat(), p.lon()) <= distance, NEWEST);
		} else {
			String id = path.substring(path.lastIndexOf('/') + 1);
			for (Item p : photos)
				if (id.equals(p.id() + "_" + p.userId()))
					return obj("meta", obj("code", 200), "data", instagramMedia(p, base)).text();
			throw new IllegalArgumentException("no media " + id);
		}
		return obj("meta", obj("code", 200), "data", arr(all.stream().map(p -> instagramMedia(p, base)).collect(Collectors.toList()))).text();
	}

	static Json instagramMedia(Item p, String base) {
		return obj("id", p.id() + "_" + p.userId(), "link", "https://instagram.com/p/c" + p.id() + "/",
				"images", obj("standard_resolution", obj("url", image(base, p))), "caption", obj("text", p.title()),
				"user", obj("username", p.author()), "location", obj("latitude", p.lat(), "longitude", p.lon()));
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// Earth View: the home page links the first place's JSON; each JSON names the next one.
	static String earthView(String path, String base) {
		List<Item> all = select(p -> true, Comparator.comparingInt(Item::id));
		if (path.equals("/"))
			return "<html><body><a class=\"photo\" href=\"/_api/" + earthSlug(all.get(0)) + ".json\">Earth View</a></body></html>";
		for (int i = 0; i < all.size(); i++) {
			Item p = all.get(i);
			if (path.equals("/_api/" + earthSlug(p) + ".json")) {
				String[] place = p.place().split(", ");
				return obj("id", String.valueOf(p.id()), "slug", earthSlug(p), "region", place[0], "country", place[place.length - 1],
						"lat", p.lat(), "lng", p.lon(), "photoUrl", image(base, p), "attribution", "Google Earth",
						"nextApi", "/_api/" + earthSlug(all.get((i + 1) % all.size())) + ".json").text();
			}
		}
		throw new IllegalArgumentException("no place " + path);
	}

	static String earthSlug(Item p) {
		return slug(p.place()) + "-" + p.id();
	}

	// Wunderground conditions at <lat>,<lon>: the nearest place of places.tsv.
	static String wunderground(String path) {
		// Everything up to /q/ is dropped, so the API key and the feature named in the path are
		// never checked, and the answer is always current conditions.
		String[] ll = path.replaceAll(".*/q/", "").replace(".json", "").split(",");
		double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
		Place near = places.stream().min(Comparator.comparingDouble(p -> metres(lat, lon, p.lat(), p.lon()))).get();
		return obj("current_observation", obj("weather", near.weather(), "temp_c", near.tempC(), "display_location",
				obj("full", near.name(), "latitude", String.valueOf(near.lat()), "longitude", String.valueOf(near.lon())))).text();
	}

	// WikiArt: /en/popular-paintings/<alltime|recent>/<page> (20 a page) and /en/search/<terms>.
	static String wikiart(String path, String base) {
		String[] parts = path.split("/");
		List<Item> all;
		if (parts.length == 5 && parts[2].equals("popular-paintings")) {
			all = page(select(p -> true, parts[3].equals("recent") ? NEWEST : MOST_VOTED), Integer.parseInt(parts[4]), 20);
		} else if (parts.length == 4 && parts[2].equals("search")) {
			all = select(p -> Arrays.stream(parts[3].split(" ")).allMatch(w -> mentions(p, w)), MOST_VOTED);
		} else {
			throw new IllegalArgumentException("no path " + path);
		}
		return arr(all.stream().map(p -> obj("contentId", p.id(), "title", p.title(), "artistName", p.fullname(), "artistUrl", p.author(),
				"url", slug(p.title()), "year", p.date().substring(0, 4), "image", image(base, p))).collect(Collectors.toList())).text();
	}

	static String slug(String text) {
		return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
