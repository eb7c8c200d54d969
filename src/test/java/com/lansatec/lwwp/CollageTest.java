/*
 * Exercises collage widgets. setUp makes the widget a collage of two photos selected by the colour
 * blue, with a gap of 8 filled red. One test renders the collage and samples its pixels; the other
 * opens the layout chooser, compares its thumbnails and picks one.
 */
package com.lansatec.lwwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** Collage widgets and the layout chooser. */
public class CollageTest extends AppTest {
	@Before
	public void setUp() {
		// collage_w is the photo count, and it also selects the key that holds the chosen layout,
		// as in collage_layout_num2.
		prefs.edit().putString("type_w" + id, "2").putString("selectby_w" + id, "4").putString("tagcolor_w" + id, "blue")
				.putString("collage_w" + id, "2").putString("gap_w" + id, "8").putInt("gap_color_w" + id, Color.RED).commit();
	}

	static int width(View view) {
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void aCollageWidgetDrawsItsPhotosInTheChosenLayoutWithTheGap() throws Exception {
		prefs.edit().putInt("collage_layout_num2", 1).commit();
		View widget = update();
		assertEquals(View.GONE, widget.findViewById(R.id.view_full_screen).getVisibility());
		Bitmap collage = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.img_fit)).getDrawable()).getBitmap();
		int w = collage.getWidth(), h = collage.getHeight();
		// Layout 1 of two photos: one above the other, the gap between them and around them.
		assertEquals(Color.RED, collage.getPixel(w / 2, h / 2));
		// x = 1 lies inside the outer gap, so that pixel has the gap colour.
		assertEquals(Color.RED, collage.getPixel(1, h / 4));
		for (int y : new int[] { h / 4, 3 * h / 4 }) {
			int pixel = collage.getPixel(w / 2, y);
			// Each cell is checked for more blue than red, because the photos were selected by the
			// colour blue.
			assertTrue(Color.blue(pixel) > Color.red(pixel));
		}
		assertTrue(prefs.getLong("lastTime" + id, 0) > 0);
		// After both cells are filled, the next index is stored as the text 2.
		assertEquals("2", prefs.getString("nextPhotoIndex" + id, ""));
	}

	@Test
	public void theChooserSavesThePickedLayoutAndDrawsTheSavedOneLarger() throws Exception {
		prefs.edit().putString("collage_w" + id, "3").putInt("collage_layout_num3", 2).commit();
		click(open().get(), "collage_layout");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.layout_list);
		CollageLayoutAdapter layouts = (CollageLayoutAdapter) grid.getAdapter();
		assertEquals(3, layouts.getCount());
		// Position 2 holds the saved layout, which is drawn wider than the others.
		assertTrue(width(layouts.getView(2, null, grid)) > width(layouts.getView(0, null, grid)));
		grid.performItemClick(grid, 1, 1);
		assertEquals(1, prefs.getInt("collage_layout_num3", -1));
		assertFalse(dialog.isShowing());
		// A count of seven photos gives no layouts.
		assertEquals(0, new CollageLayoutAdapter(c, 7).getCount());
	}
}
