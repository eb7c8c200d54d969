/*
 * Robolectric tests of the widget itself: the rendering that UpdateWidgetService produces, its
 * alarms, taps on the rendered views, a resize broadcast and the PhotoFullScreen activity. setUp
 * seeds settings for one widget before each test, and update() from AppTest is the usual entry
 * point. The helpers below re-render the widget at 400 by 400 through AndroidHost and pull bitmaps
 * and alarms out of the shadows. A tap calls AndroidHost.runServices before it reads the new
 * rendering.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import stubs.MediaStoreStandIn;

/** The widget's updates, rendering, taps, resize and the full-screen view. */
public class WidgetTest extends AppTest {
	/**
	 * Type 1, tags red and a 30 minute interval; the first test checks frame width 4 and margin 8
	 * as paddings and text position 1 as the top caption. The frame colour is put as an int, the
	 * type ColorPickerPreference persists.
	 */
	@Before
	public void setUp() {
		set("type_w", "1", "selectby_w", "2", "tags_w", "red", "intervalPhoto_w", "30", "fit_classic_w", "3", "frame_width_w", "4",
				"margin_width_w", "8", "text_position_w", "1", "text_title_w", "Hello", "text_size_w", "14");
		prefs.edit().putInt("frame_col_w" + id, Color.RED).commit();
	}

	/**
	 * Clicks the view in one rendering, runs the services the click started, and returns a fresh
	 * rendering; callers read the result from that one.
	 */
	View tap(int viewId) throws Exception {
		AndroidHost.widgetView(id, 400, 400).findViewById(viewId).performClick();
		AndroidHost.runServices();
		return AndroidHost.widgetView(id, 400, 400);
	}

