/*
 * Feeds a grid of collage layout thumbnails for one photo count. The constructor loads the layouts
 * from PhotoUtils and reads the saved layout index for that count from default preferences.
 * getView renders each layout through PhotoUtils.getCollageTemplateBitmap and draws the saved one
 * larger. A failed load leaves an empty array, so the grid shows nothing.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class CollageLayoutAdapter extends BaseAdapter {
	private Context context;	
	private JSONArray layouts;
	private int collage_num_photos, collage_layout_num;
	private DisplayMetrics metrics = new DisplayMetrics();
	
	public CollageLayoutAdapter(Context c, int num) {
		context = c;
		collage_num_photos = num;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// The key carries the photo count, e.g. num 4 reads "collage_layout_num4"; with nothing
		// saved, layout 0 counts as selected.
		collage_layout_num = prefs.getInt("collage_layout_num"+collage_num_photos, 0);

		Utils.getDisplayMetrics(c, metrics);
		
		try {
			layouts = PhotoUtils.getCollageRectsArray(num, c);
		} catch (Exception e) {
			Log.e("", e.toString());
			layouts =  new JSONArray();
		}
	}

	@Override
	public int getCount() {
		return layouts.length();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = layouts.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The side is a tenth of screen height, e.g. 1920 px gives 192. The selected layout gets
		// 192 × 1.2 = 230.4, truncated to 230 by the compound assignment.
		final int size = metrics.heightPixels / 10;
		ImageView imageView;
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			int padding = metrics.heightPixels / 100;
			imageView = new ImageView(context);
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			imageView = (ImageView) convertView;
		}
		int s = size;
		if (position == collage_layout_num)
			s *= 1.2f;
		imageView.setImageBitmap(PhotoUtils.getCollageTemplateBitmap(s, s, layouts, position, collage_num_photos, context));
		return imageView;
	}
}
