/*
 * Fetches raw response text from several remote photo, art and weather endpoints over one shared,
 * pooled HttpClient. Each fetch method gets that client from getHttpClient and adds query
 * parameters or path segments to a URL constant. It then sends a GET through Http with a fixed
 * User-Agent and UTF-8 charset, and returns the body unparsed. On any exception a fetch method
 * calls reset, so the next getHttpClient call builds a new client, and returns a fixed error
 * sentence instead of throwing. Only getGoogleEarth(Context) lets its exceptions escape to the
 * caller.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Client {
	final static String TAG = "CWW Client";
	/**
	 * Shared by every fetch method; it is null until getHttpClient builds it and goes back to null
	 * after reset, which is what makes the next call rebuild it.
	 */
	static DefaultHttpClient client = null;

	static {
		// Builds the client once when the class loads, so the first fetch finds it ready.
		getHttpClient();
	}

	/**
	 * Returns the existing client when one is set. Otherwise it builds one backed by a thread-safe
	 * connection manager, with plain sockets on port 80 and TLS on 443, so concurrent fetches
	 * share one pool. If any setup step throws, it falls back to a bare DefaultHttpClient without
	 * these timeouts or the charset.
	 */
	public static HttpClient getHttpClient() {
		if (client != null)
			return client;
		try {
			// sets up parameters
			HttpParams httpParameters = new BasicHttpParams();

			//Time out after 20 seconds if cannot connect
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// Time out if data does not come within 15 seconds since last recevied byte
			int timeoutSocket = 15000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpProtocolParams.setContentCharset(httpParameters, "utf-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", sf, 443));
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);

			client = new DefaultHttpClient(ccm, httpParameters);
			client.getParams().setParameter("http.conn-manager.max-per-route", 6);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Closes the pooled connections and drops the client so getHttpClient rebuilds it; each fetch
	 * calls this from its catch block. If shutdown throws, the exception is only logged and the
	 * field keeps the old client.
	 */
	private static void reset() {
		try {
			client.getConnectionManager().shutdown();
			client = null;
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	final static String FLICKR_URL = "https://api.flickr.com/services/rest/?method=flickr.interestingness.getList&extras=url_l,owner_name,views&api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1";

	/**
	 * Requests one page of the list as JSON, with i appended as the page number; e.g. i = 3 adds
	 * "&page=3".
	 */
	public static String getFlickrPics(Context c, int i) {
		try {
			HttpClient client = getHttpClient();

			StringBuffer buf = new StringBuffer(FLICKR_URL);
			Log.d(TAG, "Loading page " + buf.toString());
			buf.append("&page=").append(i);

			final String res = Http.get(buf.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			// Here and in the other fetches, the length check only decides whether to log; a short
			// or empty body is still returned.
			if (res.length() > 2)
				Log.d(TAG, "returning flickr list");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		// Reached only after an exception; callers tell failure from data by this exact text,
		// which is neither JSON nor XML.
		return "Error: Network problem, please retry...";
	}

	final static String DEVIANT_URL_USER = "http://backend.deviantart.com/rss.xml?type=journal&q=by:";

	/**
	 * Returns RSS text of journal entries for author q, appended after "by:" without URL encoding,
	 * so q must already be valid in a query string.
	 */
	public static String getDeviantPicsUser(Context c, String q) {
		try {
			HttpClient client = getHttpClient();

			StringBuffer buf = new StringBuffer(DEVIANT_URL_USER);
			Log.d(TAG, "Loading page " + buf.toString());
			buf.append(q);

			final String res = Http.get(buf.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning deviant RSS");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String DEVIANT_URL_SEARCH = "http://backend.deviantart.com/rss.xml?type=deviation&q=boost:";

	/**
	 * Trims and lowercases cate, strips one leading and one trailing slash, then searches for q
	 * within that category. For example, " /Photography/ " becomes "photography", giving "popular
	 * in:photography+" followed by q, while "all" keeps plain "popular". cate must be non-empty
	 * after trimming, since charAt(0) is read first; otherwise the exception leads to the error
	 * string.
	 */
	public static String getDeviantPicsSearch(Context c, String q, String cate) {
		try {
			cate = cate.trim().toLowerCase();
			HttpClient client = getHttpClient();
			String extra = "popular";

			if (cate.charAt(0) == '/')
				cate = cate.substring(1);
			if (cate.charAt(cate.length() - 1) == '/')
				cate = cate.substring(0, cate.length() - 1);
			if (!cate.equals("all") || cate.length() == 0) {
				extra = "popular in:" + cate;
			}
			StringBuffer buf = new StringBuffer(DEVIANT_URL_SEARCH);
			buf.append(extra).append("+").append(q);

			final String res = Http.get(buf.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();
			Log.d(TAG, "Loading page " + buf.toString());

			if (res.length() > 2)
				Log.d(TAG, "returning deviant RSS");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String PX500_URL = "https://api.500px.com/v1/photos?consumer_key=YOUR_500PX_CONSUMER_KEY&sort=created_at&image_size=%1$s&feature=%2$s&rpp=%3$s";

	/**
	 * Fills the format slots by position: pSize into image_size, utc into feature, nPage into rpp,
	 * and pageStart becomes the page. When utc starts with "user", onlyOrUser is sent as user_id
	 * if Utils.isLong accepts it, else as username. For example, onlyOrUser "12345" adds
	 * "&user_id=12345". For other features onlyOrUser is sent as only= unless it starts with
	 * "All".
	 */
	public static String get500pxPics(Context c, String utc, String onlyOrUser, int pageStart, int nPage, int pSize) {
		try {
			HttpClient client = getHttpClient();

			StringBuffer buf = new StringBuffer(String.format(Client.PX500_URL, pSize, utc, nPage));
			if (utc.startsWith("user")) {
				String key = "username";
				if (Utils.isLong(onlyOrUser))
					key = "user_id";
				buf.append("&").append(key).append("=").append(URLEncoder.encode(onlyOrUser));
			} else if (!onlyOrUser.startsWith("All"))
				buf.append("&only=").append(URLEncoder.encode(onlyOrUser));
			buf.append("&page=").append(pageStart);

			Log.d(TAG, " " + buf.toString());

			final String res = Http.get(buf.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();
			if (res.length() > 2)
				Log.d(TAG, "returning 500px list, size:"+res.length());
			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String PX500_URL_TERM = "https://api.500px.com/v1/photos/search?consumer_key=YOUR_500PX_CONSUMER_KEY&rpp=100&tags=1&sort=created_at";

	/**
	 * isTag itself becomes the query parameter name and the URL-encoded term its value, so isTag
	 * must be a name the endpoint accepts; the page size is fixed at 100 by the constant.
	 */
	public static String get500pxPics(Context c, String term, String isTag, int pageStart) {
		try {
			HttpClient client = getHttpClient();

			StringBuffer buf = new StringBuffer(Client.PX500_URL_TERM);
			buf.append("&").append(isTag).append("=").append(URLEncoder.encode(term));
			Log.d(TAG, "Loading page " + pageStart + " for tags: " + term);
			buf.append("&page=").append(pageStart);

			final String res = Http.get(buf.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning 500px list");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String GOOGLE_EARTH = "http://earthview.withgoogle.com";

	/**
	 * Fetches the resource at path url on the host. A null or blank url is first resolved by
	 * scraping the home page through getGoogleEarth(Context), and any failure there is caught here
	 * and yields the error string.
	 */
	public static String getGoogleEarth(Context c, String url) {

		try {
			HttpClient client = getHttpClient();
			if (url == null || url.trim().length() == 0)
				url = getGoogleEarth(c);
			final String res = Http.get(GOOGLE_EARTH + url).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	/**
	 * Downloads the home page and cuts out the first span from "/_api/" through the next ".json".
	 * For example, a page containing ".../_api/sample.json..." yields "/_api/sample.json", a path
	 * to append to the host. Exceptions propagate, and reset is not called here.
	 */
	public static String getGoogleEarth(Context c) throws Exception {
		HttpClient client = getHttpClient();

		final String res = Http.get(GOOGLE_EARTH).use(client).header("User-Agent", "HttpClient Wrapper")
				.charset("UTF-8").asString();

		final String API = "/_api/";
		final String JSON = ".json";
		int ip = res.indexOf(API);
		// Searching from ip finds the ".json" after the marker, and adding its length keeps the
		// suffix in the result.
		int jp = res.indexOf(JSON, ip) + JSON.length();
		String url = res.substring(ip, jp);
		Log.i(TAG, url);
		return url;
	}

	final static String PANORAMIO_URL = "http://www.panoramio.com/map/get_panoramas.php?mapfilter=false";

	/**
	 * Requests results 0 through total of type set and image size size inside a box of about
	 * radius kilometres around lat, lon.
	 */
	public static String getPanoramioPics(Context c, String size, String set, int total, int radius, double lat,
			double lon) {
		try {
			HttpClient client = getHttpClient();

			StringBuffer sb = new StringBuffer(PANORAMIO_URL);
			// bounding box half-sizes in degrees, about 111 km per degree
			double t = radius / 111d;
			// A degree of longitude shrinks with cos(lat), so the east-west half-width is widened
			// by 1/cos(lat). For radius 10 at lat 60, t = 10/111 ≈ 0.090 and t2 = 10/55.5 ≈ 0.180
			// degrees. Near the poles t2 grows very large.
			double t2 = Math.abs(radius / (111 * Math.cos(Math.toRadians(lat))));
			sb.append("&from=0&to=").append(total).append("&set=").append(set).append("&minx=").append((lon - t2))
					.append("&miny=").append(lat - t).append("&maxx=").append((lon + t2)).append("&maxy=")
					.append(lat + t).append("&size=").append(size);
			final String res = Http.get(sb.toString()).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning panoramio object");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String INSTAGRAM_URL_ID = "https://api.instagram.com/v1/media/%1$s?client_id=YOUR_INSTAGRAM_CLIENT_ID";
	final static String INSTAGRAM_URL = "https://api.instagram.com/v1/media/popular?client_id=YOUR_INSTAGRAM_CLIENT_ID";
	final static String INSTAGRAM_SEARCH_URL = "https://api.instagram.com/v1/media/search?client_id=YOUR_INSTAGRAM_CLIENT_ID&distance=5000&lat=%1$s&lng=%2$s";

	/**
	 * Uses the popular feed only when url is exactly "popular"; any other value is replaced by a
	 * search around lat, lng with the distance fixed in the constant. A null url throws and yields
	 * the error string.
	 */
	public static String getInstagramPics(Context c, String url, double lat, double lng) {
		try {
			HttpClient client = getHttpClient();

			if (url.equals("popular"))
				url = INSTAGRAM_URL;
			else
				url = String.format(INSTAGRAM_SEARCH_URL, lat, lng);
			final String res = Http.get(url).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning instagram object");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	public static String getInstagramPic(Context c, String id) {
		try {
			HttpClient client = getHttpClient();

			String url = String.format(INSTAGRAM_URL_ID, id);
			final String res = Http.get(url).use(client).header("User-Agent", "HttpClient Wrapper")
					.charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning instagram object");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String PX500_URL_ID = "https://api.500px.com/v1/photos/%1$s?image_size=%2$s&consumer_key=YOUR_500PX_CONSUMER_KEY";

	public static String get500pxPicsById(Context c, String id, int pSize) {

		try {
			HttpClient client = getHttpClient();

			final String res = Http.get(String.format(PX500_URL_ID, id, pSize)).use(client)
					.header("User-Agent", "HttpClient Wrapper").charset("UTF-8").asString();

			if (res.length() > 2)
				Log.d(TAG, "returning 500px photo");

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String WUNDERGROUND = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/%1$s,%2$s.json";

	/**
	 * Puts latitude then longitude into the path as "lat,lon.json" and returns the conditions
	 * text. A null loc throws and yields the error string.
	 */
	public static String getWundergroundWeather(Context c, Location loc) {

		try {
			HttpClient client = getHttpClient();

			final String res = Http.get(String.format(WUNDERGROUND, loc.getLatitude(), loc.getLongitude())).use(client)
					.header("User-Agent", "HttpClient Wrapper").charset("UTF-8").asString();

			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String WIKIART = "http://www.wikiart.org/en/%1$s/%2$s/%3$s";

	/**
	 * Fills the three path segments with quality, page and sub in that order, without encoding.
	 */
	public static String getWIKIART(Context c, String quality, String page, String sub) {
		try {
			HttpClient client = getHttpClient();

			final String res = Http.get(String.format(WIKIART, quality, page, sub)).use(client)
					.header("User-Agent", "HttpClient Wrapper").charset("UTF-8").asString();
			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}

	final static String WIKIART_SEARCH = "http://www.wikiart.org/en/search/%1$s";

	public static String getWIKIARTSearch(Context c, String query) {
		try {
			HttpClient client = getHttpClient();
			// URLEncoder writes spaces as '+', which a path segment would keep literally, so each
			// '+' becomes %20; e.g. " van gogh " gives "van%20gogh". A literal plus is already %2B
			// and stays as it is.
			query = URLEncoder.encode(query.trim(), "UTF-8").replaceAll("\\+", "%20");
			final String res = Http.get(String.format(WIKIART_SEARCH, query)).use(client)
					.header("User-Agent", "HttpClient Wrapper").charset("UTF-8").asString();
			return res;
		} catch (Exception ex) {
			reset();
			Log.e(TAG, ex.toString(), ex);
		}
		return "Error: Network problem, please retry...";
	}
}
