/*
 * Robolectric tests of the WidgetPreferences screen. Each test seeds shared preferences and opens
 * the screen through the AppTest helpers. It then works the rows and dialogs through the shadows
 * and checks the stored values, the activity result and the rendered widget. The tests show two
 * sets of keys. Opening copies each key that ends in id to the same key without it, and pressing
 * back copies the plain keys back with the suffix and picks a photo. The latest ShadowDialog is
 * the usual way to reach what a tap opened. MediaStoreStandIn.folder is static state that two
 * tests change and then restore.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import stubs.MediaStoreStandIn;

/** The settings screen of a widget. */
public class SettingsTest extends AppTest {
	/**
	 * Looks the key up inside the named category, not the whole screen, so the result is true only
	 * while that row is attached there; a category key that is absent gives null from the outer
	 * lookup, and the call then throws NullPointerException.
	 */
	static boolean shows(WidgetPreferences screen, String category, String key) {
		return ((PreferenceGroup) screen.findPreference(category)).findPreference(key) != null;
	}

	@Test
	public void aWidgetIsConfiguredEndToEnd() throws Exception {
		// Seeds the saved settings under keys ending in id; type 1 with selectby 2 must show
		// fit_classic_w and tags_w, as the asserts below check.
		prefs.edit().putString("type_w" + id, "1").putString("selectby_w" + id, "2").putString("tags_w" + id, "blue").commit();
		ActivityController<WidgetPreferences> screen = open();
		WidgetPreferences s = screen.get();
		// Opening copied the saved tags to the plain key that the screen edits.
		assertEquals("blue", prefs.getString("tags_w", ""));
		assertTrue(shows(s, "type_cat", "fit_classic_w") && !shows(s, "type_cat", "collage_w"));
		assertTrue(shows(s, "selectby_cat", "tags_w") && !shows(s, "selectby_cat", "feature_w"));
		// The edit goes to the plain key; only back copies it to the key ending in id.
		prefs.edit().putString("text_title_w", "Sea").commit();
		back(screen);
		// Back ends the screen with RESULT_OK and hands the same id back in EXTRA_APPWIDGET_ID.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(id, shadowOf(s).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("Sea", prefs.getString("text_title_w" + id, ""));
		// Back also picks a photo at once: it sets lastTime and a photo path from the blue tag,
		// and the rendered widget gets a drawable.
		assertTrue(prefs.getLong("lastTime" + id, 0) > 0);
		assertTrue(prefs.getString("current_widget_photo" + id, "").contains("Blue"));
		assertNotNull(((ImageView) AndroidHost.widgetView(id, 400, 400).findViewById(R.id.img1)).getDrawable());

		// A screen started without intent extras finishes during setup.
		assertTrue(Robolectric.buildActivity(WidgetPreferences.class).setup().get().isFinishing());
	}

