/*
 * Configures one home-screen photo widget, picked by the app widget id in the launching intent,
 * using the default shared preferences. Each widget's values are stored under the generic key plus
 * the id, for example "type_w42". On create they are copied into the generic keys the preference
 * screen edits. On back press they are copied back, the widget is refreshed, and a WidgetWorker
 * may be queued. Change notifications set the changed and force_new_foto flags. The type_w and
 * selectby_w lists decide, through a delayed Handler message, which sub-screens' children fill the
 * type_cat and selectby_cat categories. Albums load in the background, settings can be saved to or
 * loaded from profile files, and a static app chooser picks the widget's launch action.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	static final String TAG = "CWW Widget Preferences";
	public static final String PREFS_NAME = "com.lansatec.lwwp.AppWidgetProvider";
	public static final String PREF_PREFIX_KEY = "prefix_";

	/**
	 * Request code for the image picker started from the local_photo preference; onActivityResult
	 * handles only this code.
	 */
	private static final int SELECT_PHOTO = 117;
	public static final int PICKFILE_REQUEST_CODE = 6776;

	/**
	 * Sub-screens found in initAll. They hold preferences that addAll copies into the type_cat or
	 * selectby_cat category for the chosen type or source.
	 */
	PreferenceScreen classic_pref = null;
	PreferenceScreen collage_pref = null;
	PreferenceScreen category_pref = null;
	PreferenceScreen author_pref = null;
	PreferenceScreen user_pref = null;
	PreferenceScreen user_following_pref = null;
	PreferenceScreen user_favorites_pref = null;
	PreferenceScreen tags_pref = null;
	PreferenceScreen weather_pref = null;
	PreferenceScreen color_pref = null;
	PreferenceScreen albums_pref = null;
	PreferenceScreen panoramio_pref = null;
	PreferenceScreen ge_pref = null;
	PreferenceScreen instagram_pref = null;
	PreferenceScreen deviant_search_pref = null;
	PreferenceScreen wikiart_popular_pref = null;
	PreferenceScreen wikiart_search_pref = null;

	/**
	 * Single preferences kept as fields so removeAllType and removeAllSelectby can add them back
	 * after clearing a category.
	 */
	Preference type_pref = null;
	Preference intervalPhoto_pref = null;
	Preference action_pref = null;
	Preference selectby_pref = null;
	Preference rating_pref = null;
	Preference local_photo_pref = null;
	Preference votes_pref = null;
	Preference randomize_pref = null;

	/**
	 * Stays null when the activity finishes early for a missing widget id, which is why onDestroy
	 * checks it.
	 */
	SharedPreferences prefs = null;
	/**
	 * True while AsyncPrepareList runs, so showing the albums source again does not start a second
	 * load.
	 */
	private boolean processing = false;
	/**
	 * Parallel to albums, index for index; sized in AsyncPrepareList.onPostExecute and refreshed
	 * from the check boxes in applyBucketValue.
	 */
	private boolean[] checked;
	/**
	 * Null until the album list loads, when no albums are found, and after a profile restore.
	 * showHideSelectbyPrefs treats null as a reason to load the list.
	 */
	private AlbumUtils.AlbumItem[] albums;
	/**
	 * Set by onSharedPreferenceChanged for any key. With it false, onBackPressed runs the worker
	 * only for a widget whose lastTime is still 0.
	 */
	boolean changed = false;
	/**
	 * Set when a changed key is not one of the appearance keys matched in
	 * onSharedPreferenceChanged. It becomes the worker's ignoreCache.
	 */
	boolean force_new_foto = false;
	/**
	 * When non-null, it prefills the name in the save dialog.
	 */
	String widget_name = null;

	/**
	 * Collects every key reported to onSharedPreferenceChanged.
	 */
	Set<String> changedPreferences = new HashSet<String>();
	/**
	 * The change listeners post here 300 ms later, not rebuilding at once.
	 * OnPreferenceChangeListener runs before the new value is stored, so the delay lets the
	 * handler read the updated key. what 0 rebuilds the type category and 1 rebuilds the selectby
	 * category.
	 */
	final Handler sectionHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				// Reads the generic key, which is the one the screen edits, not the per-widget
				// copy.
				int type = Integer.parseInt(prefs.getString("type_w", "1"));
				showHideTypePrefs(type);
			} else if (msg.what == 1) {
				int selectby = Integer
						.parseInt(prefs.getString("selectby_w", "1"));
				showHideSelectbyPrefs(selectby);
			}
			return true;
		}
	});
	/**
	 * Base titles from the XML, keyed by preference key. setPreferenceTitle appends ": value" to
	 * the stored base, so repeated updates replace the suffix instead of stacking it.
	 */
	Map<String, String> titlesMap = new HashMap<String, String>();
	/**
	 * The widget being configured; stays 0 until read from the intent.
	 */
	int wid = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This first inflation only gives setAllCurrentPrefs the keys to walk. initAll inflates
		// again, so the rebuilt preferences show the values that were just copied into the generic
		// keys.
		addPreferencesFromResource(R.xml.widget_preference);
		Log.d(TAG, "Enter");

		// The result stays canceled until the settings are applied in
		// onBackPressed.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent forWidgetIntent = getIntent();
		if (forWidgetIntent != null && forWidgetIntent.getExtras() != null) {
			// A missing extra yields INVALID_APPWIDGET_ID, which is handled like an intent with no
			// extras.
			wid = forWidgetIntent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// If they gave us an intent without the widget id, just bail.
				finish();
			} else {
				// Per-widget and generic values share this single preference file, told apart by
				// the id suffix.
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				PreferenceScreen mainScreen = getPreferenceScreen();
				// Copies each stored key+wid value into its generic key, so the screen shows this
				// widget's settings.
				setAllCurrentPrefs(mainScreen);

				initAll();
				// Registered after the copy, so that copied values open no dialog and count as no change.
				prefs.registerOnSharedPreferenceChangeListener(this);

				// The per-widget value wins, then the generic one, then "1". For wid 42 with
				// "type_w42" = "2", the collage settings are shown.
				int type = Integer.parseInt(prefs.getString("type_w" + wid,
						prefs.getString("type_w", "1")));
				int selectby = Integer.parseInt(prefs.getString(
						"selectby_w" + wid, prefs.getString("selectby_w", "1")));
				showHidePrefs(type, selectby);
			}

		} else {
			finish();
		}
	}

	private void initAll() {
		// Clearing first stops the second inflation from adding a duplicate set of preferences.
		// The fields below are then looked up again in the new hierarchy.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.widget_preference);
		PreferenceScreen mainScreen = getPreferenceScreen();
		
		// Titles must be captured before fillTitles adds value suffixes; otherwise the suffixes
		// would become part of the base title.
		getTitles(mainScreen);
		fillTitles(mainScreen);

		// Each summary shows the stored text, or a default string when none is stored.
		Preference preference = findPreference("weatherText");
		preference.setSummary(prefs.getString("weatherText",
				getString(R.string.current_weather)));
		preference = findPreference("address");
		preference.setSummary(prefs.getString("address",
				getString(R.string.location)));

		// The picsSize count for this widget is appended to the title, default "0", giving for
		// example "<title>: 25".
		preference = findPreference("picsSize_w");
		preference.setTitle(preference.getTitle() + ": "
				+ prefs.getString("picsSize" + wid, "0"));

		// last info
		String summary = getString(R.string.retrieved_)
				+ Utils.getFriendlyTime(new Date(prefs.getLong("lastWeb" + wid,
						0)), getString(R.string.ago_), WidgetPreferences.this);
		// Appends the time of the last photo change, stored under lastTime plus the id.
		summary += getString(R.string._last_change_)
				+ Utils.getFriendlyTime(new Date(prefs.getLong("lastTime" + wid,
						0)), getString(R.string.ago_), WidgetPreferences.this);
		summary += getString(R.string._last_photo_)
				+ prefs.getString("nextPhotoIndex" + wid, "0");
		// The selector is stored per widget and is empty when absent.
		summary += getString(R.string._selector_)
				+ prefs.getString("currentPicsSelector_w" + wid, "");
		preference.setSummary(summary);

		// The casts assume these keys are PreferenceScreen elements in widget_preference.
		classic_pref = (PreferenceScreen) findPreference("type_classic");
		collage_pref = (PreferenceScreen) findPreference("type_collage");
		category_pref = (PreferenceScreen) findPreference("category_pref");
		author_pref = (PreferenceScreen) findPreference("author_pref");
		user_pref = (PreferenceScreen) findPreference("user_pref");
		user_following_pref = (PreferenceScreen) findPreference("user_following_pref");
		user_favorites_pref = (PreferenceScreen) findPreference("user_favorites_pref");
		tags_pref = (PreferenceScreen) findPreference("tags_pref");
		weather_pref = (PreferenceScreen) findPreference("weather_pref");
		color_pref = (PreferenceScreen) findPreference("color_pref");
		albums_pref = (PreferenceScreen) findPreference("albums_pref_w");
		panoramio_pref = (PreferenceScreen) findPreference("panoramio_pref");
		ge_pref = (PreferenceScreen) findPreference("ge_pref");
		instagram_pref = (PreferenceScreen) findPreference("instagram_pref");
		deviant_search_pref = (PreferenceScreen) findPreference("deviant_search_pref");
		wikiart_popular_pref = (PreferenceScreen) findPreference("wikiart_popular_pref");
		wikiart_search_pref = (PreferenceScreen) findPreference("wikiart_search_pref");

		type_pref = findPreference("type_w");
		intervalPhoto_pref = findPreference("intervalPhoto_w");
		action_pref = findPreference("action_w");
		selectby_pref = findPreference("selectby_w");
		rating_pref = findPreference("rating_w");
		votes_pref = findPreference("votes_w");
		randomize_pref = findPreference("randomize_w");

		// An exception while attaching listeners, such as a key missing from the XML, is only
		// logged, and the listeners after that point are not attached.
		try {
			findPreference("fit_classic_w")
					.setOnPreferenceChangeListener(
							new OnPreferenceChangeListener() {
								public boolean onPreferenceChange(
										Preference preference, Object type) {
									// A fit_classic_w change also rebuilds the type category,
									// through the same delayed message 0 used by type_w.
									sectionHandler.sendEmptyMessageDelayed(0, 300);
									return true;
								}
							});
			findPreference("type_w").setOnPreferenceChangeListener(
					new OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object type) {
							sectionHandler.sendEmptyMessageDelayed(0, 300);
							return true;
						}
					});

			findPreference("selectby_w").setOnPreferenceChangeListener(
					new OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object selectby) {
							sectionHandler.sendEmptyMessageDelayed(1, 300);
							return true;
						}
					});

			findPreference("collage_layout").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// The layout is chosen for the working photo count and saved per count.
							final int count = Integer.parseInt(prefs.getString("collage_w", "4"));
							View view = getLayoutInflater().inflate(R.layout.choose_layout_dialog, null);
							GridView grid = (GridView) view.findViewById(R.id.layout_list);
							grid.setAdapter(new CollageLayoutAdapter(WidgetPreferences.this, count));
							final AlertDialog dialog = new AlertDialog.Builder(WidgetPreferences.this).setView(view).show();
							grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									// Saved under the photo count, not the widget id: with count 4
									// and the third cell tapped, collage_layout_num4 becomes 2.
									prefs.edit().putInt("collage_layout_num" + count, position).commit();
									dialog.dismiss();
								}
							});
							return true;
						}
					});

			findPreference("filter_w").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							((ListPreference) preference).setValue("0");
							return false;
						}
					});

			findPreference("action_w").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							((ListPreference) preference).setValue("0");
							return false;
						}
					});
			Preference sharePref = findPreference("share");
			sharePref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							Utils.share(WidgetPreferences.this);
							return true;
						}
					});

			local_photo_pref = findPreference("local_photo");
			local_photo_pref
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The chosen image comes back through onActivityResult under
							// SELECT_PHOTO.
							Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
							photoPickerIntent
									.setType("image/*");
							startActivityForResult(photoPickerIntent,
									SELECT_PHOTO);
							return true;
						}
					});

			Preference loadPref = findPreference("load");
			loadPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Log.i(TAG, "Loading widget");
					// Profile names with the "mcpw" extension, offered as a list. The chosen name
					// is appended to the user directory to form the path.
					final String[] filenames = Utils.getMCPFilenames("mcpw");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WidgetPreferences.this);
					builder.setTitle(R.string.select_profile_);
					builder.setItems(filenames,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									final String file = filenames[which];
									final String path = Utils.getUserDir()
											+ file;
									try {
										// Reloads the stored values and rebuilds the whole screen.
										// Any Throwable, not only I/O errors, ends in the failure
										// toast.
										restorePreferencesFromFile(path);
										Toast.makeText(
												WidgetPreferences.this,
												getString(R.string.settings_succesfully_loaded_from_)
														+ file,
												Toast.LENGTH_LONG).show();
									} catch (Throwable e) {
										Toast.makeText(
												WidgetPreferences.this,
												R.string.unable_to_restore_settings,
												Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
					return true;
				}
			});

			Preference savePref = findPreference("save");
			savePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Log.i(TAG, "Saving widget");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WidgetPreferences.this);
					LayoutInflater inflater = getLayoutInflater();
					final View save_view = inflater.inflate(
							R.layout.save_widget, null);
					final EditText editText = (EditText) save_view
							.findViewById(R.id.name);

					// set name
					if (WidgetPreferences.this.widget_name != null) {
						editText.setText(WidgetPreferences.this.widget_name);
					} else {
						String currentPicsSelector = PhotoUtils
								.setCurrentPicsSelector("_w",
										WidgetPreferences.this);
						currentPicsSelector = currentPicsSelector.replaceAll("[^A-Z0-9a-z_]", "");
						editText.setText(currentPicsSelector);
					}

					builder.setView(save_view)
							.setPositiveButton(R.string.save,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											String name = editText.getText()
													.toString();
											String ext = ".mcpw";
											// A blank or whitespace-only name becomes the widget_
											// string followed by the id, for example with wid 42.
											if (name.trim().length() == 0)
												name = getString(R.string.widget_)
														+ wid;

											try {
												// Utils.saveAllPrefs gets the name, the ".mcpw"
												// extension and the preferences; any exception shows
												// the retry toast.
												Utils.saveAllPrefs(name, ext,
														prefs);
												Toast.makeText(
														WidgetPreferences.this,
														getString(R.string.settings_succesfully_saved_to_)
																+ name + ext,
														Toast.LENGTH_LONG)
														.show();
											} catch (Exception e) {
												Toast.makeText(WidgetPreferences.this,
														R.string.failed_please_try_again_,
														Toast.LENGTH_LONG).show();
												e.printStackTrace();
											}
										}
									}).setCancelable(true)
							.setTitle(R.string.save_widget);

					final AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds both dynamic categories from the given type and source values.
	 */
	private void showHidePrefs(int type, int selectby) {
		showHideTypePrefs(type);
		showHideSelectbyPrefs(selectby);
	}

	protected void restorePreferencesFromFile(String path) throws Throwable {
		Utils.reloadPreferencesFromFile(path, prefs);
		// initAll rebuilds albums_pref without its check boxes: the albums are listed again.
		albums = null;
		// Rebuilds the screen so its preferences show the values just loaded.
		initAll();
		// The generic keys are read here because they are what the screen edits, unlike onCreate,
		// which prefers the per-widget keys.
		int type = Integer.parseInt(prefs.getString("type_w", "1"));
		int selectby = Integer.parseInt(prefs.getString("selectby_w", "1"));
		showHidePrefs(type, selectby);
	}

	@Override
	public void onBackPressed() {
		try {
			// Copies every generic value into its key+wid form. The album_list_w copy made here is
			// replaced right after by applyBucketValue whenever at least one album box is checked.
			setAllWidgetPrefs(getPreferenceScreen());
			// The checked albums are stored before the worker below reads them; onPause comes later.
			applyBucketValue();
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			// A fresh RemoteViews is set up for clicks by UpdateWidgetService and merged into the
			// widget with partiallyUpdateAppWidget.
			RemoteViews remoteViews = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.widget_main);
			Log.w(TAG, "Creating widget:" + wid);

			UpdateWidgetService.prepareWidgetClicks(wid, remoteViews,
					getApplicationContext());
			appWidgetManager.partiallyUpdateAppWidget(wid, remoteViews);

			// A lastTime of 0 means none is stored for this widget yet. Then the worker runs and
			// ignores the cache even with no change.
			long lastTime = prefs.getLong("lastTime" + wid, 0);
			// Example: only a frame colour changed on a widget that already has a lastTime.
			// changed is true and force_new_foto false, so the worker runs with ignoreCache false.
			boolean ignoreCache = lastTime == 0 || force_new_foto;
			if (changed || lastTime == 0) {
				// The loading status is shown only when showstatus_w plus the id is true, and true
				// is the default.
				if (prefs.getBoolean("showstatus_w" + wid, true)) {
					remoteViews.setTextViewText(R.id.status,
							getString(R.string.loading_));
					remoteViews.setViewVisibility(R.id.status, View.VISIBLE);
					appWidgetManager.updateAppWidget(wid, remoteViews);
				}
				WidgetWorker worker = new WidgetWorker();
				worker.appWidgetManager = appWidgetManager;
				worker.wid = wid;
				// The worker gets the application context, which outlives this activity, and the
				// same RemoteViews instance.
				worker.context = getApplicationContext();
				worker.ignoreCache = ignoreCache;
				worker.remoteViews = remoteViews;
				Utils.executor.execute(worker);
			}
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
			// Returning RESULT_OK with the id tells the host that configuration finished. If an
			// exception is thrown before this, the result stays canceled.
			setResult(RESULT_OK, resultValue);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Runs even after an exception, so the activity always closes on back.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Exports only keys ending in "_w", which are the generic ones: "type_w42" ends in "42" and is
	 * left out. The JSON text is written to the user directory under the given name plus ".mcpw".
	 */
	private void saveAllWidgetPrefs(String filename) throws JSONException,
			IOException {
		JSONObject jsonObject = new JSONObject();

		// Get shared preferences
		@SuppressWarnings("unchecked")
		Map<String, Object> allPrefs = (Map<String, Object>) prefs.getAll();

		// Export the preferences ending in _w into JSON data
		for (Map.Entry<String, Object> entry : allPrefs.entrySet()) {
			String key = entry.getKey();
			if (key.endsWith("_w"))
				jsonObject.put(key, entry.getValue());
		}

		String fileURI = Utils.getUserDir() + filename + ".mcpw";
		Log.i(TAG, fileURI);
		File f = new File(fileURI);
		FileOutputStream stream = new FileOutputStream(f);
		// getBytes uses the platform default charset.
		stream.write(jsonObject.toString().getBytes());
		stream.close();
	}

	/**
	 * Walks groups recursively and records each leaf's title under its key; groups themselves are
	 * not recorded.
	 */
	@SuppressWarnings("deprecation")
	private void getTitles(PreferenceGroup preferenceScreen) {
		int num = preferenceScreen.getPreferenceCount();
		for (int i = 0; i < num; ++i) {
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				getTitles((PreferenceGroup) preference);
			} else {
				titlesMap.put(preference.getKey(),
						(String) preference.getTitle());
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void fillTitles(PreferenceGroup preferenceScreen) {
		int num = preferenceScreen.getPreferenceCount();
		for (int i = 0; i < num; ++i) {
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				fillTitles((PreferenceGroup) preference);
			} else {
				setPreferenceTitle(preference);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setAllWidgetPrefs(PreferenceGroup preferenceScreen) {
		int num = preferenceScreen.getPreferenceCount();
		for (int i = 0; i < num; ++i) {
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				setAllWidgetPrefs((PreferenceGroup) preference);
			} else {
				setPreferenceForWidget(preference);
			}
		}

		// These two keys are copied explicitly, in addition to the walk.
		prefs.edit()
				.putString("album_list_w" + wid,
						prefs.getString("album_list_w", "")).commit();
		prefs.edit()
				.putString("select_photo_w" + wid,
						prefs.getString("select_photo_w", "")).commit();
	}

	@SuppressWarnings("deprecation")
	private void setAllCurrentPrefs(PreferenceGroup preferenceScreen) {
		int num = preferenceScreen.getPreferenceCount();
		for (int i = 0; i < num; ++i) {
			Preference preference = preferenceScreen.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				setAllCurrentPrefs((PreferenceGroup) preference);
			} else {
				setCurrentPreference(preference);
			}
		}

		// With no per-widget value, the generic key becomes "". A new widget therefore starts with
		// empty album and photo selections instead of another widget's.
		prefs.edit()
				.putString("album_list_w",
						prefs.getString("album_list_w" + wid, "")).commit();
		prefs.edit()
				.putString("select_photo_w",
						prefs.getString("select_photo_w" + wid, "")).commit();
	}

	/**
	 * Picks the getter and putter by preference class, with defaults "1", false, "" and 0. Any
	 * other kind of preference writes nothing, though commit still runs.
	 */
	private void setPreferenceForWidget(Preference preference) {
		String key = preference.getKey();
		Editor editor = preference.getEditor();

		if (preference instanceof ListPreference) {
			Log.i(TAG, key + " : " + prefs.getString(key, ""));
			editor.putString(key + wid, prefs.getString(key, "1"));
		} else if (preference instanceof CheckBoxPreference) {
			Log.i(TAG, key + " : " + prefs.getBoolean(key, false));
			editor.putBoolean(key + wid, prefs.getBoolean(key, false));
		} else if (preference instanceof EditTextPreference) {
			Log.i(TAG, key + " : " + prefs.getString(key, ""));
			editor.putString(key + wid, prefs.getString(key, ""));
		} else if (preference instanceof ColorPickerPreference) {
			editor.putInt(key + wid, prefs.getInt(key, 0));
			Log.i(TAG, key + " : " + prefs.getInt(key + wid, 0));
		}
		editor.commit();
	}

	/**
	 * Copies only when key+wid exists. For a widget with no "rating_w42", rating_w keeps whatever
	 * value was last edited or its earlier value.
	 */
	private void setCurrentPreference(Preference preference) {
		String key = preference.getKey();
		if (prefs.contains(key + wid)) {
			Editor editor = prefs.edit();

			if (preference instanceof ListPreference) {
				editor.putString(key, prefs.getString(key + wid, "1"));
				Log.i(TAG, key + " : " + prefs.getString(key + wid, ""));
			} else if (preference instanceof CheckBoxPreference) {
				Log.i(TAG, key + " : " + prefs.getBoolean(key, false));
				editor.putBoolean(key, prefs.getBoolean(key + wid, false));
			} else if (preference instanceof EditTextPreference) {
				editor.putString(key, prefs.getString(key + wid, ""));
				Log.i(TAG, key + " : " + prefs.getString(key + wid, ""));
			} else if (preference instanceof ColorPickerPreference) {
				editor.putInt(key, prefs.getInt(key + wid, 0));
				Log.i(TAG, key + " : " + prefs.getInt(key + wid, 0));
			}
			editor.commit();
		}
	}

	/**
	 * Builds "base: value" from the current value. For action_w set to "1", the suffix is the app
	 * name stored under action_name plus the id. Any exception, such as a list with no matching
	 * entry, leaves the title unchanged.
	 */
	private void setPreferenceTitle(Preference preference) {
		try {
			String value = "";
			if (preference.getKey().equals("action_w")
					&& prefs.getString(preference.getKey(), "0").equals("1")) {
				value = ": " + prefs.getString("action_name" + wid, "");
			} else if (preference instanceof ListPreferenceMultiSelect) {
				value = ": "
						+ ((ListPreferenceMultiSelect) preference).getValue()
								.toString().toLowerCase();
			} else if (preference instanceof ListPreference) {
				value = ": "
						+ ((ListPreference) preference).getEntry().toString()
								.toLowerCase();
			} else if (preference instanceof EditTextPreference) {
				value = ": "
						+ ((EditTextPreference) preference).getText()
								.toLowerCase();
			}
			preference.setTitle(titlesMap.get(preference.getKey()) + value);
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing and re-adding keeps these three preferences first in the category, ahead of the
	 * type-specific ones.
	 */
	private void removeAllType(PreferenceCategory pref) {
		pref.removeAll();
		pref.addPreference(type_pref);
		pref.addPreference(intervalPhoto_pref);
		pref.addPreference(action_pref);
	}

	/**
	 * Adds each child of the sub-screen to the category in the sub-screen's order.
	 */
	private void addAll(PreferenceCategory pref,
			PreferenceScreen preferenceScreen) {
		for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
			pref.addPreference(preferenceScreen.getPreference(i));
		}
	}

	/**
	 * Types other than 1 and 2 leave only the three fixed preferences.
	 */
	private void showHideTypePrefs(int type) {
		PreferenceCategory pref = (PreferenceCategory) getPreferenceScreen()
				.findPreference("type_cat");
		removeAllType(pref);

		switch (type) {
		case 1: // classic
			addAll(pref, classic_pref);
			break;
		case 2: // collage
			addAll(pref, collage_pref);
			break;
		}
	}

	private void removeAllSelectby(PreferenceCategory pref) {
		pref.removeAll();
		pref.addPreference(selectby_pref);
	}

	/**
	 * Most sources add rating and votes ahead of their own sub-screen. Albums, panoramio,
	 * instagram, the deviantart and wikiart searches, 16 and local photo do not. Any value with no
	 * case, such as 9, leaves only the selectby list.
	 */
	private void showHideSelectbyPrefs(int selectby) {
		PreferenceCategory pref = (PreferenceCategory) getPreferenceScreen()
				.findPreference("selectby_cat");
		removeAllSelectby(pref);

		switch (selectby) {
		case 1: // category
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, category_pref);
			break;
		case 2: // tags
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, tags_pref);
			break;
		case 3: // weather
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, weather_pref);
			break;
		case 4: // color
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, color_pref);
			break;
		case 5: // albums
			pref.addPreference(albums_pref);
			// The first time albums are shown, the list loads in the background. A load that
			// returned null leaves albums null, so showing albums again retries.
			if (albums == null && !processing) {
				new AsyncPrepareList().execute();
			}
			break;
		case 6: // panoramio
			addAll(pref, panoramio_pref);
			break;
		case 7: // instagram
			addAll(pref, instagram_pref);
			break;
		case 8: // author
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, author_pref);
			break;
		case 10: // user photos
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, user_pref);
			break;
		case 11: // user following
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, user_following_pref);
			break;
		case 12: // user favorites
			pref.addPreference(rating_pref);
			pref.addPreference(votes_pref);
			addAll(pref, user_favorites_pref);
			break;
		case 13: // deviantart search
			addAll(pref, deviant_search_pref);
			break;
		case 14: // wikiart popular
			addAll(pref, wikiart_popular_pref);
			break;
		case 15: // wikiart search
			addAll(pref, wikiart_search_pref);
			break;
		case 16:
			addAll(pref, ge_pref);
			break;
		case 51: // local photo
			pref.addPreference(local_photo_pref);
			break;
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sprefs, String key) {
		try {
			Log.i(TAG, "Changed: " + key);
			changedPreferences.add(key);
			Preference pref = findPreference(key);
			// Only leaves recorded in titlesMap are retitled. A new app name, stored by
			// showActionDialog under action_name plus the id, retitles action_w.
			if (pref != null && titlesMap.get(key) != null) {
				setPreferenceTitle(pref);
			} else if (key.startsWith("action_name")) {
				setPreferenceTitle(findPreference("action_w"));
			}

			// Keys containing any of these substrings are treated as appearance tweaks.
			// "brightness_w" leaves force_new_foto alone, while "selectby_w" sets it.
			if (!key.matches(".*frame.*|.*action.*|.*vignette.*|.*text.*|.*fit_classic.*|.*brightness.*|.*contrast.*|.*frame_width.*|.*margin_width.*|.*frame_col.*|.*filter.*|.*gamma.*|.*focus.*|.*blur.*|.*oilpaint.*|.*colortone.*|.*saturation.*|.*posterize.*|.*threshold.*|.*hue.*")) {
				force_new_foto = true;
			}

			changed = true;

			// The filter and action keys also open a chooser dialog for the newly picked value.
			if (key.equals("filter_w")) {
				int filter = Integer.parseInt(prefs.getString("filter_w", "0"));
				PhotoUtils.showFilterDialog(key, filter, ""+wid, this);
			} else if (key.equals("action_w")) {
				int action = Integer.parseInt(prefs.getString("action_w", "0"));
				showActionDialog(key, action, wid, this);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		// The picked image URI is written straight to the per-widget key, with no generic copy in
		// between.
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				Log.i(TAG, selectedImage.toString());
				prefs.edit()
						.putString("selected_photo_w" + wid,
								selectedImage.toString()).commit();
			}

			break;
		}
	}

	/**
	 * Static so other activities can use it. Action 0 opens nothing. The dialog opens with an
	 * empty adapter that GetApplications fills in the background. The chosen app's class, package
	 * and label are stored under keys ending in wid; the label write then retitles action_w
	 * through the change listener.
	 */
	public static void showActionDialog(final String key, final int action,
			final int wid, final Activity context) {
		if (action != 0) {
			@SuppressWarnings("deprecation")
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			final PackageManager packageManager = context.getPackageManager();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AppListAdapter listAdapter = new AppListAdapter(context,
					packageManager);
			builder.setAdapter(listAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								AppEntry appEntry = (AppEntry) listAdapter
										.getItem(which);
								Intent intent = packageManager
										.getLaunchIntentForPackage(appEntry
												.getApplicationInfo().packageName);
								// Apps with no launch intent store nothing and show a toast
								// instead.
								if (intent == null) {
									Toast.makeText(
											context,
											"Unable to get launch info for this application",
											Toast.LENGTH_LONG).show();
								} else {
									Editor editor = prefs.edit();
									editor.putString("action_class" + wid,
											intent.getComponent().getClassName());
									editor.putString("action_package" + wid,
											intent.getComponent()
													.getPackageName());
									editor.putString("action_name" + wid,
											appEntry.getLabel());
									editor.commit();
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
					});
			// The dialog has no buttons and cannot be canceled, so it closes only when an app is
			// picked.
			builder.setCancelable(false);
			builder.setTitle(R.string.choose_action);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

			GetApplications getApplications = new GetApplications();
			getApplications.context = context;
			getApplications.listAdapter = listAdapter;
			getApplications.execute((Void) null);
		}
	}

	/**
	 * Also stores the album choice when the screen is left for another activity, such as the image
	 * picker.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		applyBucketValue();
	}

	/**
	 * Called from onBackPressed and onPause. Turns the album checkboxes into a space-separated id list, e.g.
	 * checking ids 12 and 40 gives "12 40". Relies on child i of albums_pref matching albums[i],
	 * which is the order onPostExecute added them in.
	 */
	private void applyBucketValue() {
		try {
			// With no album list loaded, nothing is stored and the saved list stays as it was.
			if (albums != null) {
				StringBuilder albums_val = new StringBuilder();
				boolean anyChecked = false;
				for (int i = 0; i < albums.length; i++) {
					CheckBoxPreference check = (CheckBoxPreference) albums_pref
							.getPreference(i);
					checked[i] = check.isChecked();
					if (anyChecked || checked[i]) {
						anyChecked = true;
					} else {
						anyChecked = false;
					}
				}

				// anyChecked ends true only if at least one box is checked. With none checked, the
				// stored list is left as it was.
				if (anyChecked) {
					for (int i = 0; i < albums.length; i++) {
						if (checked[i]) {
							albums_val.append(albums[i].getId()).append(" ");
						}
					}
					String album_list = albums_val.toString().trim();
					// Writes the per-widget key directly, bypassing the generic album_list_w.
					Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("album_list_w"+wid, album_list);
					editor.commit();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Loads the device albums off the main thread. While loading it shows a progress dialog, and
	 * canceling that dialog cancels the task and closes the whole activity.
	 */
	@SuppressWarnings("deprecation")
	private class AsyncPrepareList extends
			AsyncTask<Void, Void, AlbumUtils.AlbumItem[]> implements
			OnCancelListener {
		private ProgressDialog dlg;

		protected void onPreExecute() {
			// Set on the main thread before the background work, so a second showHideSelectbyPrefs
			// call during the load starts no new task.
			processing = true;
			this.dlg = ProgressDialog.show(WidgetPreferences.this, null,
					"Loading...", true, true, this);
		}

		protected AlbumUtils.AlbumItem[] doInBackground(Void... params) {
			return AlbumUtils.getAvailAlbums(getContentResolver());
		}

		@SuppressWarnings("deprecation")
		protected void onPostExecute(AlbumUtils.AlbumItem[] result) {
			try {
				dlg.dismiss();

				// With a null result, only the notice is shown. albums stays null and processing
				// is reset below, so the next albums display retries.
				albums = result;
				if (albums == null) {
					new AlertDialog.Builder(WidgetPreferences.this)
							.setTitle("Albums")
							.setMessage(R.string.no_albums_found)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int button) {
										}
									})
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
								}
							}).show();
					return;
				}
				checked = new boolean[albums.length];
				// Reads the generic key, which setAllCurrentPrefs filled from this widget's saved
				// list. With ids "12 40" and albums 12, 7, 40, checked becomes true, false, true.
				String album_list = prefs.getString("album_list_w", null);
				if (album_list != null) {
					String[] val_ids = album_list.split(" ");
					for (int i = 0; i < albums.length; i++) {
						for (String val : val_ids) {
							if (val.equals(albums[i].getId())) {
								checked[i] = true;
								break;
							}
						}
					}
				} else {
					Arrays.fill(checked, false);
				}
				for (int i = 0; i < albums.length; i++) {
					CheckBoxPreference check = new CheckBoxPreference(
							WidgetPreferences.this);
					// The boxes store nothing themselves; applyBucketValue reads their state back
					// into the id list.
					check.setPersistent(false);
					check.setTitle(albums[i].getName());
					check.setChecked(checked[i]);
					// Added in albums order, so child i of albums_pref is albums[i], as
					// applyBucketValue expects.
					albums_pref.addPreference(check);
				}
			} catch (Exception e) {
			}
			// Reset even when an exception was caught above.
			processing = false;
		}

		public void onCancel(DialogInterface d) {
			cancel(true);
			finish();
		}
	}

	/**
	 * Orders apps by label with a locale-aware Collator, so labels must be loaded before sorting.
	 */
	static final private Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
		private final Collator sCollator = Collator.getInstance();

		public int compare(AppEntry object1, AppEntry object2) {
			return sCollator.compare(object1.getLabel(), object2.getLabel());
		}
	};

	/**
	 * Static task that lists launchable apps into the adapter of showActionDialog. That method
	 * sets context and listAdapter before calling execute.
	 */
	public static class GetApplications extends
			AsyncTask<Void, Void, List<AppEntry>> {
		private Context context;
		private AppListAdapter listAdapter;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(context
					.getString(R.string.loading_application_list_));
			// Not cancelable, so the chooser cannot be used until the list is loaded.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected List<AppEntry> doInBackground(Void... params) {
			PackageManager packageManager = context.getPackageManager();
			List<ApplicationInfo> apps = packageManager
					.getInstalledApplications(0);
			// A null list from the package manager is treated as empty, giving an empty chooser.
			if (apps == null) {
				apps = new ArrayList<ApplicationInfo>();
			}

			List<AppEntry> entries = new ArrayList<AppEntry>(apps.size());

			for (int i = 0; i < apps.size(); i++) {
				AppEntry entry = new AppEntry(apps.get(i));

				// An app is listed only when none of these flags are set, it is installed, and it
				// has a launch intent.
				int disallowedflags = ApplicationInfo.FLAG_FACTORY_TEST | ApplicationInfo.FLAG_TEST_ONLY
						| ApplicationInfo.FLAG_STOPPED | ApplicationInfo.FLAG_IS_DATA_ONLY;

				// keep only installed apps without any of the disallowed flags
				if ((entry.getApplicationInfo().flags & disallowedflags) == 0
						&& (entry.getApplicationInfo().flags & ApplicationInfo.FLAG_INSTALLED) == ApplicationInfo.FLAG_INSTALLED) {
					Intent intent = packageManager
							.getLaunchIntentForPackage(entry
									.getApplicationInfo().packageName);
					if (intent != null) {
						// The label is loaded here, on the background thread, because
						// ALPHA_COMPARATOR sorts by it.
						entry.loadLabel(context);
						entries.add(entry);
					}
				}
			}

			Collections.sort(entries, ALPHA_COMPARATOR);

			return entries;
		}

		protected void onPostExecute(List<AppEntry> result) {
			// The whole sorted list replaces the adapter's data before the progress dialog closes.
			listAdapter.setData(result);
			listAdapter.notifyDataSetChanged();

			progressDialog.dismiss();
		}
	}
}