	/**
	 * Throws ClassCastException when the view's drawable is not a BitmapDrawable, and
	 * NullPointerException when it has none.
	 */
	static Bitmap bitmap(View widget, int viewId) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(viewId)).getDrawable()).getBitmap();
	}

	/**
	 * Lists every alarm scheduled so far, not only this widget's; callers search the list with
	 * anyMatch.
	 */
	List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void updateShowsAStubPhotoFilledWithFrameMarginAndCaption() throws Exception {
		View widget = update();
		Bitmap photo = bitmap(widget, R.id.img1);
		// With fit_classic_w 3 the bitmap is a square of UpdateWidgetService.width on each side.
		assertEquals(UpdateWidgetService.width, photo.getWidth());
		assertEquals(UpdateWidgetService.width, photo.getHeight());
		// A pixel in the middle column, five rows from the top, must be mostly red.
		assertTrue(Color.red(photo.getPixel(photo.getWidth() / 2, 5)) > 180);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.img1).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.img_fit).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.status).getVisibility());
		assertEquals(Color.RED, ((ColorDrawable) widget.findViewById(R.id.photo_frame).getBackground()).getColor());
		// The frame width becomes the photo's left padding and the margin becomes the root's top
		// padding, with the raw numbers 4 and 8.
		assertEquals(4, widget.findViewById(R.id.img1).getPaddingLeft());
		assertEquals(8, widget.findViewById(R.id.widget_root).getPaddingTop());
		TextView caption = widget.findViewById(R.id.top_title);
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals("Hello", caption.getText().toString());
		assertEquals(14f, caption.getTextSize(), 0.1f);
		assertEquals(View.GONE, widget.findViewById(R.id.bottom_title).getVisibility());
		assertTrue(prefs.getString("current_widget_photo" + id, "").contains(Utils.IMAGE_CACHE_DIR));
		// At 30 minutes the system's widget update, every 30 minutes, re-runs the service.
		ActivityInfo provider = c.getPackageManager().getReceiverInfo(new ComponentName(c, TVWidgetProvider.class), PackageManager.GET_META_DATA);
		XmlResourceParser info = c.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the first start tag, the root element of the provider info, whose
		// android:updatePeriodMillis must be 30 × 60 × 1000 = 1,800,000 ms.
		while (info.next() != XmlResourceParser.START_TAG)
			;
		assertEquals(30 * 60 * 1000, info.getAttributeIntValue("http://schemas.android.com/apk/res/android", "updatePeriodMillis", 0));
		// The service re-runs at the smallest interval when it is under 30 minutes.
		set("intervalPhoto_w", "15", "fit_classic_w", "2", "text_position_w", "4");
		// With interval 15 an alarm falls within a minute of now plus 900,000 ms; fit 2 switches
		// to img_fit and text position 4 to the bottom right caption.
		widget = update();
		long in15 = System.currentTimeMillis() + 15 * 60 * 1000;
		assertTrue(alarms().stream().anyMatch(a -> Math.abs(a.getTriggerAtMs() - in15) < 60000));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.img_fit).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.img1).getVisibility());
		// img_fit keeps the 4 to 3 shape: a 320 by 240 bitmap gives 240 × 320 / 320 = 240.
		assertEquals(240, bitmap(widget, R.id.img_fit).getHeight() * 320 / bitmap(widget, R.id.img_fit).getWidth());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.bottom_right_title).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.top_title).getVisibility());
	}

	@Test
	public void insideTheIntervalThePhotoStaysAndRefreshForcesANewOne() throws Exception {
		update();
		String first = prefs.getString("current_widget_photo" + id, "");
		long lastTime = prefs.getLong("lastTime" + id, 0);
		// A second update within the 30 minutes keeps the photo path and lastTime; a tap on
		// refresh changes the path anyway.
		update();
		assertEquals(first, prefs.getString("current_widget_photo" + id, ""));
		assertEquals(lastTime, prefs.getLong("lastTime" + id, 0));
		tap(R.id.refresh);
		assertNotEquals(first, prefs.getString("current_widget_photo" + id, ""));
	}

	@Test
	public void noPhotoGivesTheFailureText() throws Exception {
		set("tags_w", "nomatch");
		// Tag nomatch finds no photo, and the status view shows failed_please_try_again_.
		TextView status = update().findViewById(R.id.status);
		assertEquals(c.getString(R.string.failed_please_try_again_), status.getText().toString());
		// So does a local photo that does not decode, and the photo stays on the device.
		File albums = MediaStoreStandIn.folder, broken = new File(Utils.getUserDir() + "media/Notes/IMG_1.jpg");
		broken.getParentFile().mkdirs();
		try (FileWriter text = new FileWriter(broken)) {
			text.write("not a photo");
		}
		MediaStoreStandIn.folder = new File(Utils.getUserDir() + "media");
		try {
			set("selectby_w", "5", "album_list_w", PhotoSourcesTest.bucket("Notes"));
			status = update().findViewById(R.id.status);
		} finally {
			MediaStoreStandIn.folder = albums;
		}
		assertEquals(c.getString(R.string.failed_please_try_again_), status.getText().toString());
		// The file that failed to decode is still there afterwards.
		assertTrue(broken.exists());
		// With status messages off, no "Loading..." stays when the launcher lays the widget out anew.
		prefs.edit().putBoolean("showstatus_w" + id, false).commit();
		update();
		shadowOf(AppWidgetManager.getInstance(c)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(View.GONE, AndroidHost.widgetView(id, 400, 400).findViewById(R.id.status).getVisibility());
	}

	@Test
	public void tapsStartTheActionToggleButtonsAndOpenScreens() throws Exception {
		update();
		// The first tap on option_hotspot shows the action buttons and the second hides them; the
		// third shows them again for the widget_root tap below.
		assertEquals(View.VISIBLE, tap(R.id.option_hotspot).findViewById(R.id.action_buttons).getVisibility());
		// The tap keeps the photo, also when the launcher lays the widget out anew.
		shadowOf(AppWidgetManager.getInstance(c)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertNotNull(((ImageView) AndroidHost.widgetView(id, 400, 400).findViewById(R.id.img1)).getDrawable());
		assertEquals(View.GONE, tap(R.id.option_hotspot).findViewById(R.id.action_buttons).getVisibility());
		tap(R.id.option_hotspot);
		set("action_w", "1", "action_class", "com.example.notes.Main", "action_package", "com.example.notes");
		// With action 1, a tap on the root hides the buttons and starts the component named by
		// action_package and action_class.
		assertEquals(View.GONE, tap(R.id.widget_root).findViewById(R.id.action_buttons).getVisibility());
		Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), app.getComponent());

		// The full-screen button passes id as widget_id, and the settings button passes it as
		// EXTRA_APPWIDGET_ID.
		tap(R.id.view_full_screen);
		Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoFullScreen.class.getName(), full.getComponent().getClassName());
		assertEquals(id, full.getIntExtra("widget_id", -1));
		tap(R.id.view_config);
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WidgetPreferences.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void resizeStoresTheSizesAndReloadsAfterTwoSeconds() throws Exception {
		// Sizes in the options are in dp; they are stored in pixels as dp × density, cut to int,
		// so 200 dp at density 2 becomes 400.
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
		c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(c, TVWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		AndroidHost.runServices();
		float density = c.getResources().getDisplayMetrics().density;
		assertEquals((int) (200 * density), prefs.getInt("min_widget_width" + id, 0));
		assertEquals((int) (150 * density), prefs.getInt("max_widget_height" + id, 0));
		// The reload alarm must fall within a second of now plus 2000 ms; the real 2100 ms sleep
		// makes it due, and fireDueAlarms must report that at least one fired.
		long in2s = System.currentTimeMillis() + 2000;
		assertTrue(alarms().stream().anyMatch(a -> Math.abs(a.getTriggerAtMs() - in2s) < 1000));
		Thread.sleep(2100);
		assertTrue(AndroidHost.fireDueAlarms() > 0);
		AndroidHost.runServices();
		// Portrait: the minimum width and the maximum height.
		Bitmap photo = bitmap(AndroidHost.widgetView(id, 400, 400), R.id.img1);
		assertEquals((int) (200 * density), photo.getWidth());
		assertEquals((int) (150 * density), photo.getHeight());
	}

	@Test
	public void fullScreenShowsTheWidgetPhotoWithTitleLinkAndShare() throws Exception {
		// update picks the red tag photo, whose title, author and link the screen shows; the title
		// keeps a trailing space.
		update();
		PhotoFullScreen screen = Robolectric.buildActivity(PhotoFullScreen.class, new Intent(c, PhotoFullScreen.class).putExtra("widget_id", id)).setup().get();
		assertEquals("Red Flower ", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("by Cara Diaz", ((TextView) screen.findViewById(R.id.author)).getText().toString());
		assertNotNull(((ImageView) screen.findViewById(R.id.photo)).getDrawable());
		// The link button opens the photo's web page; share wraps ACTION_SEND with the current
		// photo file as a file URI stream and text that begins with title, author and link.
		screen.findViewById(R.id.link_button).performClick();
		assertEquals("https://500px.com/photo/111", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.share_button).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("file://" + prefs.getString("current_widget_photo" + id, ""), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Red Flower by Cara Diaz https://500px.com/photo/111"));
		// Each tap on the photo toggles the title and link bar.
		screen.findViewById(R.id.photo).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.title_and_link).getVisibility());
		screen.findViewById(R.id.photo).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.title_and_link).getVisibility());
	}

	@Test
	public void fullScreenOfALocalPhotoHasNoLinkAndWithoutAPhotoItCloses() throws Exception {
		// A local photo from stubs/media, passed by path, title and id instead of widget_id.
		File local = new File("stubs/media/Holidays/IMG_20140615_3.jpg").getAbsoluteFile();
		// On a screen 160 pixels wide, the 320 x 240 photo is decoded at half its size.
		RuntimeEnvironment.setQualifiers("w160dp-h200dp");
		PhotoFullScreen screen = Robolectric.buildActivity(PhotoFullScreen.class, new Intent(c, PhotoFullScreen.class)
				.putExtra("image_path", local.getPath()).putExtra("image_title", "Sea by Me").putExtra("image_id", "3")).setup().get();
		// With a path and no widget_id the link button is hidden, and "Sea by Me" shows as "Sea "
		// in the title view.
		assertEquals(View.GONE, screen.findViewById(R.id.link_button).getVisibility());
		assertEquals(160, bitmap(screen.getWindow().getDecorView(), R.id.photo).getWidth());
		assertEquals("Sea ", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		screen.findViewById(R.id.share_button).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text must not print null for the link and author that were not passed.
		assertFalse(share.getStringExtra(Intent.EXTRA_TEXT).contains("null"));
		// For widget_id 99 no photo is found: the screen shows the toast and finishes.
		screen = Robolectric.buildActivity(PhotoFullScreen.class, new Intent(c, PhotoFullScreen.class).putExtra("widget_id", 99)).setup().get();
		assertEquals("Unable to find photo.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
