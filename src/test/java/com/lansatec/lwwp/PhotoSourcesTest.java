/*
 * Drives PhotoUtils through each photo source with settings written under the suffix _w7, and
 * reads back the ids of the fetched photos. The cache tests switch the stub network between WIFI
 * and mobile, start CacheService and count what it stored for the current selector. Two of those
 * tests cut WIFI from inside the log stream as soon as the service logs that it is loading. The
 * last tests step through the next photo in order and at random, and map each id prefix to its
 * page on the source.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidHost;
import stubs.MediaStoreStandIn;

/** Each source's photos as its settings select them, the cache, the next photo. */
public class PhotoSourcesTest extends AppTest {
	/** Stores the settings of widget 7 and fetches its photos: their ids. */
	List<String> fetch(String... settings) {
		// clear wipes every stored value first, so settings and selectors from the previous fetch
		// don't leak into this one.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (int i = 0; i < settings.length; i += 2)
			editor.putString(settings[i] + "_w7", settings[i + 1]);
		editor.commit();
		List<String> ids = new ArrayList<>();
		// Ids carry a source prefix such as px_, pa_, ig_, da_, wa_ or ge_, while local photos are
		// plain media ids.
		for (Photo photo : PhotoUtils.fetchPhotoIds("_w7", c))
			ids.add(photo.id);
		return ids;
	}

	static String bucket(String album) {
		// The album setting takes this value: the hash code of the lower-cased absolute folder
		// path, as text.
		return String.valueOf(new File(MediaStoreStandIn.folder, album).getAbsolutePath().toLowerCase().hashCode());
	}

	@Test
	public void eachSourceGivesThePhotosItsSettingsSelect() throws Exception {
		assertEquals(List.of("px_105", "px_110"), fetch("selectby", "1", "feature", "popular", "categories", "Landscapes,Travel", "rating", "85", "votes", "200"));
		// A successful web fetch records its time under lastWeb plus the current selector; the
		// error case below leaves that value at 0.
		assertTrue(prefs.getLong("lastWeb" + prefs.getString("currentPicsSelector_w7", ""), 0) > 0);
		assertEquals(List.of("px_111", "px_101"), fetch("selectby", "2", "tags", "red"));
		assertEquals(List.of("px_110", "px_103", "px_107"), fetch("selectby", "3"));
		// The weather source also stores the weather text and the place name in shared
		// preferences.
		assertEquals("Partly Cloudy", prefs.getString("weatherText", ""));
		assertEquals("Zagreb, Croatia", prefs.getString("address", ""));
		assertEquals(List.of("px_102", "px_112"), fetch("selectby", "4", "tagcolor", "blue"));
		assertEquals(List.of("pa_101", "pa_102", "pa_103", "pa_111", "pa_104"), fetch("selectby", "6", "panoramio_radius", "10"));
		// A 1 km radius leaves only the nearest of the five photos found within 10 km.
		assertEquals(List.of("pa_101"), fetch("selectby", "6", "panoramio_radius", "1"));
		assertEquals(List.of("ig_c101", "ig_c102", "ig_c103"), fetch("selectby", "7", "instagram_type", "nearby"));
		assertEquals(12, fetch("selectby", "7", "instagram_type", "popular").size());
		assertEquals(List.of("px_112", "px_108", "px_104"), fetch("selectby", "8", "author", "Dan Wu"));
		assertEquals(List.of("px_105", "px_101", "px_109"), fetch("selectby", "10", "user", "ann"));
		assertEquals(List.of("px_111", "px_110", "px_102", "px_103", "px_107", "px_106"), fetch("selectby", "11", "user_following", "ann"));
		assertEquals(List.of("px_112", "px_103", "px_107"), fetch("selectby", "12", "user_favorites", "1"));
		assertEquals(List.of("da_red-roofs-101"), fetch("selectby", "13", "deviant_term", "red", "deviant_category", "photography/urban"));
		// Only the first three photos of the answer are compared.
		assertEquals(List.of("wa_ann_orange-sunset", "wa_dan_black-cat", "wa_ann_red-roofs"), fetch("selectby", "14", "wikiart_time", "alltime").subList(0, 3));
		assertEquals(List.of("wa_dan_black-cat"), fetch("selectby", "15", "wikiart_search", "cat"));
		assertEquals(10, fetch("selectby", "16").size());
		assertEquals(List.of("1", "2"), fetch("selectby", "5", "album_list", bucket("Camera")));
		assertTrue(prefs.getString("currentPicsSelector_w7", "").contains("local_albums"));
		assertEquals(List.of("3"), fetch("selectby", "51", "selected_photo", "content://media/external/images/media/3"));
	}

	@Test
	public void weatherWordsWithTheTimeOfDay() throws Exception {
		fetch("selectby", "3");
		// The selector text joins the source name, the lower-cased weather words and two numbers.
		assertEquals("weather:partly,cloudy:0:0", prefs.getString("currentPicsSelector_w7", ""));
		prefs.edit().putBoolean("use_time_of_day_w7", true).commit();
		PhotoUtils.fetchPhotoIds("_w7", c);
		assertTrue(prefs.getString("currentPicsSelector_w7", "").matches("weather:(night|morning|day|evening),partly,cloudy:0:0"));
	}

