/*
 * Base for the app tests. Before each test it sets up the stubbed Android host, adds one widget
 * and runs the services started so far, so every test begins with the widget id and preferences
 * ready. Helpers then act as the system or the user: they store per-widget settings, send the
 * update broadcast to the provider, open the settings screen, press back, click a preference and
 * pick a list row. Each helper drains the work it triggers before returning, so assertions see
 * finished results.
 */
package com.lansatec.lwwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;
import stubs.HostRunner;

/** The device with one widget added, and the ways the system and the user reach the app. */
@RunWith(HostRunner.class)
public abstract class AppTest {
	Context c;
	SharedPreferences prefs;
	int id;

	@Before
	public void setUpDevice() throws Exception {
		AndroidHost.setUp(true);
		c = AndroidHost.context();
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		id = AndroidHost.addWidget();
		// Drains the services started so far, so the test body begins after that work has
		// finished.
		AndroidHost.runServices();
	}

	/** Stores settings of the widget: key, value, ... */
	void set(String... settings) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < settings.length; i += 2)
			editor.putString(settings[i] + id, settings[i + 1]);
		editor.commit();
	}

	/** The system's widget update, as the provider receives it; the widget's view after it. */
	View update() throws Exception {
		c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(c, TVWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		AndroidHost.runServices();
		return AndroidHost.widgetView(id, 400, 400);
	}

	/** The launcher opens the settings screen of the widget. */
	ActivityController<WidgetPreferences> open() throws Exception {
		ActivityController<WidgetPreferences> screen = Robolectric.buildActivity(WidgetPreferences.class,
				new Intent(c, WidgetPreferences.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		AndroidHost.idle();
		return screen;
	}

	/** The user presses back on the settings screen; the system runs what it started. */
	static void back(ActivityController<WidgetPreferences> screen) throws Exception {
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		AndroidHost.runServices();
	}

	static void click(WidgetPreferences screen, String key) throws Exception {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		AndroidHost.idle();
	}

	/** Taps the row of value in a MyListPreference's dialog. */
	static void choose(WidgetPreferences screen, String key, String value) throws Exception {
		click(screen, key);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Finds the row by the value's index among the preference's entry values, then clicks that
		// row's view.
		list.getAdapter().getView(((ListPreference) screen.findPreference(key)).findIndexOfValue(value), null, list).performClick();
		// Advances the main looper clock by 400 ms, so delayed work posted by the click runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
