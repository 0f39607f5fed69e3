/*
 * Exercises the media vault through the bridge: importing from the picker, listing and viewing,
 * deleting, sharing through the vault provider, exporting to the gallery, deleting originals, and
 * moving to a folder the user picks. Picker and permission results are fed back with
 * callOnActivityResult; results can arrive after the call returns, as scripts that PageShadow
 * captures, so awaitCallback waits for the script naming each callback. Items live either
 * privately, with an index.json in the app's vault directory, or in the chosen folder under
 * .myapplockvault as .dat documents with a vault-index.json; the folder tests check the move
 * between the two, its rollback and merging with a vault found there.
 */
package com.daldavo.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import phone.ExternalStorageProvider;
import phone.MediaProvider;
import phone.PageShadow;

/** Jobs 11-17: import, list and view, delete, share, export, hide originals, vault folder. */
@Config(shadows = PageShadow.class)
public class VaultJobsTest extends AppTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ContentResolver cr;
    private File folder;

    @Before
    public void phone() throws Exception {
        // Captured scripts are static, so those from an earlier test are dropped first.
        PageShadow.scripts.clear();
        // Starts serving gallery content for this test.
        MediaProvider.serve();
        cr = app.getContentResolver();
        folder = tmp.newFolder("chosen");
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The arguments of the next script the page gets that calls the named callback. */
    private JSONArray awaitCallback(String name) throws Exception {
        // Up to 2000 rounds of idling and a 5 ms sleep, roughly ten seconds, before giving up.
        for (int i = 0; i < 2000; i++) {
            idle();
            for (String s : PageShadow.scripts) {
                if (s.startsWith("window." + name + " && ")) {
                    // Removed so the same script can't satisfy a later wait; returning at once
                    // avoids iterating the changed list further.
                    PageShadow.scripts.remove(s);
                    // A script like window.onVaultExport && window.onVaultExport("id","ok") yields
                    // the text between the first "(" and the final ")", which becomes the array
                    // ["id","ok"].
                    return new JSONArray("[" + s.substring(s.indexOf('(') + 1, s.length() - 1) + "]");
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the page never got " + name);
    }

    private ShadowActivity shadowMain() { return shadowOf(main.get()); }

    /** Imports through the picker; returns the new ids. */
    private JSONArray importFiles(String type, Uri... picked) throws Exception {
        bridge.importMedia(type);
        ShadowActivity.IntentForResult pick = shadowMain().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(type + "/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        // Several picks come back as items of one ClipData, as a multi-select picker returns them.
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        data.setClipData(clip);
        shadowMain().callOnActivityResult(pick.requestCode, Activity.RESULT_OK, data);
        JSONArray changed = awaitCallback("onVaultChanged");
        // onVaultChanged carries the count and a JSON string of the new ids; the two must agree.
        JSONArray ids = new JSONArray(changed.getString(1));
        assertEquals(ids.length(), changed.getInt(0));
        return ids;
    }

    private String importPhoto(String name, String text) throws Exception {
        return importFiles("image", MediaProvider.add(cr, file(name, text), false)).getString(0);
    }

    private JSONObject connect(File dir) throws Exception {
        bridge.connectFolder();
        ShadowActivity.IntentForResult pick = shadowMain().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The chosen tree comes back with a read grant, as the system's folder picker gives.
        shadowMain().callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageProvider.treeOver(dir)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return new JSONObject(awaitCallback("onFolderConnected").getString(0));
    }

    /**
     * The vault's hidden subfolder inside the chosen folder.
     */
    private File vaultDoc(String name) { return new File(folder, ".myapplockvault/" + name); }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static String read(String fileUrl) throws Exception {
        return readPath(Uri.parse(fileUrl).getPath());
    }

    private static String readPath(String path) throws Exception { return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8); }

    private JSONObject hideResult(boolean approve) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowMain().getLastIntentSenderRequest();
        // The originals are deleted before the approved result comes back, as the system would
        // have done.
        if (approve) MediaProvider.approveDelete(cr);
        shadowMain().callOnActivityResult(request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return new JSONObject(awaitCallback("onHideOriginalsResult").getString(0));
    }

    @Test
    public void pickedPhotosAndVideosAreCopiedIntoThePrivateVault() throws Exception {
        Uri cat = MediaProvider.add(cr, file("cat.png", "cat bytes"), false);
        Uri gone = DocumentsContract.buildDocumentUri(MediaProvider.DOCS, "image:999");
        // The middle URI names no gallery row, so it is skipped and only two of three picks
        // import.
        JSONArray ids = importFiles("image", cat, gone, MediaProvider.add(cr, file("dog.jpg", "dog"), false));
        assertEquals(2, ids.length());
        JSONObject rec = VaultStore.getItem(app, ids.getString(0));
        assertEquals("photo", rec.getString("type"));
        assertEquals("cat.png", rec.getString("name"));
        assertEquals("private", rec.getString("store"));
        // The private copy is named by id plus the original extension, here .png.
        assertEquals(new File(VaultStore.vaultDir(app), ids.getString(0) + ".png").getPath(), rec.getString("file"));
        assertEquals("cat bytes", readPath(rec.getString("file")));
        assertTrue(new File(VaultStore.vaultDir(app), ids.getString(0) + "_thumb.jpg").length() > 0);
        // After an import the app asks to delete the originals from the gallery.
        assertNotNull("the hide-originals request follows", shadowMain().getLastIntentSenderRequest());

        String clip = importFiles("video", MediaProvider.add(cr, file("clip.mp4", "frames"), true)).getString(0);
        JSONObject video = VaultStore.getItem(app, clip);
        assertEquals("video", video.getString("type"));
        assertEquals("mp4", video.getString("ext"));
        assertTrue(new File(video.getString("thumb")).exists());
        assertEquals(3, new JSONArray(bridge.listItems()).length());

        // The index is cut off mid-record, so it can't be parsed as JSON.
        File index = new File(VaultStore.vaultDir(app), "index.json");
        String cut = "[{\"id\":\"" + clip + "\"";
        Files.write(index.toPath(), cut.getBytes(StandardCharsets.UTF_8));
        assertEquals("[]", bridge.listItems());
        // With an unreadable index, an import adds nothing and leaves the file as it was.
        assertEquals(0, importFiles("image", MediaProvider.add(cr, file("owl.png", "owl"), false)).length());
        assertEquals("an index that can't be read is not overwritten", cut, readPath(index.getPath()));
    }

    @Test
    public void cancelledPickerImportsNothing() throws Exception {
        bridge.importMedia("image");
        // A cancelled picker sends no script to the page and stores nothing.
        shadowMain().callOnActivityResult(shadowMain().getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(PageShadow.scripts.isEmpty());
        assertEquals("[]", bridge.listItems());
    }

    @Test
    public void listViewAndDeleteInThePrivateVault() throws Exception {
        String id = importPhoto("cat.png", "cat");
        assertEquals(id, new JSONArray(bridge.listItems()).getJSONObject(0).getString("id"));
        String thumb = bridge.thumbUrl(id);
        assertTrue(thumb.startsWith("file://") && new File(Uri.parse(thumb).getPath()).length() > 0);
        assertEquals("cat", read(bridge.viewUrl(id)));
        bridge.releaseView(id);
        // A private item's view URL is its own file, so releasing it deletes nothing.
        assertEquals("a private item is viewed in place", "cat", read(bridge.viewUrl(id)));
        // Unknown ids give an empty string rather than a URL.
        assertEquals("", bridge.thumbUrl("nope"));
        assertEquals("", bridge.viewUrl("nope"));

        File bytes = new File(VaultStore.getItem(app, id).getString("file"));
        assertTrue(bridge.deleteItem(id));
        assertFalse(bytes.exists());
        assertFalse(new File(Uri.parse(thumb).getPath()).exists());
        assertEquals("[]", bridge.listItems());
        // Deleting an id that is already gone reports false.
        assertFalse(bridge.deleteItem(id));
    }

    @Test
    public void folderModeKeepsItemsAsDocumentsInTheChosenFolder() throws Exception {
        // An empty folder just gets connected, with nothing to adopt or migrate.
        assertEquals("connected", connect(folder).getString("status"));
        assertEquals("{\"mode\":\"saf\",\"connected\":true}", bridge.vaultStoreInfo());
        String id = importPhoto("cat.png", "cat");
        assertEquals("cat", readPath(vaultDoc(id + ".dat").getPath()));
        assertTrue(vaultDoc(id + "_thumb.dat").length() > 0);
        // A .nomedia file keeps the gallery from indexing the vault folder.
        assertTrue(vaultDoc(".nomedia").exists());
        JSONObject index = new JSONObject(readPath(vaultDoc("vault-index.json").getPath()));
        assertEquals("saf", index.getJSONArray("items").getJSONObject(0).getString("store"));

        // The local thumbnail is only a cache: once deleted, thumbUrl writes it again from the
        // folder's document.
        File thumbCache = VaultStore.thumbCacheFile(app, id);
        assertTrue(thumbCache.delete());
        assertTrue(bridge.thumbUrl(id).endsWith(thumbCache.getPath()));
        // A folder item is viewed through a local copy, which releaseView deletes.
        String view = bridge.viewUrl(id);
        assertEquals("cat", read(view));
        bridge.releaseView(id);
        assertFalse("the view copy is dropped", new File(Uri.parse(view).getPath()).exists());

        assertTrue(bridge.deleteItem(id));
        assertFalse(vaultDoc(id + ".dat").exists());
        assertFalse(vaultDoc(id + "_thumb.dat").exists());
        assertFalse(thumbCache.exists());
    }

    @Test
    public void shareServesTheItemReadOnlyThroughVaultProvider() throws Exception {
        String id = importPhoto("cat.png", "cat");
        bridge.shareItem(id);
        // The started intent wraps the actual send intent under EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.daldavo.applock.vault/" + id, uri.toString());
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("cat.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the byte count of "cat", which is 3.
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", cr.getType(uri));
        assertEquals("cat", read(cr.openInputStream(uri)));

        Uri unknown = VaultProvider.uriFor("nope");
        // An unknown id gives an empty cursor, the generic octet-stream type and
        // FileNotFoundException; no URI can be deleted.
        try (Cursor c = cr.query(unknown, null, null, null, null)) { assertEquals(0, c.getCount()); }
        assertEquals("application/octet-stream", cr.getType(unknown));
        try { cr.openInputStream(unknown); fail(); } catch (FileNotFoundException expected) { }
        try { cr.delete(uri, null, null); fail(); } catch (UnsupportedOperationException expected) { }

        // After the move to the folder the same content URI still works, now read from the
        // document.
        connect(folder);
        assertEquals("a folder item is served from its document", "cat", read(cr.openInputStream(uri)));
    }

    @Test
    public void exportCopiesTheItemBackToTheGallery() throws Exception {
        String id = importPhoto("cat.png", "cat");
        bridge.exportItem(id);
        assertEquals("[\"" + id + "\",\"ok\"]", awaitCallback("onVaultExport").toString());
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.RELATIVE_PATH },
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] { "cat.png" }, null)) {
            // moveToLast skips the row for the gallery original, which has the same name, and
            // reads the exported one.
            assertTrue(c.moveToLast());
            assertEquals("cat", readPath(c.getString(0)));
            // IS_PENDING is 0, so the export is published and visible.
            assertEquals(0, c.getInt(1));
            assertEquals("Pictures/MyAppLockVault", c.getString(2));
        }
        bridge.exportItem("nope");
        assertEquals("[\"nope\",\"fail\"]", awaitCallback("onVaultExport").toString());
    }

    @Test
    public void hideOriginalsDeletesApprovedOriginalsOnly() throws Exception {
        Uri original = MediaProvider.add(cr, file("cat.png", "cat"), false);
        String id = importFiles("image", original).getString(0);
        JSONObject ok = hideResult(true);
        assertEquals("ok", ok.getString("status"));
        assertEquals("[\"" + id + "\"]", ok.getJSONArray("hidden").toString());
        assertTrue(VaultStore.getItem(app, id).getBoolean("origGone"));
        try (Cursor c = cr.query(original, null, null, null, null)) { assertEquals(0, c.getCount()); }

        String dog = importPhoto("dog.png", "dog");
        // A denied request leaves origGone false.
        assertEquals("cancelled", hideResult(false).getString("status"));
        assertFalse(VaultStore.getItem(app, dog).getBoolean("origGone"));

        // "nope" has no original to delete, so it is listed under fallback and the result is
        // partial.
        bridge.hideOriginals("[\"" + dog + "\",\"nope\"]");
        JSONObject partial = hideResult(true);
        assertEquals("partial", partial.getString("status"));
        assertEquals("[\"nope\"]", partial.getJSONArray("fallback").toString());

        // An item whose original is already gone gets "manual" back, with no new delete request.
        bridge.hideOriginals("[\"" + id + "\"]");
        assertEquals("an original already gone is not asked for again", "manual",
                new JSONObject(awaitCallback("onHideOriginalsResult").getString(0)).getString("status"));
    }

    @Test
    public void connectingAFolderMigratesThePrivateVault() throws Exception {
        bridge.setPinHash(HASH_1234);
        String id = importPhoto("cat.png", "cat");
        File privateFile = new File(VaultStore.getItem(app, id).getString("file"));
        // A private vault is copied into the folder and its private file and index are removed.
        assertEquals("migrated", connect(folder).getString("status"));
        assertEquals("cat", readPath(vaultDoc(id + ".dat").getPath()));
        assertFalse(privateFile.exists());
        assertFalse(new File(VaultStore.vaultDir(app), "index.json").exists());
        // The folder index carries the PIN hash along with the items.
        assertEquals(HASH_1234, new JSONObject(readPath(vaultDoc("vault-index.json").getPath())).getString("pinHash"));
        assertEquals("saf", VaultStore.getItem(app, id).getString("store"));
    }

    @Test
    public void aFolderHoldingAVaultIsAdoptedOrMergedWith() throws Exception {
        vaultDoc("").mkdirs();
        Files.write(vaultDoc("x.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(vaultDoc("vault-index.json").toPath(),
                "{\"pinHash\":\"abc\",\"items\":[{\"id\":\"x\",\"type\":\"photo\",\"store\":\"saf\"}]}".getBytes(StandardCharsets.UTF_8));
        // A folder that already holds a vault is adopted: its PIN hash replaces the app's and its
        // items become viewable.
        JSONObject adopted = connect(folder);
        assertEquals("adopted", adopted.getString("status"));
        assertEquals("abc", adopted.getString("pinHash"));
        assertTrue(AlStore.prefs(app).getString(AlStore.K_PIN_HASH, "").equals("abc"));
        assertEquals("old", read(bridge.viewUrl("x")));

        // Disconnecting and importing privately sets up a merge: reconnecting keeps the local item
        // beside the folder's, folder item first.
        AlStore.setTreeUri(app, null);
        String id = importPhoto("cat.png", "cat");
        assertEquals("kept-local", connect(folder).getString("status"));
        JSONArray items = new JSONArray(bridge.listItems());
        assertEquals(2, items.length());
        assertEquals("x", items.getJSONObject(0).getString("id"));
        assertEquals(id, items.getJSONObject(1).getString("id"));
    }

    @Test
    public void aFailedConnectRollsBackAndDropsTheGrant() throws Exception {
        String kept = importPhoto("cat.png", "cat");
        String broken = importPhoto("dog.png", "dog");
        // Removing the second item's bytes makes the move fail partway, after the first item was
        // copied.
        assertTrue(new File(VaultStore.getItem(app, broken).getString("file")).delete());
        assertEquals("failed", connect(folder).getString("status"));
        // On failure the folder grant is dropped, copies already made are removed, and the private
        // item stays as it was.
        assertEquals("", AlStore.treeUri(app));
        assertFalse("the copy made before the failure is removed", vaultDoc(kept + ".dat").exists());
        assertFalse(vaultDoc("vault-index.json").exists());
        assertEquals("private", VaultStore.getItem(app, kept).getString("store"));
        assertEquals("cat", readPath(VaultStore.getItem(app, kept).getString("file")));
    }
}
