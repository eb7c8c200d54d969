package com.lansatec.lwwp;

import android.content.Context;

/* Variant that does not set the wallpaper */
public class PhotoFullScreen extends PhotoFullScreenProto {
	/**
	 * Empty body; the arguments are ignored and nothing else changes.
	 */
	@Override
	public void setWallpaperPhoto(Context context, String path, String title, String id) { }
}
