/*
 * Stand-in for the phone's media store, registered as "media" and as
 * com.android.providers.media.documents. Its rows are Robolectric's FakeMediaProvider, which keeps
 * them, with their files under the phone's external storage; this adds what that fake lacks: the
 * media documents the picker hands over (image:N / video:N for row N), the create_delete_request
 * call answering a PendingIntent, and, once the person approves that request, deleting the rows
 * with their files.
 */
package phone;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;

public class MediaProvider extends ContentProvider {
    public static final String DOCS = "com.android.providers.media.documents";

    /** Rows named by the last delete request, deleted when the person approves it. */
    private static final List<Uri> toDelete = new ArrayList<>();
    private static int requests;
    private final FakeMediaProvider rows = new FakeMediaProvider();

    /** Registers the store on the phone, in the place of Robolectric's own. */
    public static void serve() {
        toDelete.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY + ";" + DOCS;
        MediaProvider p = new MediaProvider();
        p.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, p);
        ShadowContentResolver.registerProviderInternal(DOCS, p);
    }

    /** Puts the person's file f in the store and returns it as the document picker hands it over. */
    public static Uri add(ContentResolver cr, File f, boolean video) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaColumns.DISPLAY_NAME, f.getName());
        v.put(MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(f.getName()));
        Uri row = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = cr.openOutputStream(row)) { Files.copy(f.toPath(), out); }
        return DocumentsContract.buildDocumentUri(DOCS, (video ? "video:" : "image:") + ContentUris.parseId(row));
    }

    /** The person approves the last delete request. */
    public static void approveDelete(ContentResolver cr) {
        for (Uri u : toDelete) cr.delete(u, null, null);
        toDelete.clear();
    }

    /** The row a media document stands for. */
    private static Uri row(Uri uri) {
        if (!DOCS.equals(uri.getAuthority())) return uri;
        String[] doc = DocumentsContract.getDocumentId(uri).split(":");
        return Uri.withAppendedPath(doc[0].equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, doc[1]);
    }

    @Override
    public boolean onCreate() {
        rows.attachInfo(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return rows.query(row(uri), projection, selection, args, sort);
    }

    @Override public String getType(Uri uri) { return rows.getType(row(uri)); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return rows.openFile(row(uri), mode);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return rows.insert(uri, values); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return rows.update(row(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        File f = null;
        try (Cursor c = query(uri, new String[] { MediaColumns.DATA }, null, null, null)) {
            if (c.moveToFirst()) f = new File(c.getString(0));
        }
        int n = rows.delete(row(uri), selection, args);
        if (f != null) f.delete();
        return n;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return null;
        ClipData clip = extras.getParcelable("clip_data");
        toDelete.clear();
        for (int i = 0; i < clip.getItemCount(); i++) toDelete.add(clip.getItemAt(i).getUri());
        Intent request = new Intent();
        request.setClipData(clip);
        Bundle out = new Bundle();
        out.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, request, PendingIntent.FLAG_IMMUTABLE));
        return out;
    }
}
