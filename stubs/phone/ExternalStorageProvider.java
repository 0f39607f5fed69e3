/*
 * Stand-in for the phone's folder documents provider (com.android.externalstorage.documents), the
 * one behind the folder (tree) picker. Robolectric has none. It serves one directory of this
 * machine as a document tree through the calls DocumentsContract makes: child listing with display
 * name, size and MIME, create, open for read and write ("wt" truncates) and delete. Document ids
 * are "root" and "root/<path under the directory>". It speaks that protocol as a plain
 * ContentProvider, since Robolectric's ContentResolver calls the query form DocumentsProvider refuses.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "root";
    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE };

    /** The directory the picker's tree stands over. */
    public static File dir;

    /** Serves directory d on the phone and returns the tree uri the folder picker answers with. */
    public static Uri treeOver(File d) {
        dir = d;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        ExternalStorageProvider p = new ExternalStorageProvider();
        p.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, p);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    private static File file(String docId) {
        return docId.equals(ROOT) ? dir : new File(dir, docId.substring(ROOT.length() + 1));
    }

    private static String idOf(String parentId, String name) { return parentId + "/" + name; }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String docId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File f = file(docId);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) row(c, idOf(docId, k.getName()), k);
        } else if (f.exists()) {
            row(c, docId, f);
        }
        return c;
    }

    private static void row(MatrixCursor c, String docId, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId)
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.isDirectory() ? null : f.length());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String docId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                File f = new File(file(docId), name);
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? f.mkdir() : f.createNewFile();
                if (!made) throw new IllegalStateException("cannot create " + name);
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, idOf(docId, name)));
            } else if ("android:deleteDocument".equals(method)) {
                if (!deleteAll(file(docId))) throw new IllegalStateException("cannot delete " + docId);
            } else {
                throw new UnsupportedOperationException(method);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static boolean deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        return f.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(DocumentsContract.getDocumentId(uri));
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
