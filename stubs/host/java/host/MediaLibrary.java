// Host stand-in (test classpath): the phone's media store and player. It serves its tracks to
// MediaStore.Audio queries and registers each track's file with Robolectric's media player.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaLibrary extends ContentProvider {
	private static final List<Object[]> tracks = new ArrayList<Object[]>();

	/** Puts a track on the phone: its title, artist, length in ms and file. */
	public static void add(String title, String artist, int duration, String path) {
		tracks.add(new Object[] { tracks.size() + 1, title, artist, duration, path });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/** Serves the tracks added so far, none when none were. */
	public static void install() {
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
	}

	public static void clear() {
		tracks.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] track : tracks) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				if (column.equals(MediaStore.Audio.Media._ID))
					row[i] = track[0];
				else if (column.equals(MediaStore.Audio.Media.TITLE))
					row[i] = track[1];
				else if (column.equals(MediaStore.Audio.Media.ARTIST))
					row[i] = track[2];
				else if (column.equals(MediaStore.Audio.Media.DURATION))
					row[i] = track[3];
				else if (column.equals(MediaStore.Audio.Media.DATA))
					row[i] = track[4];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Unlike MediaStore, this provider refuses every change.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