	@Test
	public void aTappedRowCommitsAndShowsThatSourceSection() throws Exception {
		WidgetPreferences s = open().get();
		// With nothing seeded, the source section shows rating_w and categories_w.
		assertTrue(shows(s, "selectby_cat", "rating_w") && shows(s, "selectby_cat", "categories_w"));
		// Choosing a row commits its value to the plain key at once, without waiting for back; it
		// also closes the list dialog and rebuilds the section for that source.
		choose(s, "selectby_w", "6");
		assertEquals("6", prefs.getString("selectby_w", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shows(s, "selectby_cat", "panoramio_radius_w"));
		assertFalse(shows(s, "selectby_cat", "rating_w") || shows(s, "selectby_cat", "categories_w"));
		choose(s, "type_w", "2");
		assertTrue(shows(s, "type_cat", "collage_w") && !shows(s, "type_cat", "fit_classic_w"));
		// The fixed rows stay at the top of their sections.
		assertEquals("type_w", ((PreferenceGroup) s.findPreference("type_cat")).getPreference(0).getKey());
		assertEquals("selectby_w", ((PreferenceGroup) s.findPreference("selectby_cat")).getPreference(0).getKey());
	}

	@Test
	public void reopeningOpensNoDialogAndTheSameFilterOrActionCanBeChosenAgain() throws Exception {
		set("type_w", "1", "selectby_w", "2", "tags_w", "red", "filter_w", "1", "action_w", "1", "action_name", "Notes");
		// The first round trip stores a photo and lastTime; the second, with nothing changed, must
		// keep both and open no dialog at all.
		back(open());
		String photo = prefs.getString("current_widget_photo" + id, "");
		long lastTime = prefs.getLong("lastTime" + id, 0);
		back(open());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(photo, prefs.getString("current_widget_photo" + id, ""));
		assertEquals(lastTime, prefs.getLong("lastTime" + id, 0));
		// The widget keeps its photo, also when the launcher lays it out anew.
		shadowOf(AppWidgetManager.getInstance(c)).reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertNotNull(((ImageView) AndroidHost.widgetView(id, 400, 400).findViewById(R.id.img1)).getDrawable());

		ActivityController<WidgetPreferences> screen = open();
		// The action row's title is "Action: " followed by action_name.
		assertEquals("Action: Notes", screen.get().findPreference("action_w").getTitle().toString());
		// Choosing the filter value that is already stored still opens its dialog with the seek
		// bar.
		choose(screen.get(), "filter_w", "1");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.seekBar1));
		ShadowDialog.getLatestDialog().dismiss();
		choose(screen.get(), "action_w", "0");
		// Value 0 of action_w gives the title "Action: none".
		assertEquals("Action: none", screen.get().findPreference("action_w").getTitle().toString());
		back(screen);
		assertEquals("1", prefs.getString("filter_w" + id, ""));
		assertEquals("0", prefs.getString("action_w" + id, ""));
	}

	@Test
	public void multiSelectStoresTheCheckedValuesJoined() throws Exception {
		WidgetPreferences s = open().get();
		// Opens the multi-select list dialog; the clicks below toggle rows by position.
		click(s, "categories_w");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Three rows are clicked but only two names come back, joined by a comma without spaces;
		// the asserts fix that exact string.
		list.performItemClick(list, 0, 0);
		list.performItemClick(list, 2, 2);
		list.performItemClick(list, 7, 7);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		// The positive button sets both the preference's value and the stored plain key.
		assertEquals("Animals,Travel", ((ListPreferenceMultiSelect) s.findPreference("categories_w")).getValue());
		assertEquals("Animals,Travel", prefs.getString("categories_w", ""));
	}

	@Test
	public void theActionChooserStoresTheAppAndShowsItsName() throws Exception {
		// Registers one installed app with a launcher activity: the installed flag, the activity
		// and the MAIN plus LAUNCHER filter are set on the shadow package manager, and the chooser
		// then lists exactly this one app.
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		notes.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		shadowOf(c.getPackageManager()).installPackage(notes);
		ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
		shadowOf(c.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(c.getPackageManager()).addIntentFilterForActivity(main, launcher);

		WidgetPreferences s = open().get();
		// Value 1 of action_w opens the app chooser among the shown dialogs.
		choose(s, "action_w", "1");
		AlertDialog apps = null;
		// Keeps the last shown AlertDialog whose list adapter is an AppListAdapter; if there is
		// none, apps stays null and the count check throws NullPointerException.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null && ((AlertDialog) d).getListView().getAdapter() instanceof AppListAdapter)
				apps = (AlertDialog) d;
		assertEquals(1, apps.getListView().getAdapter().getCount());
		// Picking the app stores its class and package straight under the keys ending in id,
		// without back, and retitles the row from the app label.
		shadowOf(apps).clickOnItem(0);
		AndroidHost.idle();
		assertEquals("com.example.notes.Main", prefs.getString("action_class" + id, ""));
		assertEquals("com.example.notes", prefs.getString("action_package" + id, ""));
		assertEquals("Action: Notes", s.findPreference("action_w").getTitle().toString());
	}

	@Test
	public void aProfileIsSavedAndLoadedBackAndABadOneGivesTheErrorToast() throws Exception {
		WidgetPreferences s = open().get();
		// Save opens a name dialog prefilled from the source settings; with nothing seeded, that
		// name is categorypopularAll00.
		click(s, "save");
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = save.findViewById(R.id.name);
		assertEquals("categorypopularAll00", name.getText().toString());
		// A blank name still saves, under widget_ plus id plus .mcpw, as JSON holding the plain
		// keys.
		name.setText(" ");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		File saved = new File(Utils.getUserDir() + "widget_" + id + ".mcpw");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"selectby_w\":\"1\""));
		assertEquals("Settings successfully saved to widget_" + id + ".mcpw", ShadowToast.getTextOfLatestToast());
		// The default name follows the source chosen since.
		choose(s, "selectby_w", "2");
		((EditTextPreference) s.findPreference("tags_w")).setText("Harbour");
		// After selectby 2 and tags Harbour the prefilled name is tagsHarbour00, so the name is
		// built when the dialog opens.
		click(s, "save");
		assertEquals("tagsHarbour00", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Changes two keys so the load can be seen to overwrite them with the saved 1 and false.
		prefs.edit().putString("selectby_w", "2").putBoolean("randomize_w", true).commit();
		click(s, "load");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AndroidHost.idle();
		assertEquals("1", prefs.getString("selectby_w", ""));
		assertFalse(prefs.getBoolean("randomize_w", true));
		assertEquals(c.getString(R.string.settings_succesfully_loaded_from_) + saved.getName(), ShadowToast.getTextOfLatestToast());
		// Loading also rebuilds the source section for the restored value.
		assertTrue(shows(s, "selectby_cat", "categories_w"));

		// With the good profile deleted, bad.mcpw is the first row; its text is not a profile, and
		// loading it shows the unable_to_restore_settings toast.
		saved.delete();
		try (FileWriter bad = new FileWriter(Utils.getUserDir() + "bad.mcpw")) {
			bad.write("not a profile");
		}
		click(s, "load");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(c.getString(R.string.unable_to_restore_settings), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareStartsAChooser() throws Exception {
		WidgetPreferences s = open().get();
		click(s, "share");
		// Share starts ACTION_CHOOSER around a send intent whose text ends with the market link
		// string.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(c.getString(R.string.google_market_link)));
	}

	@Test
	public void theCheckedAlbumsAreStoredAndTheWidgetShowsThem() throws Exception {
		// Value 5 of selectby_w lists one check box per album folder of MediaStoreStandIn, two of
		// them here.
		prefs.edit().putString("selectby_w" + id, "5").commit();
		ActivityController<WidgetPreferences> screen = open();
		PreferenceGroup albums = (PreferenceGroup) screen.get().findPreference("albums_pref_w");
		assertEquals(2, albums.getPreferenceCount());
		// A loaded profile lists the albums again, checked as it says.
		try (FileWriter profile = new FileWriter(Utils.getUserDir() + "camera.mcpw")) {
			profile.write("{\"selectby_w\":\"5\",\"album_list_w\":\"" + PhotoSourcesTest.bucket("Camera") + "\"}");
		}
		click(screen.get(), "load");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AndroidHost.idle();
		albums = (PreferenceGroup) screen.get().findPreference("albums_pref_w");
		assertEquals(2, albums.getPreferenceCount());
		assertTrue(((CheckBoxPreference) albums.getPreference(0)).isChecked());
		assertEquals("Holidays", albums.getPreference(1).getTitle().toString());
		((CheckBoxPreference) albums.getPreference(0)).setChecked(false);
		((CheckBoxPreference) albums.getPreference(1)).setChecked(true);
		// Back stores only the checked album's bucket and picks a photo from that album.
		back(screen);
		String holidays = PhotoSourcesTest.bucket("Holidays");
		assertEquals(holidays, prefs.getString("album_list_w" + id, ""));
		assertTrue(prefs.getString("current_widget_photo" + id, "").endsWith("Holidays/IMG_20140615_3.jpg"));
		// Reopened, with only the albums changed, back shows a photo of the newly checked one.
		screen = open();
		albums = (PreferenceGroup) screen.get().findPreference("albums_pref_w");
		((CheckBoxPreference) albums.getPreference(0)).setChecked(true);
		((CheckBoxPreference) albums.getPreference(1)).setChecked(false);
		// A change to the albums alone makes back pick a new photo, unlike the unchanged round
		// trip in the third test.
		back(screen);
		assertTrue(prefs.getString("current_widget_photo" + id, "").contains("/Camera/"));
	}

	@Test
	public void noAlbumsFound() throws Exception {
		// folder is static and shared by all tests, so it is pointed at a missing subfolder here
		// and put back in finally, whatever the asserts do.
		File albums = MediaStoreStandIn.folder;
		MediaStoreStandIn.folder = new File(albums, "none");
		try {
			prefs.edit().putString("selectby_w" + id, "5").commit();
			open();
			// With no albums, the screen opens a dialog with the no_albums_found message as it
			// starts.
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
			assertEquals(c.getString(R.string.no_albums_found), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		} finally {
			MediaStoreStandIn.folder = albums;
		}
	}

	@Test
	public void aGalleryPickIsStoredAndShown() throws Exception {
		// Value 51 of selectby_w shows the local_photo row, which starts a gallery pick.
		prefs.edit().putString("selectby_w" + id, "51").commit();
		ActivityController<WidgetPreferences> screen = open();
		click(screen.get(), "local_photo");
		Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The returned content URI is stored at once under selected_photo_w plus id, and back
		// turns it into the file path of media item 2.
		shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals("content://media/external/images/media/2", prefs.getString("selected_photo_w" + id, ""));
		back(screen);
		assertTrue(prefs.getString("current_widget_photo" + id, "").endsWith("Camera/IMG_20140502_2.jpg"));
	}
}
