/*
 * Lists the media store's image buckets for an album picker. One query over all external images,
 * sorted by bucket display name, is folded into a map from bucket id to name, and each distinct id
 * then becomes an AlbumItem.
 */
package com.lansatec.lwwp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's image albums (media store buckets).
 */
public class AlbumUtils {

	public static class AlbumItem {
		private final String id;
		private final String name;

		AlbumItem(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/** Each bucket that holds images, once, ordered by name; null when there are none. */
	public static AlbumItem[] getAvailAlbums(ContentResolver resolver) {
		Map<String, String> buckets = new LinkedHashMap<String, String>();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		if (cursor == null)
			return null;
		try {
			// Each image is its own row, so a bucket appears once per image it holds; only its
			// first row is kept, and the LinkedHashMap keeps the query's name order. Rows in
			// buckets a, a, b give two albums.
			while (cursor.moveToNext()) {
				if (!buckets.containsKey(cursor.getString(0)))
					buckets.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		if (buckets.isEmpty())
			return null;
		AlbumItem[] albums = new AlbumItem[buckets.size()];
		int i = 0;
		for (Map.Entry<String, String> bucket : buckets.entrySet())
			albums[i++] = new AlbumItem(bucket.getKey(), bucket.getValue());
		return albums;
	}
}
