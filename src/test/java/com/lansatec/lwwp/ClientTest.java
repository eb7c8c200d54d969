/*
 * Checks each Client request against stub services that answer with fixed photo data: which items
 * come back, in what order, and the error text when a request fails. The helpers pull one field
 * out of each photo in a JSON array, or collect the first group of every regex match in a text
 * answer. The error test stops the stub services and always restarts them in a finally block, so
 * later tests still have servers.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.AndroidHost;
import stubs.HostRunner;
import stubs.StubServices;

/** Each Client method returns the service's answer to its request, or the error text. */
@RunWith(HostRunner.class)
public class ClientTest {
	/**
	 * The exact text Client returns in place of a body when a request fails.
	 */
	static final String ERROR = "Error: Network problem, please retry...";
	Context c;

	@Before
	public void setUp() throws Exception {
		AndroidHost.setUp(true);
		c = AndroidHost.context();
	}

	static List<Object> ids(JSONArray photos, String field) throws Exception {
		List<Object> ids = new ArrayList<>();
		for (int i = 0; i < photos.length(); i++)
			ids.add(photos.getJSONObject(i).get(field));
		return ids;
	}

	static List<String> matches(String text, String regex) {
		List<String> all = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find())
			all.add(m.group(1));
		return all;
	}

	@Test
	public void px500FeedsSelectByFeatureCategoryUserAndPage() throws Exception {
		JSONObject popular = new JSONObject(Client.get500pxPics(c, "popular", "Landscapes", 1, 2, 4));
		// Newest first, as sort=created_at asks.
		assertEquals(List.of(110, 102), ids(popular.getJSONArray("photos"), "id"));
		// total_items counts every match, not just this page: 3 in all, with 2 on page 1 and the
		// last one on page 2 below.
		assertEquals(3, popular.getInt("total_items"));
		assertEquals(List.of(107), ids(new JSONObject(Client.get500pxPics(c, "popular", "Landscapes", 2, 2, 4)).getJSONArray("photos"), "id"));
		// "All..." sends no only: every popular photo.
		assertEquals(9, new JSONObject(Client.get500pxPics(c, "popular", "All", 1, 100, 4)).getInt("total_items"));
		// A number is a user_id, anything else a username.
		String byName = Client.get500pxPics(c, "user", "ann", 1, 20, 4);
		assertEquals(List.of(105, 101, 109), ids(new JSONObject(byName).getJSONArray("photos"), "id"));
		// Asking by user id 1 gives the same body as asking by username, so the stub maps id 1 to
		// that user.
		assertEquals(byName, Client.get500pxPics(c, "user", "1", 1, 20, 4));
		assertEquals(List.of(111, 110, 102, 103, 107, 106), ids(new JSONObject(Client.get500pxPics(c, "user_friends", "ann", 1, 20, 4)).getJSONArray("photos"), "id"));
		assertEquals(List.of(112, 103, 107), ids(new JSONObject(Client.get500pxPics(c, "user_favorites", "ann", 1, 20, 4)).getJSONArray("photos"), "id"));
		// The three-argument form searches by tag or by term, as named in its second argument.
		assertEquals(List.of(111, 101), ids(new JSONObject(Client.get500pxPics(c, "red", "tag", 1)).getJSONArray("photos"), "id"));
		assertEquals(List.of(112, 108, 104), ids(new JSONObject(Client.get500pxPics(c, "Dan Wu", "term", 1)).getJSONArray("photos"), "id"));
		assertEquals("Orange Sunset", new JSONObject(Client.get500pxPicsById(c, "105", 4)).getJSONObject("photo").getString("name"));
	}

	@Test
	public void otherFeedsAnswerWithThePhotosTheirRequestsSelect() throws Exception {
		// Flickr answers in its own shape: a photos object holding a photo array.
		JSONObject flickr = new JSONObject(Client.getFlickrPics(c, 1)).getJSONObject("photos");
		assertEquals("105", flickr.getJSONArray("photo").getJSONObject(0).getString("id"));
		// The DeviantArt answer is RSS text, so titles are read with a regex rather than parsed as
		// JSON.
		assertEquals(List.of("Orange Sunset", "Red Roofs", "Rainy Street"), matches(Client.getDeviantPicsUser(c, "ann"), "<item><title>(.*?)</title>"));

		Location here = new Location("gps");
		here.setLatitude(AndroidHost.LAT);
		here.setLongitude(AndroidHost.LON);
		// The weather is requested for the stub host's fixed location.
		assertEquals("Partly Cloudy", new JSONObject(Client.getWundergroundWeather(c, here)).getJSONObject("current_observation").getString("weather"));
		assertEquals(List.of("101_1", "102_2", "103_3"), ids(new JSONObject(Client.getInstagramPics(c, "nearby", AndroidHost.LAT, AndroidHost.LON)).getJSONArray("data"), "id"));
		assertEquals(12, new JSONObject(Client.getInstagramPics(c, "popular", 0, 0)).getJSONArray("data").length());
		assertEquals("Black Cat", new JSONObject(Client.getInstagramPic(c, "108_4")).getJSONObject("data").getJSONObject("caption").getString("text"));

		// A null next link requests the first Google Earth view; each answer's nextApi then
		// fetches the following one.
		JSONObject first = new JSONObject(Client.getGoogleEarth(c, null));
		assertEquals("zagreb-croatia-101", first.getString("slug"));
		assertEquals("zagreb-croatia-102", new JSONObject(Client.getGoogleEarth(c, first.getString("nextApi"))).getString("slug"));

		JSONArray recent = new JSONArray(Client.getWIKIART(c, "popular-paintings", "recent", "1"));
		assertEquals("Orange Sunset", recent.getJSONObject(0).getString("title"));
	}

	@Test
	public void queryRulesOfClient() throws Exception {
		// DeviantArt: slashes and case of the category are dropped, "all" searches every gallery.
		assertEquals(List.of("Red Roofs"), matches(Client.getDeviantPicsSearch(c, "red", "/Photography/Urban/"), "<item><title>(.*?)</title>"));
		assertEquals(List.of("Red Roofs", "Red Flower"), matches(Client.getDeviantPicsSearch(c, "red", "all"), "<item><title>(.*?)</title>"));
		assertEquals(ERROR, Client.getDeviantPicsSearch(c, "red", "/"));
		// Panoramio: the box widens with the latitude, so Red Flower 8.4 km east is inside 10 km.
		JSONObject box = new JSONObject(Client.getPanoramioPics(c, "medium", "public", 20, 10, AndroidHost.LAT, AndroidHost.LON));
		assertEquals(List.of(101, 102, 103, 111, 104), ids(box.getJSONArray("photos"), "photo_id"));
		assertEquals(2, new JSONObject(Client.getPanoramioPics(c, "medium", "public", 2, 10, AndroidHost.LAT, AndroidHost.LON)).getJSONArray("photos").length());
		// WikiArt search sends spaces as %20: both words must match.
		assertEquals(List.of("Green Hills"), ids(new JSONArray(Client.getWIKIARTSearch(c, " green hills ")), "title"));
	}

	@Test
	public void errorTextWhenTheServiceFailsOrNoServerAnswers() throws Exception {
		// An id the stub doesn't know fails even while the servers are up.
		assertEquals(ERROR, Client.get500pxPicsById(c, "999", 4));
		StubServices.stop();
		try {
			assertEquals(ERROR, Client.get500pxPics(c, "popular", "All", 1, 20, 4));
			assertEquals(ERROR, Client.getWIKIARTSearch(c, "red"));
		} finally {
			StubServices.start();
		}
		// After the restart, requests succeed again.
		assertFalse(Client.getFlickrPics(c, 1).startsWith("Error"));
	}

	@Test
	public void clientsHttpClassesComeFromHttpclientNotFromAndroidAll() throws Exception {
		// Loads each class without initialising it and checks that the class resolved through
		// Client's class loader comes from an httpclient or httpcore jar.
		for (String name : new String[] { "org.apache.http.conn.ssl.SSLSocketFactory", "org.apache.http.params.HttpConnectionParams" })
			assertTrue(Class.forName(name, false, Client.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation().getPath()
					.matches(".*/http(client|core)-[0-9.]+\\.jar"));
	}
}
