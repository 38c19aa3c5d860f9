/*
 * Rows live in memory, keyed by id, while each row's bytes live in a file under dir named by the
 * row's DISPLAY_NAME. A caller inserts a row, writes its bytes through openFile, then updates
 * IS_PENDING to 0, and that update logs the finished file; delete drops both the row and its file.
 * dir and log are static, so every instance shares them.
 */
package com.callalia.companion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start's media store: Robolectric has no media provider, so this plays the system's part for
 * MediaStore's authority. It keeps each inserted row's values and the bytes written for it, as a
 * file in the folder the start names.
 */
public class MediaStoreStandIn extends ContentProvider {
  static File dir;
  static java.util.function.Consumer<String> log = s -> {};
  /**
   * A TreeMap, so query lists rows in ascending id order.
   */
  final Map<Long, ContentValues> rows = new TreeMap<>();

  @Override public boolean onCreate() { return true; }

  @Override public Uri insert(Uri uri, ContentValues values) {
    // Ids follow the row count: the first insert gets 1, the second 2. The values are copied, so
    // later changes the caller makes to its own object don't reach the row.
    long id = rows.size() + 1;
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  /**
   * The selection is ignored: the id at the end of the uri picks the row, and the new values are
   * merged over the old ones.
   */
  @Override public int update(Uri uri, ContentValues values, String sel, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    // Calling equals on the constant copes with a row that has no IS_PENDING, for which
    // getAsInteger gives null.
    if (Integer.valueOf(0).equals(row.getAsInteger(MediaStore.Downloads.IS_PENDING)))
      log.accept("downloads: " + row.getAsString(MediaStore.Downloads.DISPLAY_NAME) + " ("
          + row.getAsString(MediaStore.Downloads.MIME_TYPE) + ", " + file(row).length() + " bytes)");
    return 1;
  }

  @Override public int delete(Uri uri, String sel, String[] args) {
    ContentValues row = rows.remove(ContentUris.parseId(uri));
    if (row != null) file(row).delete();
    return row == null ? 0 : 1;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) throw new FileNotFoundException(uri.toString());
    // The folder may not exist before the first write, so it is made before the file is opened.
    dir.mkdirs();
    return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
  }

  /** Every row: _id, name, mime type, pending, and the file that holds its bytes. */
  @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
    MatrixCursor c = new MatrixCursor(new String[]{"_id", MediaStore.Downloads.DISPLAY_NAME,
        MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.IS_PENDING, "path"});
    for (Map.Entry<Long, ContentValues> e : rows.entrySet()) {
      ContentValues v = e.getValue();
      c.addRow(new Object[]{e.getKey(), v.getAsString(MediaStore.Downloads.DISPLAY_NAME),
          v.getAsString(MediaStore.Downloads.MIME_TYPE), v.getAsInteger(MediaStore.Downloads.IS_PENDING),
          file(v).getPath()});
    }
    return c;
  }

  @Override public String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
  }

  private static File file(ContentValues row) {
    return new File(dir, row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
  }
}
