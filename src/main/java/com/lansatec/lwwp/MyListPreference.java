/*
 * Replaces the dialog rows of a ListPreference with custom radio-button rows that commit on tap.
 * onPrepareDialogBuilder marks the row of the stored value, installs MyArrayAdapter and clears the
 * negative button. A row tap passes that row's entry value to SetResult. SetResult saves the value
 * only if the change listener accepts it, and closes the dialog in either case.
 */
package com.lansatec.lwwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MyListPreference extends ListPreference {

	Context c = null;

	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		c = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// An unset key falls back to "1"; findIndexOfValue returns -1 when no entry value matches,
		// and then no row is checked.
		int index = findIndexOfValue(this.getSharedPreferences().getString(
				this.getKey(), "1"));

		ListAdapter listAdapter = new MyArrayAdapter(this.getContext(),
				R.layout.dialog_list, this.getEntryValues(), index, this);

		builder.setAdapter(listAdapter, this);

		super.onPrepareDialogBuilder(builder);

		// Cleared last, so the dialog ends with no negative button and rows commit directly.
		builder.setNegativeButton(null, null);
	}

	public void SetResult(CharSequence value) {

		if (callChangeListener(value)) {
			setValue(value.toString());
		}

		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	public class MyArrayAdapter extends ArrayAdapter<CharSequence> {
		int index;
		MyListPreference preference;

		public MyArrayAdapter(Context context, int textViewResourceId,
				CharSequence[] objects, int selected, MyListPreference preference) {
			super(context, textViewResourceId, objects);
			this.index = selected;
			this.preference = preference;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Labels come from getEntries but the tapped value from getEntryValues at the same
			// position, so both arrays must match in length and order.
			CharSequence text = preference.getEntries()[position];

			// getContext() must be an Activity here or the cast throws.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			View row = inflater.inflate(R.layout.dialog_list_item, parent,
					false);
			// The tag carries the position so the click handler can look up the entry value.
			row.setTag(position);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					preference.SetResult(preference.getEntryValues()[(Integer) v.getTag()]);
				}
			});

			TextView tv = (TextView) row.findViewById(R.id.name);
			tv.setText(text);
			tv.setTextColor(Color.BLACK);

			RadioButton tb = (RadioButton) row.findViewById(R.id.ckbox);
			if (position == index) {
				tb.setChecked(true);
			}
			// The radio button only shows state; taps reach the row's listener.
			tb.setClickable(false);

			return row;
		}
	}
}
