/*
 * Static helpers for the widget, its settings screen and the full-screen view: the
 * external-storage user folder and its profile files, saving the settings screen's working values
 * as JSON and loading them back with their types, a relative time text, a share intent, and small
 * view and bitmap helpers. The single-thread executor is shared state, so tasks submitted to it
 * run one at a time in submission order. saveAllPrefs and reloadPreferencesFromFile form a round
 * trip through a file under getUserDir().
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the widget, its settings screen and the full-screen view.
 */
public class Utils {
	/** Cached web photos live under getUserDir() in this folder, one sub-folder per photo set. */
	public static final String IMAGE_CACHE_DIR = "image_cache";

	/** Runs widget renders off the main thread, one at a time. */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** The user folder on external storage, with a trailing slash; profiles are saved here. */
	public static String getUserDir() {
		// Calling mkdirs every time makes the folder exist before callers list or write files in
		// it; a folder that already exists is fine.
		File dir = new File(Environment.getExternalStorageDirectory(), "mcphoto");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static boolean isLong(String value) {
		try {
			// Only a whole number within long range passes. Null, empty, decimal or overflowing
			// text throws NumberFormatException and gives false.
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void getDisplayMetrics(Context context, DisplayMetrics metrics) {
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	}

	/** Sets the typeface and the colour of every TextView under view. */
	public static void overrideFonts(Typeface typeface, int color, Context context, View view) {
		// Recurses through ViewGroups depth first. TextView subclasses such as Button are changed
		// too, and other leaf views are skipped.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				overrideFonts(typeface, color, context, group.getChildAt(i));
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
			((TextView) view).setTextColor(color);
		}
	}

	public static BitmapFactory.Options getBitmapFactoryOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	/** For example "5 minutes ago", with ago as the last word. */
	public static String getFriendlyTime(Date date, String ago, Context context) {
		// A date in the future clamps to 0 seconds.
		long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
		long[] sizes = { 86400, 3600, 60, 1 };
		String[] units = { "day", "hour", "minute", "second" };
		int i = 0;
		// Picks the largest unit that fits. For example, 7300 seconds skips day (86400) and stops
		// at hour, giving 7300 / 3600 = 2 hours. Below 60 seconds the loop stops at index 3, so 0
		// seconds gives "0 seconds".
		while (i < 3 && seconds < sizes[i])
			i++;
		long n = seconds / sizes[i];
		// The plural s is added except when the count is exactly 1.
		return n + " " + units[i] + (n == 1 ? "" : "s") + " " + ago;
	}

	/** Recommends the app: a send intent with its store link, through the chooser. */
	public static void share(Activity activity) {
		Toast.makeText(activity, R.string.opening_share_dialog_please_wait_, Toast.LENGTH_SHORT).show();
		String link = activity.getString(PhotoUtils.ALLOW_NUDE ? R.string.amazon_market_link : R.string.google_market_link);
		String text = activity.getString(PhotoUtils.ALLOW_NUDE ? R.string.android_application_that_you_may_find_amazon
				: R.string.android_application_that_you_may_find);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.check_out_this_) + activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + link);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
	}

	/** The names of the profile files with this extension in the user folder. */
	public static String[] getMCPFilenames(final String ext) {
		String[] names = new File(getUserDir()).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("." + ext);
			}
		});
		// File.list returns null when the folder can't be read, and that becomes an empty array.
		return names != null ? names : new String[0];
	}

	/** Writes the settings screen's working values (the keys ending in _w) as JSON. */
	public static void saveAllPrefs(String name, String ext, SharedPreferences prefs) throws JSONException, IOException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// The key must end exactly in _w; a key with anything after _w, such as a widget id,
			// is left out.
			if (entry.getKey().endsWith("_w"))
				json.put(entry.getKey(), entry.getValue());
		}
		// name and ext are joined with nothing between them, while getMCPFilenames matches "." +
		// ext.
		FileOutputStream stream = new FileOutputStream(getUserDir() + name + ext);
		try {
			stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			stream.close();
		}
	}

	/** Puts each value of a saved profile back, with its own type. */
	public static void reloadPreferencesFromFile(String path, SharedPreferences prefs) throws JSONException, IOException {
		// Reads the whole file as UTF-8, the encoding saveAllPrefs writes.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		SharedPreferences.Editor editor = prefs.edit();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = json.get(key);
			// Order matters: Integer and Long are tested before the general Number case, so only
			// other numbers such as Double become floats. Anything that is neither Boolean nor
			// Number is stored as its string.
			if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer)
				editor.putInt(key, (Integer) value);
			else if (value instanceof Long)
				editor.putLong(key, (Long) value);
			else if (value instanceof Number)
				editor.putFloat(key, ((Number) value).floatValue());
			else
				editor.putString(key, value.toString());
		}
		editor.commit();
	}
}
