/*
 * Serves single vault items to other apps as read-only content URIs whose last path segment is an
 * item ID that VaultStore resolves to a JSON record. openFile returns the bytes either from a
 * document in the SAF tree or from the plain file path stored in the record. query reports display
 * name and size through OpenableColumns, and getType returns the stored MIME type; every write
 * operation throws.
 */
package com.daldavo.applock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/** Read-only provider serving vault items to other apps through content:// URIs. */
public class VaultProvider extends ContentProvider {
    public static final String AUTHORITY = "com.daldavo.applock.vault";

    public static Uri uriFor(String itemId) {
        // The item ID is appended without encoding, and itemFor later reads it back as the last
        // path segment.
        return Uri.parse("content://" + AUTHORITY + "/" + itemId);
    }

    private JSONObject itemFor(Uri uri) {
        // getContext can be null before the provider is attached, which makes every lookup behave
        // as an unknown item.
        if (getContext() == null) return null;
        return VaultStore.getItem(getContext(), uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        JSONObject it = itemFor(uri);
        if (it == null) throw new FileNotFoundException("no such vault item");
        try {
            if (VaultStore.isSafItem(it)) {
                Uri doc = VaultStore.itemDocUri(getContext(), it);
                if (doc == null) throw new FileNotFoundException("vault file missing");
                ParcelFileDescriptor pfd = getContext().getContentResolver()
                        .openFileDescriptor(doc, "r");
                if (pfd == null) throw new FileNotFoundException("vault file missing");
                return pfd;
            }
        } catch (FileNotFoundException e) {
            // Rethrown unchanged to keep its message; other failures are wrapped because openFile
            // may only throw FileNotFoundException.
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException("vault file unreadable");
        }
        // Non-SAF items use the record's "file" path; a missing key gives an empty path, which
        // fails the exists check below.
        File f = new File(it.optString("file"));
        if (!f.exists()) throw new FileNotFoundException("vault file missing");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel,
                        String[] args, String sort) {
        JSONObject it = itemFor(uri);
        MatrixCursor c = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (it != null) {
            // An unknown ID yields an empty cursor rather than null; the requested projection is
            // ignored and size defaults to 0.
            c.addRow(new Object[]{it.optString("name"), it.optLong("size", 0)});
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        JSONObject it = itemFor(uri);
        // Falls back to the generic binary type for unknown items and for records without a "mime"
        // key.
        return it != null ? it.optString("mime", "application/octet-stream")
                : "application/octet-stream";
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException("read-only");
    }
    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException("read-only");
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException("read-only");
    }
}
