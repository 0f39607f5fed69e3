/*
 * Keeps the vault's item index and item bytes either in app-private storage or in a connected SAF
 * folder, and picks the location on each call from SafVault.isConnected. The index is a JSON array
 * of records keyed by "id". Every mutator loads the whole array, edits it and rewrites it through
 * saveIndex, and the class-level lock on the synchronized static methods keeps those
 * read-modify-write cycles from interleaving. A record's "store" field decides where its bytes
 * live: "saf" records are found by derived document names in the vault folder, and all others by
 * their absolute "file" and "thumb" paths. Folder bytes are read through cache files, and
 * connectFolder moves private items into the folder, writing the folder index only after every
 * copy is verified.
 */
package com.daldavo.applock;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage-location facade for the vault: a connected SAF folder is used when
 * one is connected; otherwise private internal storage is used. All access goes
 * through the functions below so the caller never does Document I/O directly.
 */
public class VaultStore {

    public static File vaultDir(Context context) {
        // Creates the "vault" directory under the app files directory on first use, so the private
        // index and private item files have an existing parent.
        File d = new File(context.getFilesDir(), "vault");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File indexFile(Context context) {
        // Going through vaultDir makes sure the private index's folder exists before it is
        // written.
        return new File(vaultDir(context), "index.json");
    }

    // ---------- location ----------
    public static boolean isSaf(Context context) {
        // The location is decided again on every call, so connecting the folder switches all later
        // index reads and writes at once.
        return SafVault.isConnected(context);
    }

    public static boolean isSafItem(JSONObject rec) {
        // A record belongs to the folder only when its "store" is exactly "saf"; a null record, a
        // missing field or any other value means private storage.
        return rec != null && "saf".equals(rec.optString("store"));
    }

    public static String itemDocName(JSONObject rec) {
        // Folder document names are derived from the id rather than stored, so id "a1" is always
        // looked up as "a1.dat"; migrateItems creates documents with the same pattern.
        return rec.optString("id") + ".dat";
    }

    public static String thumbDocName(JSONObject rec) {
        return rec.optString("id") + "_thumb.dat";
    }

    // ---------- cache files ----------
    public static File thumbCacheFile(Context context, String id) {
        // Thumbnails of folder items are cached here as "<id>.jpg"; ensureThumb fills the cache
        // and deleteBytes clears it.
        File d = new File(context.getCacheDir(), "vthumbs");
        if (!d.exists()) d.mkdirs();
        return new File(d, id + ".jpg");
    }

    public static File viewCacheFile(Context context, JSONObject rec) {
        File d = new File(context.getCacheDir(), "vview");
        if (!d.exists()) d.mkdirs();
        // The extension defaults to "dat", so id "a1" with ext "mp4" maps to vview/a1.mp4, and
        // without ext to vview/a1.dat.
        String ext = rec.optString("ext", "dat");
        return new File(d, rec.optString("id") + "." + ext);
    }

    public static synchronized JSONArray loadPrivateIndex(Context context) {
        try {
            File f = indexFile(context);
            if (!f.exists()) return new JSONArray();
            FileInputStream in = new FileInputStream(f);
            // The buffer is sized from the file length, and the loop reads until the buffer is
            // full or read returns nothing more; off then counts the bytes actually read.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int off = 0, r;
            while (off < len && (r = in.read(buf, off, len - off)) > 0) off += r;
            in.close();
            String s = new String(buf, 0, off, Charset.forName("UTF-8")).trim();
            // Accepts either an object whose "items" holds the records or a bare array; a missing
            // file yields an empty array, and any read or parse error null, so that no save
            // overwrites an index that could not be read.
            if (s.startsWith("{")) {
                JSONObject o = new JSONObject(s);
                return o.optJSONArray("items") != null ? o.optJSONArray("items") : new JSONArray();
            }
            return new JSONArray(s);
        } catch (Exception e) { return null; }
    }

    private static synchronized boolean savePrivateIndex(Context context, JSONArray items) {
        try {
            // Overwrites the file with the bare-array layout; false tells the caller the write
            // failed.
            FileOutputStream out = new FileOutputStream(indexFile(context));
            out.write(items.toString().getBytes(Charset.forName("UTF-8")));
            out.close();
            return true;
        } catch (Exception e) { return false; }
    }

    public static synchronized JSONObject readSafRaw(Context context) throws Exception {
        // Returns null when the vault directory or vault-index.json is missing, which callers
        // treat as an empty index; a read or parse failure throws.
        String dir = SafVault.findVaultDir(context);
        if (dir == null) return null;
        String f = SafVault.findChild(context, dir, SafVault.INDEX_NAME);
        if (f == null) return null;
        byte[] b = SafVault.readAll(context, f);
        String s = new String(b, Charset.forName("UTF-8")).trim();
        // A bare array is wrapped as {"items": [...]}, so callers always see the object
        // layout, with no pinHash key, which reads back as empty.
        if (s.startsWith("[")) { JSONObject o = new JSONObject(); o.put("items", new JSONArray(s)); return o; }
        return new JSONObject(s);
    }

    private static synchronized void writeSafIndex(Context context, String dir, String pinHash, JSONArray items) throws Exception {
        String f = SafVault.findChild(context, dir, SafVault.INDEX_NAME);
        // The index document is created on the first write and overwritten afterwards; a null
        // pinHash is stored as an empty string.
        if (f == null) f = SafVault.createChild(context, dir, "application/json", SafVault.INDEX_NAME);
        JSONObject obj = new JSONObject();
        obj.put("pinHash", pinHash == null ? "" : pinHash);
        obj.put("items", items);
        SafVault.writeAll(context, f, obj.toString().getBytes(Charset.forName("UTF-8")));
    }

    // ---------- public, location-aware fns ----------
    /** The index, or null when it is there but could not be read. */
    public static synchronized JSONArray loadIndex(Context context) {
        if (isSaf(context)) {
            JSONObject idx;
            try { idx = readSafRaw(context); } catch (Exception e) { return null; }
            // In folder mode the private index is never read, so private items stay invisible here
            // until connectFolder moves them.
            if (idx != null && idx.optJSONArray("items") != null) return idx.optJSONArray("items");
            return new JSONArray();
        }
        return loadPrivateIndex(context);
    }

    /** False when the index could not be written. */
    public static synchronized boolean saveIndex(Context context, JSONArray items) {
        if (isSaf(context)) {
            try {
                // ensureVaultDir, unlike findVaultDir, lets a save create the vault directory.
                String dir = SafVault.ensureVaultDir(context);
                String ph = "";
                JSONObject cur = readSafRaw(context);
                // Each rewrite must carry the PIN hash along: the one already in the folder index
                // wins, and the preference value is used only when the folder has none.
                if (cur != null) ph = cur.optString("pinHash", "");
                if (ph.isEmpty()) ph = AlStore.prefs(context).getString(AlStore.K_PIN_HASH, "");
                writeSafIndex(context, dir, ph, items);
                return true;
            } catch (Exception e) { return false; }
        }
        return savePrivateIndex(context, items);
    }

    public static synchronized JSONObject getItem(Context context, String id) {
        if (id == null) return null;
        // A linear scan in which the first matching id wins; the record is parsed from storage on
        // this call, so changing it does not change the stored index until it goes back through
        // saveIndex.
        JSONArray items = loadIndex(context);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            if (r != null && id.equals(r.optString("id"))) return r;
        }
        return null;
    }

