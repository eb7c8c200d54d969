/*
 * Holds one collage cell read from a JSON array of four fractions and turns it into pixels for a
 * given collage size.
 */
package com.lansatec.lwwp;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One cell of a collage: its rectangle as fractions of the collage (left, top, right, bottom) and
 * the photo drawn in it.
 */
public class Rct {
	public float left, top, right, bottom;
	public Photo photo;

	public Rct(JSONArray fractions) throws JSONException {
		left = (float) fractions.getDouble(0);
		top = (float) fractions.getDouble(1);
		right = (float) fractions.getDouble(2);
		bottom = (float) fractions.getDouble(3);
	}

	/** The cell in pixels of a width x height collage, with half the gap on each side. */
	public Rect toRect(int width, int height, int gap) {
		// Example: left 0.5, width 400 and gap 8 give a left edge of 200 + 4 = 204. gap / 2 is
		// integer division, so a gap of 5 insets each side by 2.
		return new Rect(Math.round(left * width) + gap / 2, Math.round(top * height) + gap / 2,
				Math.round(right * width) - gap / 2, Math.round(bottom * height) - gap / 2);
	}
}
