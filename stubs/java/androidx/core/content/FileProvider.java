/*
 * Stand-in for androidx.core's FileProvider (androidx.core is not served by Maven Central): a small
 * working provider with only the members the app uses. It shares files under the roots that the
 * provider's meta-data android.support.FILE_PROVIDER_PATHS names (cache-path, files-path) as
 * content://AUTHORITY/NAME/RELATIVE-PATH, opens them read-only, and answers a query for their
 * name and size.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    @Override public boolean onCreate() { return true; }

    /** The content URI for a file under one of the provider's roots. */
    public static Uri getUriForFile(Context ctx, String authority, File file) {
        String path;
        try { path = file.getCanonicalPath(); } catch (IOException e) { throw new IllegalArgumentException(e); }
        // Takes the first root in file order whose path holds the file, whereas androidx picks the
        // most specific matching root.
        for (Map.Entry<String, File> root : roots(ctx, authority).entrySet()) {
            String base = root.getValue().getPath();
            if (path.equals(base) || path.startsWith(base + "/")) {
                Uri.Builder b = new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey());
                for (String s : path.substring(base.length()).split("/")) if (!s.isEmpty()) b.appendPath(s);
                return b.build();
            }
        }
        throw new IllegalArgumentException("no configured root holds " + path);
    }

    /** Roots by name, read from the provider's paths XML. */
    private static Map<String, File> roots(Context ctx, String authority) {
        Map<String, File> out = new LinkedHashMap<>();
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("no provider for " + authority);
        try (XmlResourceParser x = info.loadXmlMetaData(ctx.getPackageManager(), META_DATA)) {
            if (x == null) throw new IllegalArgumentException("missing " + META_DATA + " meta-data");
            for (int t = x.next(); t != XmlPullParser.END_DOCUMENT; t = x.next()) {
                if (t != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path are read; androidx also maps root, external and
                // media paths, which this stub skips.
                File base = "cache-path".equals(x.getName()) ? ctx.getCacheDir()
                        : "files-path".equals(x.getName()) ? ctx.getFilesDir() : null;
                if (base == null) continue;
                String p = x.getAttributeValue(null, "path");
                out.put(x.getAttributeValue(null, "name"),
                        new File(base, p == null ? "" : p).getCanonicalFile());
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable " + META_DATA, e);
        }
        return out;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        File root = seg.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(seg.get(0));
        // An unknown root gives FileNotFoundException here, so query returns null; androidx throws
        // IllegalArgumentException.
        if (root == null) throw new FileNotFoundException(uri.toString());
        try {
            File f = new File(root, String.join("/", seg.subList(1, seg.size()))).getCanonicalFile();
            // A path escaping its root gives FileNotFoundException here, where androidx throws
            // SecurityException.
            if (!f.getPath().startsWith(root.getPath() + "/")) throw new FileNotFoundException(uri.toString());
            return f;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode r opens here; androidx also accepts write modes such as w and rw.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + mode);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        MatrixCursor c = new MatrixCursor(cols, 1);
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mime != null ? mime : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only"); }

    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { throw new UnsupportedOperationException("read-only"); }

    /**
     * Always throws here, whereas androidx deletes the file and returns 1 or 0.
     */
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException("read-only"); }
}
