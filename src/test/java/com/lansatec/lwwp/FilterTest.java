/*
 * Checks PhotoUtils.filterBitmap on a generated gradient, then tests the filter dialog end to end.
 * The filter helper stores each parameter as an int under its name plus the suffix 9 and filters
 * with that suffix, so one filter's values stay in preferences for later calls in the same test.
 * The dialog test picks the threshold filter, moves its slider and confirms, then checks that the
 * rendered widget photo has only black and white pixels.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidHost;

/** Photo filters and their dialog. */
public class FilterTest extends AppTest {
	/** A 40 x 40 bitmap: red grows to the right, green downwards, blue is 100. */
	static Bitmap sample() {
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++)
				b.setPixel(x, y, Color.rgb(x * 6, y * 6, 100));
		return b;
	}

	Bitmap filter(int filter, String... values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < values.length; i += 2)
			editor.putInt(values[i] + "9", Integer.parseInt(values[i + 1]));
		editor.commit();
		return PhotoUtils.filterBitmap(sample(), filter, "9", prefs);
	}

	static int sum(int p) {
		return Color.red(p) + Color.green(p) + Color.blue(p);
	}

	@Test
	public void eachFilterChangesThePixelsAsItsNameSays() {
		Bitmap in = sample();
		Bitmap brighter = filter(1, "brightness", "150", "contrast", "100");
		assertTrue(sum(brighter.getPixel(20, 20)) > sum(in.getPixel(20, 20)));
		Bitmap contrast = filter(1, "brightness", "100", "contrast", "200");
		// More contrast widens the red difference between the left and right ends of the top row.
		assertTrue(Color.red(contrast.getPixel(39, 0)) - Color.red(contrast.getPixel(0, 0)) > Color.red(in.getPixel(39, 0)) - Color.red(in.getPixel(0, 0)));

		Bitmap vignette = filter(2, "vignette", "100");
		// Vignette 100 darkens a corner to under half its brightness and leaves the centre exactly
		// unchanged.
		assertTrue(sum(vignette.getPixel(39, 39)) < sum(in.getPixel(39, 39)) / 2);
		assertEquals(in.getPixel(20, 20), vignette.getPixel(20, 20));

		Bitmap focus = filter(3, "focus", "30", "blur", "10");
		// With focus 30, the centre stays sharp while the corner is blurred.
		assertEquals(in.getPixel(20, 20), focus.getPixel(20, 20));
		assertTrue(focus.getPixel(0, 0) != in.getPixel(0, 0));

		int toned = filter(4, "colortone", "0").getPixel(20, 20);
		// Colour tone 0 leaves red above green and blue, which stay equal.
		assertTrue(Color.red(toned) > Color.green(toned) && Color.green(toned) == Color.blue(toned));

		int grey = filter(5, "saturation", "0").getPixel(30, 5);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));

		Bitmap poster = filter(6, "posterize", "2");
		Bitmap threshold = filter(7, "threshold", "128");
		Set<Integer> levels = new HashSet<>(), colors = new HashSet<>();
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++) {
				int p = poster.getPixel(x, y);
				levels.add(Color.red(p));
				levels.add(Color.green(p));
				levels.add(Color.blue(p));
				colors.add(threshold.getPixel(x, y));
			}
		assertEquals(Set.of(0, 255), levels);
		assertEquals(Set.of(Color.BLACK, Color.WHITE), colors);

		// The top-right pixel is mostly red (234, 0, 100); turning the hue by 180 makes red its
		// weakest channel.
		int hue = filter(8, "hue", "180").getPixel(39, 0);
		assertTrue(Color.red(hue) < Color.green(hue) && Color.red(hue) < Color.blue(hue));
	}

	@Test
	public void theDialogStoresItsSliderAndTheWidgetComesOutFiltered() throws Exception {
		set("type_w", "1", "selectby_w", "2", "tags_w", "red");
		ActivityController<WidgetPreferences> screen = open();
		choose(screen.get(), "filter_w", "7");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.white_threshold), ((TextView) dialog.findViewById(R.id.option1)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.seekBar2).getVisibility());
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(100);
		assertTrue(((ImageView) dialog.findViewById(R.id.preview_img)).getDrawable() != null);
		// The positive button stores the slider position, 100, under threshold plus the widget id.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		assertEquals(100, prefs.getInt("threshold" + id, -1));

		back(screen);
		assertEquals("7", prefs.getString("filter_w" + id, ""));
		Bitmap photo = ((BitmapDrawable) ((ImageView) AndroidHost.widgetView(id, 400, 400).findViewById(R.id.img1)).getDrawable()).getBitmap();
		Set<Integer> colors = new HashSet<>();
		// Sampling every seventh pixel in each direction is enough to catch any grey the filter
		// left.
		for (int x = 0; x < photo.getWidth(); x += 7)
			for (int y = 0; y < photo.getHeight(); y += 7)
				colors.add(photo.getPixel(x, y));
		assertEquals(Set.of(Color.BLACK, Color.WHITE), colors);
	}
}
