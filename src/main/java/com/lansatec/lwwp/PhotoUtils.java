/*
 * Gathers the photos a widget shows and prepares them for display. Settings stored under a suffix,
 * such as "_w" plus the widget id, pick a source; makeSelector turns them into a selector string
 * that names both the photo set and its cache directory, and fetchPhotoIds asks that source for
 * Photo records. loadFromWebOrCache and getNextPhoto download photos into the selector's directory
 * and step through a list. fitInside, fill and getCollage scale and arrange the photos, and
 * filterBitmap and showFilterDialog apply a pixel filter whose values live in preferences.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photo sets of the widget's sources, the photo cache, scaling, collages and filters.
 */
public class PhotoUtils {
	static final String TAG = "CWW PhotoUtils";
	/** Picks the store whose link the shared text of a photo carries. */
	public static final boolean ALLOW_NUDE = false;
	/** Photo lists by selector. */
	public static final Map<String, List<Photo>> picsMap = Collections.synchronizedMap(new HashMap<String, List<Photo>>());
	private static final Random RANDOM = new Random();
	private static final Pattern RSS_ITEM = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
	/**
	 * Parsed once from R.raw.collage by getCollageRectsArray and then kept for the life of the
	 * process.
	 */
	private static JSONObject collageLayouts = null;

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	private static String get(SharedPreferences p, String key, String suffix, String def) {
		// Settings are keyed by name plus suffix, e.g. "tags" with "_w5" gives "tags_w5"; values
		// come back as trimmed strings that the callers parse.
		return p.getString(key + suffix, def).trim();
	}

	/** The selector of the source chosen under suffix: it names the photo set and its settings. */
	private static String makeSelector(String suffix, Context ctx) {
		SharedPreferences p = prefs(ctx);
		// Sources that filter by rating and votes append both minimums, so the same tags with
		// other minimums get another selector and cache directory; with defaults, selectby 1 gives
		// "category:popular:All:0:0".
		String limits = ":" + get(p, "rating", suffix, "0") + ":" + get(p, "votes", suffix, "0");
		// A selectby that is not a number throws NumberFormatException; a number with no case
		// falls through to "All".
		switch (Integer.parseInt(get(p, "selectby", suffix, "1"))) {
		case 1: return "category:" + get(p, "feature", suffix, "popular") + ":" + get(p, "categories", suffix, "All") + limits;
		case 2: return "tags:" + get(p, "tags", suffix, "") + limits;
		case 3: return "weather:" + weatherWords(suffix, ctx) + limits;
		case 4: return "color:" + get(p, "tagcolor", suffix, "red") + limits;
		case 5: return "local_albums:" + get(p, "album_list", suffix, "");
		case 6: return "panoramio:" + get(p, "panoramio_size", suffix, "medium") + ":" + get(p, "panoramio_radius", suffix, "10");
		case 7: return "instagram:" + get(p, "instagram_type", suffix, "popular");
		case 8: return "author:" + get(p, "author", suffix, "") + limits;
		case 10: return "user:" + get(p, "user", suffix, "") + limits;
		case 11: return "user_friends:" + get(p, "user_following", suffix, "") + limits;
		case 12: return "user_favorites:" + get(p, "user_favorites", suffix, "") + limits;
		case 13: return "deviant:" + get(p, "deviant_category", suffix, "all") + ":" + get(p, "deviant_term", suffix, "");
		case 14: return "wikiart:" + get(p, "wikiart_time", suffix, "alltime");
		case 15: return "wikiart_search:" + get(p, "wikiart_search", suffix, "");
		case 16: return "earthview";
		case 51: return "local_photo:" + get(p, "selected_photo", suffix, "");
		}
		return "All";
	}

	public static String setCurrentPicsSelector(String suffix, Context ctx) {
		String selector = makeSelector(suffix, ctx);
		// commit writes synchronously, so getCurrentPicsSelector and cacheDir see the new selector
		// at once.
		prefs(ctx).edit().putString("currentPicsSelector" + suffix, selector).commit();
		return selector;
	}

	public static String getCurrentPicsSelector(String suffix, Context ctx) {
		SharedPreferences p = prefs(ctx);
		// The first read computes and stores the selector; later reads return the stored one even
		// after the settings change, until setCurrentPicsSelector runs again, as fetchPhotoIds
		// does on each call.
		return p.contains("currentPicsSelector" + suffix) ? p.getString("currentPicsSelector" + suffix, "All")
				: setCurrentPicsSelector(suffix, ctx);
	}

