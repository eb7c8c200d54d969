/*
 * Turns a ListPreference into a multi-choice list. onPrepareDialogBuilder splits the stored value
 * into a checked array that the dialog's clicks update, and onDialogClosed joins the checked entry
 * values back together in entry order.
 */
package com.lansatec.lwwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * ListPreference whose dialog lets several entries be checked. Its value joins the checked entry
 * values with commas, as the 500px "only" parameter takes them.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		// A null value becomes the string "null", which matches no entry unless one has that
		// value; every other split piece is compared with each entry value.
		List<String> current = Arrays.asList(String.valueOf(getValue()).split(SEPARATOR));
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked[i] = current.contains(values[i].toString());
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult || checked == null)
			return;
		StringBuilder value = new StringBuilder();
		CharSequence[] values = getEntryValues();
		for (int i = 0; i < values.length; i++) {
			if (checked[i])
				value.append(value.length() > 0 ? SEPARATOR : "").append(values[i]);
		}
		if (callChangeListener(value.toString()))
			setValue(value.toString());
	}
}
