/*
 * Wraps Storage Access Framework calls for a vault inside a document tree the user granted, whose
 * URI string AlStore keeps; an empty string means no grant. Every document is named by its
 * document ID and turned into a URI through that tree, so all operations need the grant to be
 * present and valid. Children are found by display name through a full listing of the parent,
 * ensureVaultDir builds the hidden folder with an empty .nomedia file, and readAll and writeAll
 * move whole files as byte arrays.
 */
package com.daldavo.applock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Vault storage behind a SAF tree grant: a hidden dot-folder (with .nomedia)
 *  under the granted root, child listing by display name, and byte I/O
 *  through document URIs. */
public class SafVault {
    /**
     * The leading dot hides the folder in many file browsers, and the .nomedia file asks media
     * scanners to skip it.
     */
    public static final String VAULT_DIR_NAME = ".myapplockvault";
    public static final String INDEX_NAME = "vault-index.json";
    public static final String NOMEDIA_NAME = ".nomedia";

    public static boolean isConnected(Context ctx) {
        return !AlStore.treeUri(ctx).isEmpty();
    }

    /**
     * Returns null when not connected; docUri and rootDocId hand that null straight to
     * DocumentsContract, so callers are expected to check isConnected first.
     */
    public static Uri treeUri(Context ctx) {
        String s = AlStore.treeUri(ctx);
        return s.isEmpty() ? null : Uri.parse(s);
    }

    public static Uri docUri(Context ctx, String docId) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(ctx), docId);
    }

    private static String rootDocId(Context ctx) {
        return DocumentsContract.getTreeDocumentId(treeUri(ctx));
    }

    /** name → documentId for the children of a documentId. */
    public static Map<String, String> children(Context ctx, String docId) throws Exception {
        // Keyed by display name: if two children share a name, the later row overwrites the
        // earlier one and only one ID is kept.
        Map<String, String> out = new HashMap<>();
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri(ctx), docId);
        Cursor c = ctx.getContentResolver().query(kids,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) out.put(c.getString(1), c.getString(0));
            } finally {
                c.close();
            }
        }
        return out;
    }

    /**
     * Returns null when no child has that name; each call lists the whole parent again.
     */
    public static String findChild(Context ctx, String parentDocId, String name) throws Exception {
        return children(ctx, parentDocId).get(name);
    }

    public static String createChild(Context ctx, String parentDocId,
                                     String mime, String displayName) throws Exception {
        Uri parent = docUri(ctx, parentDocId);
        Uri created = DocumentsContract.createDocument(
                ctx.getContentResolver(), parent, mime, displayName);
        if (created == null) throw new Exception("createDocument returned null for " + displayName);
        // The new document's ID is returned because that is what every other method here takes.
        return DocumentsContract.getDocumentId(created);
    }

    /** True while the doc exists and is reachable through the grant; any
     *  query failure is treated as absent. */
    public static boolean exists(Context ctx, String docId) {
        if (docId == null) return false;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(docUri(ctx, docId),
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                    null, null, null);
            // True only when the provider returns at least one row for the ID.
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    public static long size(Context ctx, String docId) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(docUri(ctx, docId),
                    new String[]{DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null);
            // A null size column means the provider does not know it; that case, a missing
            // document and any query failure all give -1.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }

    public static byte[] readAll(Context ctx, String docId) throws Exception {
        InputStream in = ctx.getContentResolver().openInputStream(docUri(ctx, docId));
        if (in == null) throw new Exception("cannot open " + docId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeAll(Context ctx, String docId, byte[] bytes) throws Exception {
        OutputStream out = ctx.getContentResolver()
                .openOutputStream(docUri(ctx, docId), "wt");
        if (out == null) throw new Exception("cannot write " + docId);
        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }

    public static boolean delete(Context ctx, String docId) {
        if (docId == null) return false;
        try {
            // Returns false for a null ID or any failure, so a false result does not say which
            // happened.
            return DocumentsContract.deleteDocument(ctx.getContentResolver(), docUri(ctx, docId));
        } catch (Exception e) {
            return false;
        }
    }

    public static String findVaultDir(Context ctx) throws Exception {
        return findChild(ctx, rootDocId(ctx), VAULT_DIR_NAME);
    }

    /** Create the dot-folder (plus .nomedia) if missing. */
    public static String ensureVaultDir(Context ctx) throws Exception {
        String root = rootDocId(ctx);
        String dir = findChild(ctx, root, VAULT_DIR_NAME);
        if (dir == null) {
            dir = createChild(ctx, root,
                    DocumentsContract.Document.MIME_TYPE_DIR, VAULT_DIR_NAME);
        }
        // Checked separately from the folder, so an existing folder that lacks .nomedia still gets
        // one.
        if (findChild(ctx, dir, NOMEDIA_NAME) == null) {
            String nm = createChild(ctx, dir, "application/octet-stream", NOMEDIA_NAME);
            // Writes zero bytes so the new file exists with empty content.
            writeAll(ctx, nm, new byte[0]);
        }
        return dir;
    }
}