	/** The weather words for the weather source, lower case and comma separated. */
	private static String weatherWords(String suffix, Context ctx) {
		SharedPreferences p = prefs(ctx);
		// weatherText is shared by all suffixes; runs of whitespace become single commas, so
		// "Light Rain" gives "light,rain".
		String words = p.getString("weatherText", "").trim().toLowerCase().replaceAll("\\s+", ",");
		if (p.getBoolean("use_time_of_day" + suffix, false)) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Hours 0–4 and 21–23 are night, 5–11 morning, 12–16 day and 17–20 evening; at 22 with
			// "Light Rain" the words are "night,light,rain".
			String time = hour < 5 || hour >= 21 ? "night" : hour < 12 ? "morning" : hour < 17 ? "day" : "evening";
			words = words.length() > 0 ? time + "," + words : time;
		}
		return words;
	}

	/** The photos of the source chosen under suffix, as its settings select them; none on an error. */
	public static Set<Photo> fetchPhotoIds(String suffix, Context ctx) {
		SharedPreferences p = prefs(ctx);
		Set<Photo> photos = new LinkedHashSet<Photo>();
		int selectby = Integer.parseInt(get(p, "selectby", suffix, "1"));
		try {
			// The weather source needs weatherText once; sources 6 and 7 need the stored lat and
			// lon, refreshed when the last weather fetch is over an hour old. getWeather logs its
			// own failures, so the code goes on with whatever is stored, 0 and 0 if nothing ever
			// was.
			if ((selectby == 3 && !p.contains("weatherText")) || ((selectby == 6 || selectby == 7)
					&& System.currentTimeMillis() - p.getLong("lastWeather", 0) > 1000 * 60 * 60))
				getWeather(ctx);
			// Stored after any weather refresh, so the selector, and with it the cache directory,
			// carries the current weather words.
			String selector = setCurrentPicsSelector(suffix, ctx);
			int rating = Integer.parseInt(get(p, "rating", suffix, "0"));
			int votes = Integer.parseInt(get(p, "votes", suffix, "0"));
			double lat = p.getFloat("lat", 0), lon = p.getFloat("lon", 0);
			switch (selectby) {
			case 1:
				parse500px(Client.get500pxPics(ctx, get(p, "feature", suffix, "popular"), get(p, "categories", suffix, "All"), 1, 100, 4), rating, votes, photos);
				break;
			case 2:
			case 3:
			case 4:
			case 8:
				// These sources share one search call: 2, 3 and 4 search by tag with the tags, the
				// weather words or a colour, while 8 searches by term with the author setting.
				String term = selectby == 2 ? get(p, "tags", suffix, "") : selectby == 3 ? weatherWords(suffix, ctx)
						: selectby == 4 ? get(p, "tagcolor", suffix, "red") : get(p, "author", suffix, "");
				parse500px(Client.get500pxPics(ctx, term, selectby == 8 ? "term" : "tag", 1), rating, votes, photos);
				break;
			case 10:
			case 11:
			case 12:
				String feature = selectby == 10 ? "user" : selectby == 11 ? "user_friends" : "user_favorites";
				String user = get(p, selectby == 10 ? "user" : selectby == 11 ? "user_following" : "user_favorites", suffix, "");
				parse500px(Client.get500pxPics(ctx, feature, user, 1, 100, 4), rating, votes, photos);
				break;
			case 5:
				// album_list holds bucket ids separated by single spaces; the local sources return
				// early, so they never write a lastWeb time.
				loadLocalPhotos(ctx, Arrays.asList(get(p, "album_list", suffix, "").split(" ")), null, photos);
				return photos;
			case 51:
				String selected = get(p, "selected_photo", suffix, "");
				if (selected.length() > 0)
					loadLocalPhotos(ctx, null, Uri.parse(selected), photos);
				return photos;
			case 6:
				JSONArray pa = new JSONObject(Client.getPanoramioPics(ctx, get(p, "panoramio_size", suffix, "medium"), "public", 50,
						Integer.parseInt(get(p, "panoramio_radius", suffix, "10")), lat, lon)).getJSONArray("photos");
				for (int i = 0; i < pa.length(); i++) {
					JSONObject o = pa.getJSONObject(i);
					// Ids get a source prefix (pa_, ig_, da_, wa_, ge_, px_) that getRealPhotoUrl
					// later maps back to a web page.
					photos.add(photo("pa_" + o.get("photo_id"), o.getString("photo_file_url"), o.getString("photo_title") + " by " + o.getString("owner_name")));
				}
				break;
			case 7:
				JSONArray ig = new JSONObject(Client.getInstagramPics(ctx, get(p, "instagram_type", suffix, "popular"), lat, lon)).getJSONArray("data");
				for (int i = 0; i < ig.length(); i++) {
					JSONObject o = ig.getJSONObject(i);
					// Trailing slashes are stripped so that the last path segment of the link is
					// the id: ".../p/abc/" gives "ig_abc".
					String link = o.getString("link").replaceAll("/+$", "");
					// A post without a caption object gets the fallback title text before " by ".
					JSONObject caption = o.optJSONObject("caption");
					photos.add(photo("ig_" + link.substring(link.lastIndexOf('/') + 1), o.getJSONObject("images").getJSONObject("standard_resolution").getString("url"),
							(caption != null ? caption.getString("text") : "Instagram") + " by " + o.getJSONObject("user").getString("username")));
				}
				break;
			case 13:
				String rss = Client.getDeviantPicsSearch(ctx, URLEncoder.encode(get(p, "deviant_term", suffix, ""), "UTF-8"), get(p, "deviant_category", suffix, "all"));
				// An answer that is not RSS is thrown with its body as the message; the catch logs
				// it and returns an empty set.
				if (!rss.contains("<rss"))
					throw new IllegalStateException(rss);
				// DOTALL lets each item span lines; tag returns "" for a missing element, so an
				// item without a media:content url still gives a Photo, with an empty url.
				Matcher m = RSS_ITEM.matcher(rss);
				while (m.find()) {
					String link = tag(m.group(1), "<link>(.*?)</link>").replaceAll("/+$", "");
					photos.add(photo("da_" + link.substring(link.lastIndexOf('/') + 1), tag(m.group(1), "<media:content url=\"([^\"]+)\""),
							tag(m.group(1), "<title>(.*?)</title>") + " by " + tag(m.group(1), "<media:credit[^>]*>(.*?)</media:credit>")));
				}
				break;
			case 14:
			case 15:
				// Both calls answer with a bare JSON array; the id joins artistUrl and url with
				// "_", which getRealPhotoUrl splits back into a path.
				JSONArray wa = new JSONArray(selectby == 14 ? Client.getWIKIART(ctx, "popular-paintings", get(p, "wikiart_time", suffix, "alltime"), "1")
						: Client.getWIKIARTSearch(ctx, get(p, "wikiart_search", suffix, "")));
				for (int i = 0; i < wa.length(); i++) {
					JSONObject o = wa.getJSONObject(i);
					photos.add(photo("wa_" + o.getString("artistUrl") + "_" + o.getString("url"), o.getString("image"), o.getString("title") + " by " + o.getString("artistName")));
				}
				break;
			case 16:
				// Each answer names the next request through nextApi. The chain starts with null
				// and stops after ten photos, or as soon as a slug repeats, which ends a loop in
				// the chain.
				String api = null;
				Set<String> seen = new HashSet<String>();
				for (int i = 0; i < 10; i++) {
					JSONObject o = new JSONObject(Client.getGoogleEarth(ctx, api));
					if (!seen.add(o.getString("slug")))
						break;
					photos.add(photo("ge_" + o.getString("slug"), o.getString("photoUrl"),
							o.getString("region") + ", " + o.getString("country") + " by " + o.getString("attribution")));
					api = o.getString("nextApi");
				}
				break;
			}
			// Marks when this selector last loaded from the web; it is reached only when every
			// step above succeeded.
			p.edit().putLong("lastWeb" + selector, System.currentTimeMillis()).commit();
		} catch (Exception e) {
			Log.e(TAG, "No photos for " + suffix + ": " + e, e);
			// Clearing drops any photos added before the failure, so callers get either the whole
			// set or nothing.
			photos.clear();
		}
		return photos;
	}

	private static String tag(String text, String regex) {
		// Compiled on each call; it gives the first capture group of the first match, trimmed, or
		// "" when nothing matches.
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return m.find() ? m.group(1).trim() : "";
	}

	private static Photo photo(String id, String url, String title) {
		Photo photo = new Photo();
		photo.id = id;
		photo.url = url;
		photo.title = title;
		return photo;
	}

	/** 500px photos at or above the minimum rating and votes. */
	private static void parse500px(String res, int rating, int votes, Set<Photo> photos) throws Exception {
		JSONArray list = new JSONObject(res).getJSONArray("photos");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			// A missing rating or votes_count counts as 0, so such a photo passes only when that
			// minimum is 0.
			if (o.optDouble("rating", 0) >= rating && o.optInt("votes_count", 0) >= votes)
				photos.add(photo("px_" + o.get("id"), o.getString("image_url"), o.getString("name") + " by " + o.getJSONObject("user").getString("fullname")));
		}
	}

	/** The media store's images in the given buckets, or the one image at uri. */
	private static void loadLocalPhotos(Context ctx, List<String> buckets, Uri uri, Set<Photo> photos) {
		// With a uri, only that row is queried and every row is accepted; otherwise all external
		// images are scanned and filtered by bucket id here.
		Cursor c = ctx.getContentResolver().query(uri != null ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID }, null, null, null);
		if (c == null)
			return;
		while (c.moveToNext()) {
			if (buckets == null || buckets.contains(c.getString(2))) {
				// The media store _ID becomes the id, so local ids have no source prefix and
				// getRealPhotoUrl gives "" for them; the title is the file name.
				Photo photo = photo(c.getString(0), null, new File(c.getString(1)).getName());
				photo.path = c.getString(1);
				photo.uri = uri != null ? uri : Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.id);
				photos.add(photo);
			}
		}
		c.close();
	}

	private static File cacheDir(String selector) {
		try {
			// URL-encoding turns the selector into one path segment: "tags:cat:0:0" becomes
			// "tags%3Acat%3A0%3A0".
			return new File(Utils.getUserDir() + Utils.IMAGE_CACHE_DIR + "/" + URLEncoder.encode(selector, "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The cached photos of a selector, newest first, at most max. */
	public static List<Photo> getPhotosFromCache(String selector, int max) {
		List<Photo> photos = new ArrayList<Photo>();
		File[] files = cacheDir(selector).listFiles();
		if (files == null)
			return photos;
		// Sorting by lastModified, descending, puts the most recent downloads first before max is
		// applied.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File f : files) {
			if (photos.size() >= max)
				break;
			String name = f.getName();
			// Names follow the title_id_1.ext pattern written by loadFromWebOrCache. The title
			// holds no "_", so the first "_" ends it and the last one comes before the "1":
			// "Sunset by Ann_px_123_1.jpg" gives title "Sunset by Ann" and id "px_123".
			int last = name.lastIndexOf('_'), first = name.indexOf('_');
			// Names without two distinct underscores, and downloads still in progress, are
			// skipped.
			if (first < 0 || first == last || name.endsWith(".tmp"))
				continue;
			// Cached photos get no url, so loadFromWebOrCache works from their path alone.
			Photo photo = photo(name.substring(first + 1, last), null, name.substring(0, first));
			photo.path = f.getPath();
			photos.add(photo);
		}
		return photos;
	}

	/**
	 * Makes sure the photo is on the device and sets its path. Returns true when it was there
	 * already, false when it had to be loaded from the web (or could not be).
	 */
	public static boolean loadFromWebOrCache(Photo photo, Context ctx, String suffix) {
		// A false result does not mean failure: callers check photo.path, which is set only after
		// a download has finished.
		if (photo.path != null && new File(photo.path).exists())
			return true;
		if (photo.url == null)
			return false;
		// The file goes into the directory of the suffix's current selector, so the same photo
		// under another selector is downloaded again.
		File dir = cacheDir(getCurrentPicsSelector(suffix, ctx));
		dir.mkdirs();
		String file = photo.url.substring(photo.url.lastIndexOf('/') + 1);
		// The extension is the url's final segment from its last dot on, with other characters
		// dropped: ".../img.png" gives ".png". A segment with no dot after its first character
		// gives ".jpg".
		String ext = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : ".jpg";
		// Underscores and slashes in the title become spaces, so the name stays a single file and
		// getPhotosFromCache can find where the title ends.
		String title = photo.title == null ? "Photo" : photo.title.replaceAll("[_/\\\\]", " ");
		File f = new File(dir, title + "_" + photo.id + "_1" + ext);
		if (f.exists()) {
			photo.path = f.getPath();
			return true;
		}
		// Writing to a .tmp name and then moving means the final name exists only for a complete
		// file; the cache listing skips .tmp files, and a failure deletes the partial one.
		File tmp = new File(dir, f.getName() + ".tmp");
		try (InputStream in = new URL(photo.url).openStream()) {
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			photo.path = f.getPath();
		} catch (Exception e) {
			tmp.delete();
			Log.e(TAG, "Unable to load " + photo.url + ": " + e);
		}
		return false;
	}

	/**
	 * The next photo for widget id, in order or at random, loaded, other than the one it shows;
	 * writes nextPhotoIndex and lastTime. Without a photo that loads, a photo with an empty path.
	 */
	public static Photo getNextPhoto(String id, List<Photo> pics, Context ctx) {
		SharedPreferences p = prefs(ctx);
		// nextPhotoIndex is stored as a string and points at the photo after the one last
		// returned.
		int index = Integer.parseInt(p.getString("nextPhotoIndex" + id, "0"));
		for (int tries = 0; pics != null && tries < pics.size(); tries++) {
			// Each try takes one photo, so at most pics.size() photos are tried. In order, with 5
			// photos and a stored "7", index 2 is tried and "3" is stored on success; at random,
			// the same photo may be tried twice.
			index = p.getBoolean("randomize_w" + id, false) ? RANDOM.nextInt(pics.size()) : index % pics.size();
			Photo photo = pics.get(index++);
			loadFromWebOrCache(photo, ctx, "_w" + id);
			// The cache may list the photos in another order than the web did: never the same one again.
			boolean shown = pics.size() > 1 && p.getString("current_widget_photo" + id, "").equals(photo.path);
			// With a single photo the repeat check is off, so it may be shown again; a photo whose
			// download failed keeps a null path and is passed over.
			if (photo.path != null && new File(photo.path).exists() && !shown) {
				p.edit().putString("nextPhotoIndex" + id, String.valueOf(index)).putLong("lastTime" + id, System.currentTimeMillis()).commit();
				return photo;
			}
		}
		// When every try failed, or pics is null or empty, callers get a Photo whose path is ""
		// instead of null.
		Photo none = new Photo();
		none.path = "";
		return none;
	}

	/** The web page of a photo from its id; "" for a photo with none, such as a local one. */
	public static String getRealPhotoUrl(String id) {
		// String.valueOf turns a null id into "null", which has no "_" and so gives ""; the split
		// keeps everything after the first "_" together.
		String[] parts = String.valueOf(id).split("_", 2);
		if (parts.length < 2)
			return "";
		switch (parts[0]) {
		case "px": return "https://500px.com/photo/" + parts[1];
		case "pa": return "http://www.panoramio.com/photo/" + parts[1];
		case "ig": return "https://instagram.com/p/" + parts[1] + "/";
		case "da": return "http://www.deviantart.com/art/" + parts[1];
		// "wa_artist-x_painting-y" gives ".../en/artist-x/painting-y": the first "_" of the rest
		// separates the artist from the painting.
		case "wa": return "http://www.wikiart.org/en/" + parts[1].replaceFirst("_", "/");
		case "ge": return "https://earthview.withgoogle.com/" + parts[1];
		}
		return "";
	}

	/** The weather and the place at the device's last known location. */
	public static void getWeather(Context ctx) {
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			Location loc = null;
			// Of the three providers' last known fixes, the one with the newest time stamp wins.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (loc == null || l.getTime() > loc.getTime()))
					loc = l;
			}
			// Without any last known fix, nothing is stored and no request is made.
			if (loc == null)
				return;
			// The location is stored before the weather request, so it is kept even when the
			// weather call fails.
			prefs(ctx).edit().putFloat("lat", (float) loc.getLatitude()).putFloat("lon", (float) loc.getLongitude()).commit();
			JSONObject o = new JSONObject(Client.getWundergroundWeather(ctx, loc)).getJSONObject("current_observation");
			prefs(ctx).edit().putString("weatherText", o.getString("weather"))
					.putString("address", o.getJSONObject("display_location").getString("full"))
					.putLong("lastWeather", System.currentTimeMillis()).commit();
		} catch (Exception e) {
			Log.e(TAG, "No weather: " + e, e);
		}
	}

	public static Bitmap decodeFromPathOrUri(Photo photo, BitmapFactory.Options options, Context ctx) {
		if (photo == null)
			return null;
		// A file path wins over a content uri; with inJustDecodeBounds set, the decoders fill only
		// the options' size fields and return null.
		if (photo.path != null && new File(photo.path).exists())
			return BitmapFactory.decodeFile(photo.path, options);
		if (photo.uri != null) {
			try (InputStream in = ctx.getContentResolver().openInputStream(photo.uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return null;
	}

	/** Decodes the photo at a sample size that keeps it at least scale times its size. */
	private static Bitmap decodeScaled(Photo photo, float scale, Context ctx) {
		BitmapFactory.Options options = Utils.getBitmapFactoryOptions();
		options.inSampleSize = 1;
		// Picks the largest power-of-two sample that keeps the image at least scale times its
		// size: scale 0.3 gives 2 (half size), 0.25 gives 4, and 1 or more gives 1.
		while (scale * options.inSampleSize * 2 <= 1)
			options.inSampleSize *= 2;
		return decodeFromPathOrUri(photo, options, ctx);
	}

	/** The whole photo scaled to fit inside width x height. */
	public static Bitmap fitInside(int photoWidth, int photoHeight, int width, int height, Photo photo, Context ctx) {
		// The smaller ratio fits both sides: 4000×3000 into 800×800 gives 0.2 and 800×600. The
		// decode at sample 4 yields 1000×750, which is then scaled down; Math.max keeps each side
		// at least 1 pixel.
		float scale = Math.min((float) width / photoWidth, (float) height / photoHeight);
		Bitmap b = decodeScaled(photo, scale, ctx);
		return b == null ? null : Bitmap.createScaledBitmap(b, Math.max(1, Math.round(photoWidth * scale)), Math.max(1, Math.round(photoHeight * scale)), true);
	}

	/** The photo scaled and cropped around its centre to fill width x height. */
	public static Bitmap fill(int photoWidth, int photoHeight, int width, int height, Photo photo, Context ctx) {
		// The larger ratio covers both sides; the excess is cropped off below.
		float scale = Math.max((float) width / photoWidth, (float) height / photoHeight);
		Bitmap b = decodeScaled(photo, scale, ctx);
		if (b == null)
			return null;
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The ratio is recomputed from the decoded bitmap, whose size the sample size has changed.
		// Decoded 1000×750 into 400×400 gives s 0.533 and a 750×750 source rect at x 125, y 0,
		// which is the centre square.
		float s = Math.max((float) width / b.getWidth(), (float) height / b.getHeight());
		int w = Math.round(width / s), h = Math.round(height / s);
		int x = (b.getWidth() - w) / 2, y = (b.getHeight() - h) / 2;
		new Canvas(out).drawBitmap(b, new Rect(x, y, x + w, y + h), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/** The layouts for num photos from R.raw.collage: each a list of [left, top, right, bottom] fractions. */
	public static JSONArray getCollageRectsArray(int num, Context ctx) throws Exception {
		if (collageLayouts == null) {
			// The "\A" delimiter makes the whole resource a single token, read as one JSON object
			// keyed by photo count.
			try (Scanner s = new Scanner(ctx.getResources().openRawResource(R.raw.collage), "UTF-8")) {
				collageLayouts = new JSONObject(s.useDelimiter("\\A").next());
			}
		}
		// A count with no layouts throws JSONException.
		return collageLayouts.getJSONArray(String.valueOf(num));
	}

	/** A small preview of one layout: its cells light on a dark ground. */
	public static Bitmap getCollageTemplateBitmap(int w, int h, JSONArray layouts, int position, int num, Context ctx) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(Color.DKGRAY);
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		try {
			JSONArray layout = layouts.getJSONArray(position);
			for (int i = 0; i < layout.length(); i++)
				canvas.drawRect(new Rct(layout.getJSONArray(i)).toRect(w, h, Math.max(2, w / 30)), paint);
		} catch (Exception e) {
			// A bad layout is logged, and the preview is returned as far as it was drawn.
			Log.e(TAG, e.toString());
		}
		return b;
	}

	/**
	 * The collage of widget id: its layout for the chosen photo count filled with the next photos,
	 * with the gap between them. Null without photos.
	 */
	public static Bitmap getCollage(List<Photo> pics, int width, int height, String id, Context ctx) throws Exception {
		if (pics == null || pics.isEmpty())
			return null;
		SharedPreferences p = prefs(ctx);
		// Photo count and gap are string settings per widget, each defaulting to 4; the count
		// selects the group of layouts.
		int num = Integer.parseInt(p.getString("collage_w" + id, "4"));
		int gap = Integer.parseInt(p.getString("gap_w" + id, "4"));
		JSONArray layouts = getCollageRectsArray(num, ctx);
		PicInfo info = new PicInfo();
		info.bgColor = p.getInt("gap_color_w" + id, Color.BLACK);
		// "2" changes the layout with the photos; "1" keeps the chosen one.
		info.collage_layout_num = p.getString("collage_change_type_w" + id, "1").equals("2") ? RANDOM.nextInt(layouts.length())
				: Math.min(p.getInt("collage_layout_num" + num, 0), layouts.length() - 1);
		info.photos = new ArrayList<Photo>();
		info.rcts = new ArrayList<Rct>();
		info.b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(info.b);
		canvas.drawColor(info.bgColor);
		JSONArray layout = layouts.getJSONArray(info.collage_layout_num);
		for (int i = 0; i < layout.length(); i++) {
			Rct rct = new Rct(layout.getJSONArray(i));
			// Each cell calls getNextPhoto, so the cells take successive photos and the widget's
			// stored position moves on by at least one per cell.
			rct.photo = getNextPhoto(id, pics, ctx);
			Rect r = rct.toRect(width, height, gap);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the full photo size that fill needs without loading the
			// pixels.
			options.inJustDecodeBounds = true;
			decodeFromPathOrUri(rct.photo, options, ctx);
			// A cell whose photo did not decode, such as the placeholder with an empty path, keeps
			// the gap colour.
			if (options.outWidth > 0 && r.width() > 0 && r.height() > 0)
				canvas.drawBitmap(fill(options.outWidth, options.outHeight, r.width(), r.height(), rct.photo, ctx), r.left, r.top, null);
			info.rcts.add(rct);
			info.photos.add(rct.photo);
		}
		return info.b;
	}

	// The values of each filter: name (stored as <name><id>), label, slider maximum, default.
	private static final Object[][] FILTERS = { {},
			{ "brightness", R.string.brightness, 200, 100, "contrast", R.string.contrast, 200, 100 },
			{ "vignette", R.string.amount, 100, 60 },
			{ "focus", R.string.focus, 100, 40, "blur", R.string.blur, 20, 6 },
			{ "colortone", R.string.tone, 360, 30 },
			{ "saturation", R.string.saturation, 200, 160 },
			{ "posterize", R.string.levels_per_color, 16, 4 },
			{ "threshold", R.string.white_threshold, 255, 128 },
			{ "hue", R.string.hue, 360, 90 } };

	/** The bitmap drawn through filter with the values stored for widget id. */
	public static Bitmap filterBitmap(Bitmap b, int filter, String id, SharedPreferences prefs) {
		// Each row of FILTERS holds four slots per value, so brightness and contrast give two
		// values, read from keys such as "brightness" plus the id, with a default of 100.
		int[] values = new int[FILTERS[filter].length / 4];
		for (int i = 0; i < values.length; i++)
			values[i] = prefs.getInt((String) FILTERS[filter][i * 4] + id, (Integer) FILTERS[filter][i * 4 + 3]);
		return filter(b, filter, values);
	}

	private static Bitmap filter(Bitmap b, int filter, int[] v) {
		int w = b.getWidth(), h = b.getHeight();
		// Works on a copy of the pixels: the source bitmap is left as it is and a new one is
		// returned.
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		ColorMatrix m = new ColorMatrix();
		switch (filter) {
		case 1:
			// c scales each channel about mid-grey and t shifts it. Contrast 150 with brightness
			// 100 gives c 1.5 and t −64, so 128 stays 128 and 200 becomes 236; brightness 150 at
			// contrast 100 adds 64.
			float c = v[1] / 100f, t = (1 - c) * 128 + (v[0] - 100) * 1.28f;
			m.set(new float[] { c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0 });
			break;
		case 4:
			// Greys the pixel first, then multiplies each channel by a tone of hue v[0] at half
			// saturation; at hue 0 the tone is full red with about half green and blue, so grey
			// 200 becomes about (200, 100, 100).
			m.setSaturation(0);
			int tone = Color.HSVToColor(new float[] { v[0], 0.5f, 1 });
			m.postConcat(new ColorMatrix(new float[] { Color.red(tone) / 255f, 0, 0, 0, 0, 0, Color.green(tone) / 255f, 0, 0, 0, 0, 0, Color.blue(tone) / 255f, 0, 0, 0, 0, 0, 1, 0 }));
			break;
		case 5:
			// A value of 100 keeps the colours, 0 greys them, and 160, the default, boosts them by
			// 1.6.
			m.setSaturation(v[0] / 100f);
			break;
		case 8:
			double a = Math.toRadians(v[0]);
			float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
			// At 0 degrees cos is 1 and sin is 0, which makes this matrix the identity.
			m.set(new float[] { 0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
					0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
					0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0, 0, 0, 0, 1, 0 });
			break;
		}
		float[] a = m.getArray();
		// The blurred copy is made only for the focus filter, with a radius of at least 1.
		int[] blurred = filter == 3 ? blur(b, Math.max(1, v[1])) : null;
		double cx = w / 2.0, cy = h / 2.0, maxd = Math.hypot(cx, cy);
		// Used only by posterize; a minimum of 2 keeps levels − 1 from being 0.
		int levels = Math.max(2, v[0]);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x, p = px[i];
				float r = Color.red(p), g = Color.green(p), bl = Color.blue(p);
				// d is the distance from the centre as a fraction of the half-diagonal: 0 at the
				// centre, 1 at the corners.
				double d = Math.hypot(x - cx, y - cy) / maxd;
				switch (filter) {
				case 2: // darker towards the corners
					// Amount 60 leaves the centre unchanged, scales halfway out by 0.85 and the
					// corners by 0.4.
					float f = (float) (1 - v[0] / 100.0 * d * d);
					r *= f; g *= f; bl *= f;
					break;
				case 3: // sharp inside the focus circle, blurred outside it
					// k rises from 0 at radius v[0]/100 to 1 a quarter further out: focus 40 is
					// sharp out to 0.4 and fully blurred from 0.65.
					float k = (float) Math.min(1, Math.max(0, (d - v[0] / 100.0) * 4));
					int q = blurred[i];
					r += (Color.red(q) - r) * k; g += (Color.green(q) - g) * k; bl += (Color.blue(q) - bl) * k;
					break;
				case 6:
					// Each channel snaps to one of levels evenly spaced values: at 4 levels the
					// step is 85, so 100 becomes 85.
					r = Math.round(r * (levels - 1) / 255) * 255f / (levels - 1);
					g = Math.round(g * (levels - 1) / 255) * 255f / (levels - 1);
					bl = Math.round(bl * (levels - 1) / 255) * 255f / (levels - 1);
					break;
				case 7:
					// A weighted luminance at or above the threshold gives white, anything below
					// gives black.
					r = g = bl = 0.299f * r + 0.587f * g + 0.114f * bl >= v[0] ? 255 : 0;
					break;
				default:
					// Only the colour rows of the 4×5 matrix apply, with their offsets; alpha is
					// taken from the source pixel below.
					float r2 = a[0] * r + a[1] * g + a[2] * bl + a[4], g2 = a[5] * r + a[6] * g + a[7] * bl + a[9];
					bl = a[10] * r + a[11] * g + a[12] * bl + a[14];
					r = r2; g = g2;
				}
				px[i] = Color.argb(Color.alpha(p), clamp(r), clamp(g), clamp(bl));
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	private static int clamp(float v) {
		// Rounds and limits to 0–255, so matrix results outside that range saturate.
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	/** The pixels of b blurred by scaling it down by radius and back up. */
	private static int[] blur(Bitmap b, int radius) {
		int w = b.getWidth(), h = b.getHeight();
		// Radius 6 on a 600 px wide bitmap scales it to 100 px and back, averaging blocks of about
		// 6 px.
		Bitmap small = Bitmap.createScaledBitmap(b, Math.max(1, w / radius), Math.max(1, h / radius), true);
		int[] px = new int[w * h];
		Bitmap.createScaledBitmap(small, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	/**
	 * Shows a slider for each value of the filter and a live preview of the widget's photo (a
	 * plain sample without one); OK stores the values under <name><id>.
	 */
	public static void showFilterDialog(String key, final int filter, final String id, Activity activity) {
		if (filter <= 0 || filter >= FILTERS.length)
			return;
		final SharedPreferences p = prefs(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.seekbar_dialog, null);
		final ImageView preview = (ImageView) view.findViewById(R.id.preview_img);
		Photo current = new Photo();
		current.path = p.getString("current_widget_photo" + id, "");
		// The widget's current photo is decoded at a quarter of its size for a fast preview;
		// without one, a 160×120 gradient is used instead.
		Bitmap photo = decodeScaled(current, 0.25f, activity);
		if (photo == null) {
			photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			for (int x = 0; x < 160; x++)
				for (int y = 0; y < 120; y++)
					photo.setPixel(x, y, Color.rgb(x * 255 / 160, y * 255 / 120, 160));
		}
		final Bitmap sample = photo;
		final int[] labels = { R.id.option1, R.id.option2, R.id.option3 };
		final int[] bars = { R.id.seekBar1, R.id.seekBar2, R.id.seekBar3 };
		// n is 1 to 3: the layout has three label and slider pairs, and the rows beyond n are
		// hidden.
		final int n = FILTERS[filter].length / 4;
		final SeekBar[] seekBars = new SeekBar[n];
		final Runnable update = new Runnable() {
			public void run() {
				int[] values = new int[n];
				for (int i = 0; i < n; i++)
					values[i] = seekBars[i].getProgress();
				preview.setImageBitmap(filter(sample, filter, values));
			}
		};
		for (int i = 0; i < 3; i++) {
			TextView label = (TextView) view.findViewById(labels[i]);
			SeekBar bar = (SeekBar) view.findViewById(bars[i]);
			if (i >= n) {
				label.setVisibility(View.GONE);
				bar.setVisibility(View.GONE);
				continue;
			}
			label.setText((Integer) FILTERS[filter][i * 4 + 1]);
			bar.setMax((Integer) FILTERS[filter][i * 4 + 2]);
			// The progress is set before the listener, so setup triggers no preview; update runs
			// once after the loop, when every slider in use is in seekBars.
			bar.setProgress(p.getInt((String) FILTERS[filter][i * 4] + id, (Integer) FILTERS[filter][i * 4 + 3]));
			seekBars[i] = bar;
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each change reruns the whole filter on the sample, so the preview follows
					// the slider as it moves.
					update.run();
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
		update.run();
		new AlertDialog.Builder(activity).setTitle(R.string.photo_filter).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = p.edit();
						for (int i = 0; i < n; i++)
							editor.putInt((String) FILTERS[filter][i * 4] + id, seekBars[i].getProgress());
						editor.commit();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
