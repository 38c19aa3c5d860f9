package com.callalia.companion;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Saves a file the page made into the phone's Downloads, where the person finds it. */
final class FileSaver {

  private FileSaver() {}

  /** b64 is the file's bytes; an empty mime is taken from the name. A failure throws. */
  static void save(Context ctx, String name, String mime, String b64) throws Exception {
    byte[] data = Base64.decode(b64, Base64.DEFAULT);
    if (mime == null || mime.isEmpty()) mime = AssetServer.mimeOf(name);
    if (Build.VERSION.SDK_INT >= 29) {
      ContentResolver cr = ctx.getContentResolver();
      ContentValues v = new ContentValues();
      v.put(MediaStore.Downloads.DISPLAY_NAME, name);
      v.put(MediaStore.Downloads.MIME_TYPE, mime);
      // Pending while it is written, so no other app sees half a file.
      v.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
      if (uri == null) throw new IOException("Downloads did not take " + name);
      try (OutputStream out = cr.openOutputStream(uri)) {
        if (out == null) throw new IOException("Downloads did not open " + name);
        out.write(data);
      } catch (Exception e) {
        cr.delete(uri, null, null);
        throw e;
      }
      v.clear();
      v.put(MediaStore.Downloads.IS_PENDING, 0);
      cr.update(uri, v, null, null);
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      dir.mkdirs();
      try (OutputStream out = new FileOutputStream(new File(dir, name))) { out.write(data); }
    }
  }
}
