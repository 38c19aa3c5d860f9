package com.callalia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The page saves a file into Downloads. */
public class FileSaverTest extends LaunchedApp {

  /** name, mime, pending and content of each saved file. */
  private List<String> downloads() throws Exception {
    List<String> out = new ArrayList<>();
    try (Cursor c = d.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      while (c.moveToNext())
        out.add(c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " "
            + new String(Files.readAllBytes(new File(c.getString(4)).toPath())).trim());
    }
    return out;
  }

  @Test public void savesIntoDownloads() throws Exception {
    assertEquals("{}", d.call("file.save", "{\"name\":\"notes.txt\",\"mime\":\"text/plain\",\"b64\":\"aGVsbG8K\"}").toString());
    assertEquals("{}", d.call("file.save", "{\"name\":\"pic.png\",\"b64\":\"UE5H\"}").toString());
    assertEquals(List.of("notes.txt text/plain 0 hello", "pic.png image/png 0 PNG"), downloads());
  }

  @Test public void aFileThatDoesNotDecodeIsAnError() throws Exception {
    assertEquals("IllegalArgumentException: bad base-64",
        d.call("file.save", "{\"name\":\"x.txt\",\"b64\":\"aGVsb\"}").getString("error"));
    assertFalse(downloads().stream().anyMatch(s -> s.startsWith("x.txt")));
  }
}
