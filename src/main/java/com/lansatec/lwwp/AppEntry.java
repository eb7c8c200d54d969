/*
 * Wraps one ApplicationInfo with a label that stays null until loadLabel runs, so loadLabel must
 * be called before getLabel is shown.
 */
package com.lansatec.lwwp;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * One installed application in the tap action chooser; the label is loaded once by loadLabel.
 */
public class AppEntry {
	private final ApplicationInfo info;
	private String label;

	public AppEntry(ApplicationInfo info) {
		this.info = info;
	}

	public ApplicationInfo getApplicationInfo() {
		return info;
	}

	public String getLabel() {
		return label;
	}

	void loadLabel(Context context) {
		if (label == null) {
			CharSequence l = info.loadLabel(context.getPackageManager());
			// Falls back to the package name when the package manager gives no label.
			label = l != null ? l.toString() : info.packageName;
		}
	}
}