	@Test
	public void anErrorAnswerGivesNoPhotos() throws Exception {
		assertEquals(List.of(), fetch("selectby", "10", "user", "nobody"));
		assertEquals(List.of(), fetch("selectby", "13", "deviant_term", "red", "deviant_category", "/"));
		assertEquals(0, prefs.getLong("lastWeb" + prefs.getString("currentPicsSelector_w7", ""), 0));
	}

	int cacheFreshToday(boolean wifi, boolean wifiOnly) throws Exception {
		AndroidHost.setUp(wifi);
		fetch("selectby", "1", "feature", "fresh_today", "categories", "All");
		prefs.edit().putBoolean("wifi_only", wifiOnly).commit();
		c.startService(new Intent(c, CacheService.class).putExtra("what", "_w7"));
		AndroidHost.runServices();
		// Counts up to 100 cached photos for the selector that the fetch above stored.
		return PhotoUtils.getPhotosFromCache(PhotoUtils.getCurrentPicsSelector("_w7", c), 100).size();
	}

	@Test
	public void cacheServiceLoadsTenOnWifiThreeOffItNoneWithWifiOnly() throws Exception {
		assertEquals(10, cacheFreshToday(true, false));
	}

	@Test
	public void cacheServiceLoadsThreeOffWifi() throws Exception {
		assertEquals(3, cacheFreshToday(false, false));
	}

	@Test
	public void cacheServiceLoadsNoneOffWifiWithWifiOnly() throws Exception {
		assertEquals(0, cacheFreshToday(false, true));
	}

	/** As cacheFreshToday on WIFI, which drops once the first photo is loaded. */
	int cacheAsWifiDrops(boolean wifiOnly) throws Exception {
		// Replaces Robolectric's log stream with one that discards output but turns WIFI off at
		// the first line containing "Loading for:".
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.contains("Loading for:"))
					AndroidHost.wifi(false);
			}
		};
		try {
			return cacheFreshToday(true, wifiOnly);
		} finally {
			// Resetting the stream keeps this hook out of later tests.
			ShadowLog.stream = null;
		}
	}

	@Test
	public void cacheServiceLoadsThreeWhenWifiDrops() throws Exception {
		assertEquals(3, cacheAsWifiDrops(false));
	}

	@Test
	public void cacheServiceStopsWhenWifiDropsWithWifiOnly() throws Exception {
		// With WIFI only, the service stops after the photo it was loading when WIFI dropped.
		assertEquals(1, cacheAsWifiDrops(true));
	}

	@Test
	public void nextPhotoInOrderAndAtRandom() throws Exception {
		fetch("selectby", "2", "tags", "red");
		List<Photo> pics = new ArrayList<>(PhotoUtils.fetchPhotoIds("_w7", c));
		assertEquals("px_111", PhotoUtils.getNextPhoto("7", pics, c).id);
		assertTrue(System.currentTimeMillis() - prefs.getLong("lastTime7", 0) < 60000);
		assertEquals("px_101", PhotoUtils.getNextPhoto("7", pics, c).id);
		Photo again = PhotoUtils.getNextPhoto("7", pics, c);
		assertEquals("px_111", again.id);
		// After px_111, px_101 and px_111 again, the stored index is 1, because the two photos
		// wrap around.
		assertEquals("1", prefs.getString("nextPhotoIndex7", ""));
		assertTrue(new File(again.path).getName().equals("Red Flower by Cara Diaz_px_111_1.jpg"));
		assertTrue(PhotoUtils.loadFromWebOrCache(again, c, "_w7"));

		fetch("selectby", "1", "feature", "fresh_today", "categories", "All");
		prefs.edit().putBoolean("randomize_w7", true).commit();
		pics = new ArrayList<>(PhotoUtils.fetchPhotoIds("_w7", c));
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 12; i++)
			seen.add(PhotoUtils.getNextPhoto("7", pics, c).id);
		assertTrue(seen.size() > 1);
		// An empty list gives a photo with an empty path rather than null or an exception.
		assertEquals("", PhotoUtils.getNextPhoto("7", new ArrayList<>(), c).path);
	}

	@Test
	public void realPhotoUrlPerSource() {
		assertEquals("https://500px.com/photo/105", PhotoUtils.getRealPhotoUrl("px_105"));
		assertEquals("http://www.panoramio.com/photo/101", PhotoUtils.getRealPhotoUrl("pa_101"));
		assertEquals("https://instagram.com/p/c101/", PhotoUtils.getRealPhotoUrl("ig_c101"));
		assertEquals("http://www.deviantart.com/art/red-roofs-101", PhotoUtils.getRealPhotoUrl("da_red-roofs-101"));
		assertEquals("http://www.wikiart.org/en/ann/red-roofs", PhotoUtils.getRealPhotoUrl("wa_ann_red-roofs"));
		assertEquals("https://earthview.withgoogle.com/zagreb-croatia-101", PhotoUtils.getRealPhotoUrl("ge_zagreb-croatia-101"));
		// A local media id has no source prefix and maps to empty text.
		assertEquals("", PhotoUtils.getRealPhotoUrl("3"));
	}
}
