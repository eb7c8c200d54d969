/*
 * Stand-in for the colour picker preference library, which no registry here serves: a Preference
 * that shows its colour, opens a dialog of colours to choose one, and persists it as an int.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {
	static final String[] NAMES = { "White", "Light gray", "Gray", "Black", "Red", "Orange", "Yellow", "Green", "Cyan", "Blue",
			"Magenta", "Transparent" };
	static final int[] COLORS = { Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.TRANSPARENT };
	private int value = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	public void setValue(int color) {
		value = color;
		persistInt(color);
		GradientDrawable swatch = new GradientDrawable();
		swatch.setColor(color);
		swatch.setStroke(2, Color.GRAY);
		swatch.setSize(48, 48);
		setIcon(swatch);
		setSummary(String.format("#%08X", color));
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onClick() {
		// The colour is picked only from the twelve fixed NAMES and COLORS in a plain list, unlike
		// the library, whose dialog lets the user choose any colour on a colour wheel.
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(NAMES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callChangeListener(COLORS[which]))
					setValue(COLORS[which]);
			}
		}).show();
	}
}