    public static synchronized boolean addItem(Context context, JSONObject rec) {
        // Appends without checking for an existing id, so adding the same record twice stores two
        // entries; false when the index could not be read or written.
        JSONArray items = loadIndex(context);
        if (items == null) return false;
        items.put(rec);
        return saveIndex(context, items);
    }

    public static synchronized boolean setOrigGone(Context context, String id) {
        if (id == null) return false;
        JSONArray items = loadIndex(context);
        if (items == null) return false;
        boolean changed = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            // Every matching record is marked, and only records not already marked count as a
            // change; a second call for the same id returns false and skips the write.
            if (r != null && id.equals(r.optString("id")) && !r.optBoolean("origGone", false)) {
                changed = true; try { r.put("origGone", true); } catch (Exception ignored) { }
            }
        }
        return changed && saveIndex(context, items);
    }

    public static synchronized boolean deleteItem(Context context, String id) {
        if (id == null) return false;
        JSONArray items = loadIndex(context);
        if (items == null) return false;
        JSONArray keep = new JSONArray();
        JSONObject removed = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            // All matching records leave the kept list; when several match, removed holds the last
            // of them.
            if (r != null && id.equals(r.optString("id"))) removed = r;
            else if (r != null) keep.put(r);
        }
        if (removed == null) return false;
        // The index is rewritten before the bytes are deleted, so an interruption leaves
        // unreferenced bytes rather than an entry pointing at deleted data; a failed write keeps
        // both.
        if (!saveIndex(context, keep)) return false;
        deleteBytes(context, removed);
        return true;
    }

    private static void deleteBytes(Context context, JSONObject rec) {
        // Cache copies are cleared for every record; the store field then decides whether the
        // originals are folder documents found by derived name or private files at the recorded
        // paths.
        deleteQuiet(thumbCacheFile(context, rec.optString("id")));
        deleteQuiet(viewCacheFile(context, rec));
        if (isSafItem(rec)) {
            try {
                String dir = SafVault.findVaultDir(context); if (dir == null) return;
                String f = SafVault.findChild(context, dir, itemDocName(rec));
                if (f != null) SafVault.delete(context, f);
                f = SafVault.findChild(context, dir, thumbDocName(rec));
                if (f != null) SafVault.delete(context, f);
            } catch (Exception ignored) { }
        } else {
            deleteQuiet(new File(rec.optString("file")));
            deleteQuiet(new File(rec.optString("thumb")));
        }
    }

    /**
     * Missing files and deletion errors are both ignored, so cleanup never interrupts the caller.
     */
    private static void deleteQuiet(File f) { try { if (f != null && f.exists()) f.delete(); } catch (Exception ignored) { } }

    /** Open an InputStream for an item's full bytes from whichever store. */
    public static InputStream openItemStream(Context context, JSONObject rec) throws Exception {
        if (isSafItem(rec)) {
            // Returns null rather than throwing when the vault directory or item document is
            // missing; the caller owns and must close the returned stream.
            String dir = SafVault.findVaultDir(context); if (dir == null) return null;
            String f = SafVault.findChild(context, dir, itemDocName(rec)); if (f == null) return null;
            return context.getContentResolver().openInputStream(SafVault.docUri(context, f));
        }
        File f = new File(rec.optString("file")); if (!f.exists()) return null;
        return new FileInputStream(f);
    }

    public static Uri itemDocUri(Context context, JSONObject rec) throws Exception {
        // Looks the document up by the record's derived name without checking its store field;
        // null when the directory or document is missing.
        String dir = SafVault.findVaultDir(context); if (dir == null) return null;
        String f = SafVault.findChild(context, dir, itemDocName(rec)); if (f == null) return null;
        return SafVault.docUri(context, f);
    }

    /** Ensure a local thumb File exists (caches SAF thumbs to cache). Null if missing. */
    public static synchronized File ensureThumb(Context context, JSONObject rec) {
        // Private items need no caching: the recorded thumb path is returned if that file exists.
        if (!isSafItem(rec)) { File f = new File(rec.optString("thumb")); return f.exists() ? f : null; }
        File cache = thumbCacheFile(context, rec.optString("id"));
        // A non-empty cached thumb is reused; an empty one is fetched again from the folder.
        if (cache.exists() && cache.length() > 0) return cache;
        try {
            String dir = SafVault.findVaultDir(context); if (dir == null) return null;
            String f = SafVault.findChild(context, dir, thumbDocName(rec)); if (f == null) return null;
            byte[] b = SafVault.readAll(context, f);
            // The whole thumb document is read into memory and written to the cache; any error
            // returns null.
            FileOutputStream fos = new FileOutputStream(cache); fos.write(b); fos.close();
            return cache;
        } catch (Exception e) { return null; }
    }

    /** Make a local copy of an item; returns the file, or null on failure. */
    public static synchronized File makeViewCopy(Context context, JSONObject rec) {
        // For private items the original file itself is returned, not a copy.
        if (!isSafItem(rec)) { File f = new File(rec.optString("file")); return f.exists() ? f : null; }
        File cache = viewCacheFile(context, rec);
        try {
            // The view copy is always rebuilt from the folder, so a stale or partial file from an
            // earlier call is never returned; on failure the partial copy is deleted and null
            // returned.
            if (cache.exists()) cache.delete();
            InputStream in = openItemStream(context, rec); if (in == null) return null;
            FileOutputStream fos = new FileOutputStream(cache);
            try {
                byte[] buf = new byte[65536]; int r;
                while ((r = in.read(buf)) > 0) fos.write(buf, 0, r);
                fos.flush();
            } finally { fos.close(); in.close(); }
            return cache;
        } catch (Exception e) { deleteQuiet(cache); return null; }
    }

    public static void releaseViewCopy(Context context, JSONObject rec) {
        // Only folder items have a cache copy to delete; for private items makeViewCopy returned
        // the original file.
        if (rec == null || !isSafItem(rec)) return;
        deleteQuiet(viewCacheFile(context, rec));
    }

    /**
     * Connect a folder: adopt or migrate. Returns a result JSON
     * {status:"connected"|"adopted"|"migrated"|"kept-local"|"failed", ...}.
     */
    public static synchronized JSONObject connectFolder(Context context) {
        // The branch depends only on which indexes hold items: folder-only adopts, both non-empty
        // merges, private-only migrates, neither writes an empty folder index. Any exception,
        // including a migration that was rolled back, becomes status "failed" and leaves the
        // private index in place.
        JSONObject result = new JSONObject();
        try {
            String dir = SafVault.ensureVaultDir(context);
            JSONObject saf = readSafRaw(context);
            JSONArray safItems = (saf != null && saf.optJSONArray("items") != null) ? saf.optJSONArray("items") : new JSONArray();
            String safPinHash = saf != null ? saf.optString("pinHash", "") : "";
            JSONArray localItems = loadPrivateIndex(context);
            if (localItems == null) throw new Exception("cannot read the private index");
            String localPinHash = AlStore.prefs(context).getString(AlStore.K_PIN_HASH, "");
            String status;
            // For example, 3 folder items and 0 private ones give "adopted"; 3 and 2 give a 5-item
            // folder index with "kept-local"; 0 and 2 give "migrated".
            if (safItems.length() > 0 && localItems.length() == 0) {
                // adopt: the folder already held a vault; take over its PIN hash
                if (!safPinHash.isEmpty()) {
                    // Adopting overwrites the local stored hash with the folder's, and the result
                    // carries it back to the caller.
                    AlStore.prefs(context).edit().putString(AlStore.K_PIN_HASH, safPinHash).apply();
                    result.put("pinHash", safPinHash);
                }
                status = "adopted";
            } else if (safItems.length() > 0) {
                // both non-empty: merge local items into the existing SAF index
                migrateItems(context, dir, localItems, safItems, localPinHash);
                status = "kept-local";
            } else if (localItems.length() == 0) {
                // both empty: write an empty typed SAF index
                writeSafIndex(context, dir, localPinHash, new JSONArray());
                status = "connected";
            } else {
                // migrate local -> SAF, then clean the private copies
                migrateItems(context, dir, localItems, new JSONArray(), localPinHash);
                status = "migrated";
            }
            result.put("status", status);
        } catch (Exception e) {
            try { result.put("status", "failed"); } catch (Exception ignored) { }
        }
        return result;
    }

    private static void migrateItems(Context context, String dir, JSONArray local, JSONArray existingSaf, String pinHash) throws Exception {
        // Folder records come first in the combined index, followed by the migrated private
        // records in their original order.
        JSONArray combined = new JSONArray();
        for (int i = 0; i < existingSaf.length(); i++) combined.put(existingSaf.optJSONObject(i));
        List<String> createdDocs = new ArrayList<>();
        try {
            for (int i = 0; i < local.length(); i++) {
                JSONObject rec = local.optJSONObject(i); if (rec == null) continue;
                File src = new File(rec.optString("file"));
                // A private record whose file is missing aborts the whole migration instead of
                // being skipped.
                if (!src.exists()) throw new Exception("missing private file for " + rec.optString("id"));
                // Each created document id is tracked so the rollback deletes exactly what this
                // call added and leaves earlier folder documents untouched.
                String itemDoc = SafVault.createChild(context, dir, "application/octet-stream", rec.optString("id") + ".dat");
                createdDocs.add(itemDoc);
                copyFileToDoc(context, src, itemDoc);
                // Each copy is verified by comparing the document size with the source length; a
                // mismatch aborts before the index is written.
                if (SafVault.size(context, itemDoc) != src.length()) throw new Exception("size mismatch copying " + rec.optString("id"));
                File tsrc = new File(rec.optString("thumb"));
                if (tsrc.exists()) {
                    String thumbDoc = SafVault.createChild(context, dir, "application/octet-stream", rec.optString("id") + "_thumb.dat");
                    createdDocs.add(thumbDoc);
                    copyFileToDoc(context, tsrc, thumbDoc);
                    if (SafVault.size(context, thumbDoc) != tsrc.length()) throw new Exception("thumb size mismatch for " + rec.optString("id"));
                }
                // The migrated record is a copy made through its JSON text, tagged "saf" and
                // stripped of private paths, so its bytes are afterwards found by derived document
                // name.
                JSONObject moved = new JSONObject(rec.toString());
                moved.put("store", "saf");
                moved.remove("file");
                moved.remove("thumb");
                combined.put(moved);
            }
            // Only after the full SAF copy verified is the typed index committed
            writeSafIndex(context, dir, pinHash, combined);
        } catch (Exception e) {
            // failed before commit -> roll back any SAF items this call created
            for (String doc : createdDocs) SafVault.delete(context, doc);
            // The original exception is rethrown after rollback, so connectFolder reports
            // "failed".
            throw e;
        }
        // committed: now remove the private copies
        for (int i = 0; i < local.length(); i++) {
            JSONObject rec = local.optJSONObject(i); if (rec == null) continue;
            deleteQuiet(new File(rec.optString("file")));
            deleteQuiet(new File(rec.optString("thumb")));
        }
        // With the private index gone, loadPrivateIndex afterwards returns an empty array.
        deleteQuiet(indexFile(context));
    }

    private static void copyFileToDoc(Context context, File src, String docId) throws Exception {
        InputStream in = new FileInputStream(src);
        // Mode "wt" truncates the document first, so old bytes can't remain past the end of the
        // new content.
        OutputStream out = context.getContentResolver().openOutputStream(SafVault.docUri(context, docId), "wt");
        // A null stream becomes an exception, so migrateItems rolls back the documents it created.
        if (out == null) { in.close(); throw new Exception("cannot write doc " + docId); }
        try {
            byte[] buf = new byte[65536]; int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            out.flush();
        } finally { in.close(); out.close(); }
    }
}
