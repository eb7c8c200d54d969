/*
 * Stand-in for the device's media store of images, which Robolectric lacks: a content provider for
 * the "media" authority over the folder stubs/media, one album (bucket) per sub-folder. The start
 * and the tests register it with Robolectric.setupContentProvider.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	public static File folder = new File(StubServices.DIR, "media");

	/** The images, ordered by album and name; an image's _ID is its place in this list plus one. */
	static List<File> images() {
		List<File> images = new ArrayList<>();
		File[] albums = folder.listFiles(File::isDirectory);
		if (albums != null) {
			Arrays.sort(albums);
			for (File album : albums) {
				File[] files = album.listFiles((dir, name) -> name.endsWith(".jpg"));
				Arrays.sort(files);
				images.addAll(Arrays.asList(files));
			}
		}
		return images;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<File> images = images();
		String[] columns = projection != null ? projection : new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		MatrixCursor cursor = new MatrixCursor(columns);
		// selection, args and sortOrder are ignored, unlike the real media store, so rows always
		// come in the order of images().
		String only = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
		for (int i = 0; i < images.size(); i++) {
			File f = images.get(i);
			if (only != null && !only.equals(String.valueOf(i + 1)))
				continue;
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				switch (columns[c]) {
				case MediaStore.Images.Media._ID: row[c] = i + 1; break;
				case MediaStore.Images.Media.DATA: row[c] = f.getAbsolutePath(); break;
				case MediaStore.Images.Media.BUCKET_ID: row[c] = String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode()); break;
				case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[c] = f.getParentFile().getName(); break;
				// Any other column gets the file's name, where the real media store gives that
				// column's own value or rejects an unknown one.
				default: row[c] = f.getName();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(images().get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
