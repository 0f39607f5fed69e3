/*
 * Hosts a WebView page loaded from bundled assets and exposes a JavaScript bridge named
 * "AndroidAL" through which the page manages locked apps, the lock service and a photo/video
 * vault. Picked media is copied on a worker thread into either private storage or a user-chosen
 * document folder, thumbnailed, and recorded through VaultStore; the activity then asks the system
 * to delete the originals with a MediaStore delete request. Results go back to the page by
 * evaluating optional window callbacks on the UI thread. The pendingHide fields carry state from
 * launchHideOriginals to onActivityResult, and pendingImportType carries the chosen media kind
 * from importMedia to the import result.
 */
package com.daldavo.applock;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the import picker (71), the
     * delete-confirmation dialog (73) and the folder tree picker (74) apart; 72 tags only the
     * notification permission request.
     */
    private static final int REQ_IMPORT = 71;

    private static final int REQ_NOTIF = 72;

    private static final int REQ_HIDE = 73;

    private static final int REQ_TREE = 74;

    private WebView webView;

    /**
     * Set by importMedia just before the picker opens and read when its result arrives; always
     * either "image" or "video".
     */
    private String pendingImportType = "image";

    /**
     * Every id passed to the outstanding delete request, including fallback ones, so a cancel can
     * report all of them back as needing manual handling.
     */
    private List<String> pendingHideAll;

    /**
     * Ids whose MediaStore uris went into the delete dialog; null means no request is outstanding,
     * and onActivityResult then ignores a REQ_HIDE result.
     */
    private List<String> pendingHideDialog;

    /**
     * Ids for which no MediaStore uri could be derived; they are reported to the page as fallback
     * even when the dialog succeeds.
     */
    private List<String> pendingHideFallback;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setStatusBarColor(0xFF0B5563);
        w.setNavigationBarColor(0xFF0B5563);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        // Bridge methods run on a WebView background thread rather than the UI thread, which is
        // why the ones that start activities or touch fields hop over with runOnUiThread.
        webView.addJavascriptInterface(new Bridge(), "AndroidAL");
        webView.setWebViewClient(new WebViewClient());

        // A fresh start loads the asset page; after recreation the page state saved in
        // onSaveInstanceState is restored instead of reloading.
        if (savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/index.html");
        } else {
            webView.restoreState(savedInstanceState);
            pendingHideAll = savedInstanceState.getStringArrayList("pendingHideAll");
            pendingHideDialog = savedInstanceState.getStringArrayList("pendingHideDialog");
            pendingHideFallback = savedInstanceState.getStringArrayList("pendingHideFallback");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // The page hook is optional; the guard "window.onAppResume &&" makes the script a
            // no-op when the page hasn't defined it.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) webView.evaluateJavascript("window.onAppResume && window.onAppResume()", null);
                }
            });
        }

        // Restarts the lock service when locking is enabled but the service's static running flag
        // is false; any failure to start is swallowed, and the page can learn about it through
        // fgsFailed and serviceRunning.
        if (AlStore.lockEnabled(this) && !LockService.running) {
            try { LockService.start(this); } catch (Exception e) { }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
        // A delete request still open is answered to the recreated activity, which needs its ids.
        if (pendingHideDialog != null) {
            outState.putStringArrayList("pendingHideAll", new ArrayList<String>(pendingHideAll));
            outState.putStringArrayList("pendingHideDialog", new ArrayList<String>(pendingHideDialog));
            outState.putStringArrayList("pendingHideFallback", new ArrayList<String>(pendingHideFallback));
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            // The page decides whether it consumed the back press; the callback receives a
            // JSON-encoded value such as "\"true\"", so contains() is used rather than equals, and
            // anything else, a missing appBack included, finishes the activity.
            webView.evaluateJavascript("window.appBack ? String(window.appBack()) : 'false'", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null || !value.contains("true")) finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after destroy makes late callbacks from import and export threads skip
        // evaluateJavascript instead of touching a destroyed view.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /**
     * Parses a JSON array of ids, dropping empty entries; for example ["a","",3] yields ["a","3"]
     * because optString converts numbers. Malformed JSON yields an empty list.
     */
    private static List<String> parseIds(String json) {
        List<String> out = new ArrayList<String>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (!id.isEmpty()) out.add(id);
            }
        } catch (Exception e) { }
        return out;
    }

    /**
     * Maps a picked uri to a MediaStore row uri that createDeleteRequest accepts; returns null for
     * any other authority, which sends that item to the fallback list.
     */
    private static Uri toMediaStoreUri(Uri u) {
        if (u == null) return null;
        if ("media".equals(u.getAuthority())) return u;
        // Document ids from the media documents provider look like "kind:row"; "video:42" becomes
        // the video collection uri plus "/42", and every other kind goes to the images collection.
        if ("com.android.providers.media.documents".equals(u.getAuthority())) {
            try {
                String docId = DocumentsContract.getDocumentId(u);
                int colon = docId.indexOf(':');
                if (colon > 0) {
                    String kind = docId.substring(0, colon);
                    String rowId = docId.substring(colon + 1);
                    return Uri.withAppendedPath(
                            "video".equals(kind) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                                 : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            rowId);
                }
            } catch (Exception e) { }
        }
        return null;
    }

    /**
     * Splits the ids into those that can be deleted through the system dialog and those that
     * can't. An item qualifies only on API 30+, when its metadata still has a srcUri and origGone
     * is false, so originals already removed are never requested twice.
     */
    private void launchHideOriginals(List<String> ids) {
        List<Uri> uris = new ArrayList<Uri>();
        List<String> dialogIds = new ArrayList<String>();
        List<String> fallback = new ArrayList<String>();
        for (String id : ids) {
            JSONObject meta = VaultStore.getItem(this, id);
            String src = meta == null ? "" : meta.optString("srcUri", "");
            boolean gone = meta != null && meta.optBoolean("origGone", false);
            Uri mediaUri = null;
            if (!gone && !src.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mediaUri = toMediaStoreUri(Uri.parse(src));
            }
            if (mediaUri != null) {
                uris.add(mediaUri);
                dialogIds.add(id);
            } else {
                fallback.add(id);
            }
        }
        // When nothing qualifies, or building the request throws, every id is reported to the page
        // as fallback with status "manual".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !uris.isEmpty()) {
            try {
                PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris);
                // The pending fields must be set before the dialog starts because onActivityResult
                // reads them; the id list is copied so later changes to the caller's list don't
                // leak in.
                pendingHideAll = new ArrayList<String>(ids);
                pendingHideDialog = dialogIds;
                pendingHideFallback = fallback;
                startIntentSenderForResult(pi.getIntentSender(), REQ_HIDE, null, 0, 0, 0);
            } catch (Exception e) {
                postHideResult(new ArrayList<String>(), new ArrayList<String>(ids), "manual");
            }
        } else {
            postHideResult(new ArrayList<String>(), new ArrayList<String>(ids), "manual");
        }
    }

    /**
     * Builds {"hidden":[...],"fallback":[...],"status":...} and hands it to the page as a quoted
     * JSON string the page must parse. If building the JSON fails, nothing is posted. The Runnable
     * lets this be called from any thread.
     */
    private void postHideResult(final List<String> hidden, final List<String> fallback, final String status) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            JSONArray h = new JSONArray();
            for (String s : hidden) h.put(s);
            JSONArray f = new JSONArray();
            for (String s : fallback) f.put(s);
            o.put("hidden", h);
            o.put("fallback", f);
            o.put("status", status);
            json = o.toString();
        } catch (Exception e) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript("window.onHideOriginalsResult && window.onHideOriginalsResult(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    /**
     * Passes the folder-connect result to the page as a quoted JSON string on the UI thread, so
     * worker threads may call it.
     */
    private void postFolderResult(final String json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.evaluateJavascript("window.onFolderConnected && window.onFolderConnected(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_HIDE) {
            // The pending state is read and cleared before anything else, so a second REQ_HIDE
            // result finds dialogIds null and is ignored.
            final List<String> dialogIds = pendingHideDialog;
            final List<String> fallback = pendingHideFallback;
            final List<String> all = pendingHideAll;
            pendingHideAll = null; pendingHideFallback = null; pendingHideDialog = null;
            if (dialogIds == null) return;
            // On approval each dialog id is marked origGone; for example 3 ids with 2 resolvable
            // gives hidden 2, fallback 1 and status "partial". A cancel reports every id as
            // fallback with status "cancelled".
            if (resultCode == RESULT_OK) {
                for (String id : dialogIds) VaultStore.setOrigGone(this, id);
                List<String> fb = fallback == null ? new ArrayList<String>() : new ArrayList<String>(fallback);
                postHideResult(new ArrayList<String>(dialogIds), fb, fb.isEmpty() ? "ok" : "partial");
            } else {
                postHideResult(new ArrayList<String>(), all == null ? new ArrayList<String>(dialogIds) : new ArrayList<String>(all), "cancelled");
            }
            return;
        }
        if (requestCode == REQ_TREE) {
            // A cancelled picker posts nothing to the page. The permission is made persistable so
            // the folder stays usable after restarts; if that fails, the page gets
            // {"status":"failed"} and no tree uri is stored.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri tree = data.getData();
                try {
                    getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) { postFolderResult("{\"status\":\"failed\"}"); return; }
                // The tree uri is stored before connectFolder runs on a worker thread, and it is
                // cleared again if connectFolder reports "failed".
                AlStore.setTreeUri(this, tree.toString());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject j = VaultStore.connectFolder(MainActivity.this);
                        if ("failed".equals(j.optString("status"))) AlStore.setTreeUri(MainActivity.this, null);
                        postFolderResult(j.toString());
                    }
                }).start();
            }
            return;
        }
        if (requestCode == REQ_IMPORT && resultCode == RESULT_OK && data != null) {
            final List<Uri> uris = new ArrayList<Uri>();
            // A multi-selection arrives as ClipData; a single pick may arrive only as getData, so
            // both are checked.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.isEmpty()) return;
            // The import type is captured now because pendingImportType can be overwritten by
            // another importMedia call while the worker runs.
            final String type = pendingImportType;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<String> ok = new ArrayList<String>();
                    // Each uri is imported independently; one that throws or returns null is
                    // skipped, and only the ids of successful imports are counted and passed on.
                    for (Uri u : uris) {
                        try {
                            String id = importOne(u, type);
                            if (id != null) ok.add(id);
                        } catch (Exception e) { }
                    }
                    final int count = ok.size();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                String idsJson = "[]";
                                try {
                                    JSONArray a = new JSONArray();
                                    for (String s : ok) a.put(s);
                                    idsJson = a.toString();
                                } catch (Exception ignored) { }
                                // The page receives the success count and the new ids as a quoted
                                // JSON string; only those ids are then offered for deletion of
                                // their originals.
                                webView.evaluateJavascript("window.onVaultChanged && window.onVaultChanged(" + count + "," + JSONObject.quote(idsJson) + ")", null);
                            }
                            if (!ok.isEmpty()) launchHideOriginals(ok);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Copies one picked item into the vault and returns its new id, or null when the source can't
     * be opened or the item can't be indexed. Whether it counts as a video comes from the picker
     * type, not from the mime.
     */
    private String importOne(Uri uri, String type) throws Exception {
        ContentResolver cr = getContentResolver();
        String mime = cr.getType(uri);
        String display = displayName(uri);
        if (mime == null) mime = "video".equals(type) ? "video/*" : "image/*";
        if (display == null || display.isEmpty()) display = "video".equals(type) ? "video" : "photo";
        String ext = extFor(mime, display, type);
        boolean isVideo = "video".equals(type);
        // Ids have the form "v<millis>_<0-99999>", so two imports in the same millisecond collide
        // only if their random parts match.
        String id = "v" + System.currentTimeMillis() + "_" + ((int)(Math.random() * 100000.0));

        JSONObject meta = new JSONObject();
        meta.put("id", id);
        meta.put("type", isVideo ? "video" : "photo");
        meta.put("ext", ext);
        meta.put("mime", mime);
        meta.put("name", display);
        meta.put("addedAt", System.currentTimeMillis());
        meta.put("srcUri", uri.toString());
        // origGone starts false and is set only after the user approves the delete request.
        meta.put("origGone", false);

        // Private mode stores the file as "<id>.<ext>" with a "<id>_thumb.jpg" beside it and
        // records both absolute paths in the metadata.
        if (!VaultStore.isSaf(this)) {
            File vdir = VaultStore.vaultDir(this);
            File dst = new File(vdir, id + "." + ext);
            InputStream in = cr.openInputStream(uri);
            if (in == null) return null;
            FileOutputStream out = new FileOutputStream(dst);
            boolean copied = false;
            try { copyStream(in, out); copied = true; } finally { in.close(); out.close(); if (!copied) dst.delete(); }
            File thumb = new File(vdir, id + "_thumb.jpg");
            long duration = 0;
            if (isVideo) duration = makeVideoThumb(dst, thumb);
            else makeImageThumb(dst, thumb);
            // When thumbnail generation wrote nothing, a 4x4 blank JPEG is written so the item
            // always has a thumb file.
            if (!thumb.exists()) {
                Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
                FileOutputStream f = new FileOutputStream(thumb); bm.compress(Bitmap.CompressFormat.JPEG, 80, f); f.close();
            }
            meta.put("size", dst.length()); meta.put("duration", duration); meta.put("store", "private");
            meta.put("file", dst.getAbsolutePath()); meta.put("thumb", thumb.getAbsolutePath());
        } else {
            // Folder mode stores content and thumbnail as "<id>.dat" and "<id>_thumb.dat" with a
            // generic mime type. If either stream can't be opened, the just-created document is
            // deleted before returning null.
            String vdirId = SafVault.ensureVaultDir(this);
            String dstDoc = SafVault.createChild(this, vdirId, "application/octet-stream", id + ".dat");
            InputStream in = cr.openInputStream(uri);
            if (in == null) { SafVault.delete(this, dstDoc); return null; }
            // Mode "wt" truncates the new document while writing.
            OutputStream out = cr.openOutputStream(SafVault.docUri(this, dstDoc), "wt");
            if (out == null) { in.close(); SafVault.delete(this, dstDoc); return null; }
            long size = -1;
            try { size = copyStream(in, out); } finally { in.close(); out.close(); if (size < 0) SafVault.delete(this, dstDoc); }

            Uri dstUri = SafVault.docUri(this, dstDoc);
            Bitmap bm; long duration = 0;
            // Thumbnails are decoded from the vault copy rather than from the source uri;
            // videoThumbFromUri returns {frame, duration in ms}.
            if (isVideo) { Object[] r = videoThumbFromUri(dstUri); bm = (Bitmap) r[0]; duration = (Long) r[1]; }
            else bm = imageThumbFromUri(dstUri);
            if (bm == null) bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 82, bo);
            byte[] tb = bo.toByteArray();
            String thumbDoc = SafVault.createChild(this, vdirId, "application/octet-stream", id + "_thumb.dat");
            SafVault.writeAll(this, thumbDoc, tb);
            // The same thumbnail bytes also go to a local cache file, and the metadata stores no
            // paths in this mode, only store "saf".
            File cache = VaultStore.thumbCacheFile(this, id);
            FileOutputStream cf = new FileOutputStream(cache); cf.write(tb); cf.close();

            meta.put("size", size); meta.put("duration", duration); meta.put("store", "saf");
        }
        // The item is indexed only after its content and thumbnail have been written; when the
        // index can't be read or written the import fails.
        if (!VaultStore.addItem(this, meta)) return null;
        return id;
    }

    /**
     * Decodes a downscaled bitmap in two passes, first reading only the bounds. The sample doubles
     * until the longest side is at most 480: for 4000x3000, 4000/8 = 500 is still too big, so the
     * sample is 16 and the result is about 250x188. Any failure returns null, and the caller then
     * substitutes a placeholder.
     */
    private Bitmap imageThumbFromUri(Uri src) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(src);
            BitmapFactory.decodeStream(in, null, bounds); if (in != null) in.close();
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1; while (largest / sample > 480) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = sample;
            InputStream in2 = getContentResolver().openInputStream(src);
            Bitmap bm = BitmapFactory.decodeStream(in2, null, opts); if (in2 != null) in2.close();
            return bm;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns a two-element array {Bitmap or null, Long duration in ms}; the caller casts each
     * slot. The retriever is released even when extraction throws.
     */
    private Object[] videoThumbFromUri(Uri src) {
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        long duration = 0; Bitmap frame = null;
        try {
            mr.setDataSource(this, src);
            String d = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) duration = Long.parseLong(d);
            // API 27+ asks for a frame scaled to fit 480x480; if that yields nothing, a full-size
            // frame at time 0 is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) frame = mr.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480);
            if (frame == null) frame = mr.getFrameAtTime(0);
        } catch (Exception e) {
        } finally { try { mr.release(); } catch (Exception e) { } }
        return new Object[] { frame, duration };
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the uri's last path segment, and finally "", which
     * importOne replaces.
     */
    private String displayName(Uri uri) {
        try {
            Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                try { if (c.moveToFirst()) { String n = c.getString(0); if (n != null && !n.isEmpty()) return n; } }
                finally { c.close(); }
            }
        } catch (Exception e) { }
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg;
    }

    private String extFor(String mime, String display, String type) {
        String e = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (e == null || e.isEmpty()) {
            int dot = display == null ? -1 : display.lastIndexOf('.');
            if (dot > 0 && dot < display.length() - 1) e = display.substring(dot + 1);
        }
        if (e == null || e.isEmpty() || e.contains("/") || e.contains(" ")) e = "video".equals(type) ? "mp4" : "jpg";
        return e.toLowerCase();
    }

    /**
     * Uses the same power-of-two sampling as imageThumbFromUri but reads from a file. On failure
     * nothing is written, which triggers importOne's placeholder.
     */
    private void makeImageThumb(File src, File dst) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), o);
            int largest = Math.max(o.outWidth, o.outHeight);
            int sample = 1;
            while (largest / sample > 480) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeFile(src.getAbsolutePath(), o2);
            if (bm == null) return;
            FileOutputStream out = new FileOutputStream(dst);
            bm.compress(Bitmap.CompressFormat.JPEG, 82, out);
            out.close(); bm.recycle();
        } catch (Exception e) { }
    }

    /**
     * Writes the first frame as a JPEG thumbnail and returns the duration in ms. The duration is
     * kept even when no frame can be read, and it is 0 when the metadata lacks it.
     */
    private long makeVideoThumb(File src, File dst) {
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        long duration = 0; Bitmap frame = null;
        try {
            mr.setDataSource(src.getAbsolutePath());
            String d = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d != null) duration = Long.parseLong(d);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) frame = mr.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480);
            if (frame == null) frame = mr.getFrameAtTime(0);
            if (frame != null) { FileOutputStream out = new FileOutputStream(dst); frame.compress(Bitmap.CompressFormat.JPEG, 82, out); out.close(); frame.recycle(); }
        } catch (Exception e) {
        } finally { try { mr.release(); } catch (Exception e) { } }
        return duration;
    }

    /**
     * Copies a vault item to shared storage and returns "ok" for a MediaStore insert (API 29+),
     * "folder" for the app's external files directory on older versions, or "fail".
     */
    private String exportItemSync(String id) {
        try {
            JSONObject meta = VaultStore.getItem(this, id);
            if (meta == null) return "fail";
            boolean isVideo = "video".equals(meta.optString("type"));
            String mime = meta.optString("mime", isVideo ? "video/*" : "image/*");
            String name = meta.optString("name");
            if (name == null || name.isEmpty()) name = id + "." + meta.optString("ext", isVideo ? "mp4" : "jpg");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri coll = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/MyAppLockVault");
                // The row is inserted as pending so other apps don't see a half-written file;
                // clearing IS_PENDING after the copy publishes it.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri out = getContentResolver().insert(coll, cv);
                if (out == null) return "fail";
                OutputStream os = getContentResolver().openOutputStream(out);
                InputStream in = null; boolean copied = false;
                try {
                    if (os != null) in = VaultStore.openItemStream(this, meta);
                    if (in == null) return "fail";
                    copyStream(in, os); copied = true;
                } finally {
                    if (in != null) in.close();
                    if (os != null) os.close();
                    // A copy that didn't finish takes its pending row with it.
                    if (!copied) getContentResolver().delete(out, null, null);
                }
                ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(out, done, null, null);
                return "ok";
            } else {
                File ext = getExternalFilesDir(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
                if (ext == null) return "fail";
                File dir = new File(ext, "MyAppLockVault");
                if (!dir.exists()) dir.mkdirs();
                // getName strips any directory part from the stored name, so "../x.jpg" becomes
                // "x.jpg". The canonical-parent check then rejects any resolved destination whose
                // parent isn't the export directory.
                String fileName = new File(name).getName();
                if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                    fileName = id + "." + meta.optString("ext", isVideo ? "mp4" : "jpg");
                }
                File dst = new File(dir, fileName);
                File dstParent = dst.getCanonicalFile().getParentFile();
                if (dstParent == null || !dstParent.equals(dir.getCanonicalFile())) return "fail";
                InputStream in = VaultStore.openItemStream(this, meta);
                if (in == null) return "fail";
                FileOutputStream fo = new FileOutputStream(dst);
                copyStream(in, fo); in.close(); fo.close();
                // The scan registers the new file with the media database under the item's mime.
                MediaScannerConnection.scanFile(this, new String[] { dst.getAbsolutePath() }, new String[] { mime }, null);
                return "folder";
            }
        } catch (Exception e) { return "fail"; }
    }

    /**
     * Copies in 64 KiB chunks until read returns -1 and returns the byte count. It flushes but
     * never closes; callers close both streams.
     */
    private static long copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[65536];
        long total = 0; int n;
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
        out.flush();
        return total;
    }

    /**
     * Methods the page calls through window.AndroidAL. Getters answer synchronously with JSON
     * strings or booleans, while long work and activity launches are moved to worker threads or
     * the UI thread.
     */
    public class Bridge {

        @JavascriptInterface
        public void setPinHash(String hash) {
            // The hash is stored exactly as the page sends it; null becomes an empty string.
            AlStore.prefs(MainActivity.this).edit().putString(AlStore.K_PIN_HASH, hash == null ? "" : hash).apply();
        }

        @JavascriptInterface
        public void setLang(String lang) {
            // Only "en" is kept as is; every other value, null included, is stored as "ur".
            AlStore.prefs(MainActivity.this).edit()
                    .putString(AlStore.K_LANG, "en".equals(lang) ? "en" : "ur").apply();
        }

        @JavascriptInterface
        public String getApps() {
            JSONArray arr = new JSONArray();
            try {
                PackageManager pm = getPackageManager();
                Intent q = new Intent(Intent.ACTION_MAIN);
                q.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = pm.queryIntentActivities(q, 0);
                Set<String> seen = new HashSet<String>();
                List<JSONObject> apps = new ArrayList<JSONObject>();
                for (ResolveInfo ri : list) {
                    if (ri.activityInfo == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    if (pkg.equals(getPackageName())) continue; // exclude ourselves
                    if (!seen.add(pkg)) continue;
                    JSONObject o = new JSONObject();
                    o.put("pkg", pkg);
                    o.put("label", AlStore.labelFor(pm, pkg));
                    apps.add(o);
                }
                Collections.sort(apps, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return a.optString("label").compareToIgnoreCase(b.optString("label"));
                    }
                });
                for (JSONObject o : apps) arr.put(o);
            } catch (Exception e) { /* return what we have */ }
            return arr.toString();
        }

        @JavascriptInterface
        public String getLocked() {
            JSONArray arr = new JSONArray();
            for (String p : AlStore.lockedPkgs(MainActivity.this)) arr.put(p);
            return arr.toString();
        }

        @JavascriptInterface
        public void setLocked(String pkg, boolean locked) {
            AlStore.setLocked(MainActivity.this, pkg, locked);
        }

        @JavascriptInterface
        public boolean usageGranted() {
            return AlStore.hasUsageAccess(MainActivity.this);
        }

        @JavascriptInterface
        public void openUsageSettings() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    } catch (Exception e) { /* ignore */ }
                }
            });
        }

        @JavascriptInterface
        public boolean overlayGranted() {
            return AlStore.canDrawOverlays(MainActivity.this);
        }

        @JavascriptInterface
        public void openOverlaySettings() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                        } catch (Exception e2) { /* ignore */ }
                    }
                }
            });
        }

        @JavascriptInterface
        public void restartService() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (AlStore.lockEnabled(MainActivity.this)) {
                        try { LockService.start(MainActivity.this); } catch (Exception e) { }
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean lockEnabled() {
            return AlStore.lockEnabled(MainActivity.this);
        }

        @JavascriptInterface
        public boolean serviceRunning() {
            // Reports the service as alive only when its flag is set and it polled within the last
            // 2.5 s; a poll at 10,000 ms checked at 12,600 ms gives 2,600 and so false.
            return LockService.running
                    && (SystemClock.uptimeMillis() - LockService.lastPollMs) < 2500L;
        }

        @JavascriptInterface
        public boolean fgsFailed() {
            return AlStore.fgsFailed(MainActivity.this);
        }

        @JavascriptInterface
        public void openAppDetails() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) { /* ignore */ }
                }
            });
        }

        @JavascriptInterface
        public void setLockEnabled(final boolean on) {
            // The preference is written before the UI work, so onResume and restartService see the
            // new value.
            AlStore.prefs(MainActivity.this).edit().putBoolean(AlStore.K_ENABLED, on).apply();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (on) {
                        // On API 33+ the notification permission is requested if missing, but the
                        // service start below doesn't wait for the answer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
                            }
                        }
                        try { LockService.start(MainActivity.this); } catch (Exception e) { /* ignore */ }
                    } else {
                        LockService.stop(MainActivity.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void importMedia(final String type) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Anything other than "video" is normalised to "image"; the picker allows
                    // multiple selection and returns to REQ_IMPORT.
                    pendingImportType = "video".equals(type) ? "video" : "image";
                    try {
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("video".equals(pendingImportType) ? "video/*" : "image/*");
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(i, REQ_IMPORT);
                    } catch (Exception e) { /* picker unavailable */ }
                }
            });
        }

        @JavascriptInterface
        public String listItems() {
            // Returns the whole vault index, serialised as a JSON string; one that can't be read
            // lists as empty.
            JSONArray items = VaultStore.loadIndex(MainActivity.this);
            return items == null ? "[]" : items.toString();
        }

        @JavascriptInterface
        public boolean deleteItem(String id) {
            return VaultStore.deleteItem(MainActivity.this, id);
        }

        @JavascriptInterface
        public void shareItem(final String id) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        JSONObject meta = VaultStore.getItem(MainActivity.this, id);
                        if (meta == null) return;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType(meta.optString("mime", "*/*"));
                        share.putExtra(Intent.EXTRA_STREAM, VaultProvider.uriFor(id));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, null));
                    } catch (Exception e) { /* ignore */ }
                }
            });
        }

        @JavascriptInterface
        public void exportItem(final String id) {
            // Export copies the whole file, so it runs on its own thread; the page then receives
            // the id and a status of "ok", "folder" or "fail".
            new Thread(new Runnable() {
                public void run() {
                    final String status = exportItemSync(id);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (webView != null) webView.evaluateJavascript("window.onVaultExport && window.onVaultExport(" + JSONObject.quote(id) + "," + JSONObject.quote(status) + ")", null);
                        }
                    });
                }
            }).start();
        }

        @JavascriptInterface
        public void hideOriginals(final String idsJson) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Runs on the UI thread because launching the delete dialog and setting the
                    // pending fields must not race with onActivityResult.
                    launchHideOriginals(parseIds(idsJson));
                }
            });
        }

        @JavascriptInterface
        public String vaultStoreInfo() {
            JSONObject o = new JSONObject();
            try {
                // Both fields come from isSaf, so "connected" is true exactly when the mode is
                // "saf".
                o.put("mode", VaultStore.isSaf(MainActivity.this) ? "saf" : "private");
                o.put("connected", VaultStore.isSaf(MainActivity.this));
            } catch (Exception ignored) { }
            return o.toString();
        }

        @JavascriptInterface
        public void connectFolder() {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The chosen tree is handled in onActivityResult under REQ_TREE, and the
                        // page hears back through onFolderConnected.
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(i, REQ_TREE);
                    } catch (Exception e) { /* no picker */ }
                }
            });
        }

        @JavascriptInterface
        public String thumbUrl(String id) {
            try {
                JSONObject meta = VaultStore.getItem(MainActivity.this, id);
                if (meta == null) return "";
                File f = VaultStore.ensureThumb(MainActivity.this, meta);
                return f == null ? "" : "file://" + f.getAbsolutePath();
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public String viewUrl(String id) {
            try {
                JSONObject meta = VaultStore.getItem(MainActivity.this, id);
                if (meta == null) return "";
                File f = VaultStore.makeViewCopy(MainActivity.this, meta);
                return f == null ? "" : "file://" + f.getAbsolutePath();
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public void releaseView(String id) {
            try {
                JSONObject meta = VaultStore.getItem(MainActivity.this, id);
                if (meta != null) VaultStore.releaseViewCopy(MainActivity.this, meta);
            } catch (Exception e) { /* ignore */ }
        }
    }
}
