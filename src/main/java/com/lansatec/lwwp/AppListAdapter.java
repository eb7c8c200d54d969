/*
 * Adapts AppEntry items into rows of the list_item_icon_text layout: setData replaces the whole
 * list, and getView fills a recycled or newly inflated row for each position.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of icon and label for the applications in the tap action chooser.
 */
public class AppListAdapter extends ArrayAdapter<AppEntry> {
	private final PackageManager packageManager;

	public AppListAdapter(Context context, PackageManager packageManager) {
		super(context, R.layout.list_item_icon_text);
		this.packageManager = packageManager;
	}

	public void setData(List<AppEntry> data) {
		// Clearing first means a null list leaves the adapter empty instead of keeping the old
		// rows.
		clear();
		if (data != null)
			addAll(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.list_item_icon_text, parent, false);
		AppEntry entry = getItem(position);
		((TextView) row.findViewById(R.id.text)).setText(entry.getLabel());
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(entry.getApplicationInfo().loadIcon(packageManager));
		return row;
	}
}
