/*
 * Holds the app lock's saved settings in one private SharedPreferences file, along with its
 * in-memory unlock sessions. Locked packages are stored as a string set. The PIN is kept only as
 * the SHA-256 hex of PIN_SALT plus the digits, so checkPin hashes each attempt the same way and
 * compares strings. Sessions live in two static maps guarded by the class lock:
 * markSessionUnlocked opens one and pruneSessions ages out packages no longer in front.
 * lockScreenFor is the slot LockActivity and LockOverlay share to record whose keypad is up.
 */
package com.daldavo.applock;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** App Lock storage + PIN hash + permission helpers + session. */
public class AlStore {
    /**
     * Every accessor below reads and writes this one preferences file, and the K_ constants are
     * its keys.
     */
    public static final String PREFS = "applock";
    public static final String K_LANG = "lang";
    public static final String K_ENABLED = "lock_enabled";
    public static final String K_LOCKED = "locked_pkgs";
    public static final String K_PIN_HASH = "pin_hash";
    public static final String K_FGS_FAILED = "fgs_failed";
    public static final String K_TREE_URI = "vault_tree_uri";
    /**
     * Prepended to the PIN before hashing, so the stored value is sha256Hex(PIN_SALT + pin);
     * changing it makes every saved PIN fail checkPin.
     */
    public static final String PIN_SALT = "applock-pin::";

    /**
     * Packages unlocked in this process, mapped to their unlock time; kept only in memory, so a
     * new process starts with every session closed.
     */
    private static final Map<String, Long> sessionUnlocked = new HashMap<>();
    /**
     * Time at which pruneSessions first saw an unlocked package out of front; no entry means it
     * was in front at the last prune or has not been checked yet.
     */
    private static final Map<String, Long> absentSince = new HashMap<>();

    /** Package whose lock screen is currently up, or null. */
    public static volatile String lockScreenFor = null;

    public static boolean fgsFailed(Context ctx) { return prefs(ctx).getBoolean(K_FGS_FAILED, false); }
    public static void setFgsFailed(Context ctx, boolean v) { prefs(ctx).edit().putBoolean(K_FGS_FAILED, v).apply(); }

    /** The stored document-tree URI, or "" if none. */
    public static String treeUri(Context ctx) {
        // A missing key yields the default, and the null test also covers a stored null, so
        // callers never get null.
        String s = prefs(ctx).getString(K_TREE_URI, "");
        return s == null ? "" : s;
    }

    public static void setTreeUri(Context ctx, String uri) {
        // Null or empty removes the key instead of storing an empty value; treeUri then returns
        // its default.
        if (uri == null || uri.isEmpty()) prefs(ctx).edit().remove(K_TREE_URI).apply();
        else prefs(ctx).edit().putString(K_TREE_URI, uri).apply();
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String lang(Context ctx) {
        // Any stored value other than "en", including a missing key, yields "ur", so callers only
        // ever see these two codes.
        return "en".equals(prefs(ctx).getString(K_LANG, "ur")) ? "en" : "ur";
    }

    public static boolean lockEnabled(Context ctx) {
        return prefs(ctx).getBoolean(K_ENABLED, false);
    }

    public static Set<String> lockedPkgs(Context ctx) {
        Set<String> s = prefs(ctx).getStringSet(K_LOCKED, null);
        // A copy is returned so setLocked can change it in place and write it back without
        // touching the set the preferences hold; a missing key gives an empty set.
        return s == null ? new HashSet<String>() : new HashSet<String>(s);
    }

    public static boolean isLocked(Context ctx, String pkg) {
        return pkg != null && lockedPkgs(ctx).contains(pkg);
    }

    public static void setLocked(Context ctx, String pkg, boolean on) {
        Set<String> s = lockedPkgs(ctx);
        // Adding a package already present or removing one that is absent leaves the set as it
        // was, but it is still written back.
        if (on) s.add(pkg); else s.remove(pkg);
        prefs(ctx).edit().putStringSet(K_LOCKED, s).apply();
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes, or "" on failure. */
    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff turns a signed byte such as -1 into 255 so it prints as ff; the 32
            // digest bytes give 64 hex characters.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    public static boolean checkPin(Context ctx, String pin) {
        if (pin == null) return false;
        String stored = prefs(ctx).getString(K_PIN_HASH, "");
        // With no stored hash every attempt fails; otherwise the attempt is salted and hashed
        // exactly as the stored value was.
        return stored != null && !stored.isEmpty() && stored.equals(sha256Hex(PIN_SALT + pin));
    }

    public static boolean hasPin(Context ctx) {
        String stored = prefs(ctx).getString(K_PIN_HASH, "");
        return stored != null && !stored.isEmpty();
    }

    public static boolean hasUsageAccess(Context ctx) {
        try {
            AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            // Only MODE_ALLOWED counts; a default or ignored mode, a missing service or any
            // exception all report no access.
            int m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName());
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) { return false; }
    }

    public static boolean canDrawOverlays(Context ctx) {
        // Before API 23 there is no runtime overlay permission, so it is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try { return Settings.canDrawOverlays(ctx); } catch (Exception e) { return false; }
    }

    /**
     * Falls back to the package name when the package is not installed or its label is empty.
     */
    public static String labelFor(PackageManager pm, String pkg) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            if (label != null && label.length() > 0) return label.toString();
        } catch (Exception ignored) {}
        return pkg;
    }

    public static synchronized void markSessionUnlocked(String pkg) {
        sessionUnlocked.put(pkg, System.currentTimeMillis());
        // Dropping any absence clock means a package unlocked again starts a fresh grace period.
        absentSince.remove(pkg);
    }

    public static synchronized boolean isSessionUnlocked(String pkg) {
        return pkg != null && sessionUnlocked.containsKey(pkg);
    }

    public static synchronized void clearSessions() {
        // After this, isSessionUnlocked returns false for every package until one is marked again.
        sessionUnlocked.clear();
        absentSince.clear();
    }

    /** keepPkg stays unlocked; any other unlocked package is dropped once it
     *  has been absent for more than a minute. */
    public static synchronized void pruneSessions(String keepPkg) {
        // A package seen absent for the first time only gets a timestamp, and a later call drops
        // it once more than 60000 ms have passed; for example, first seen absent at t=0, kept at
        // t=30000, dropped at t=60001.
        long now = System.currentTimeMillis();
        // Removals are collected first, because removing from sessionUnlocked while iterating its
        // keySet would throw ConcurrentModificationException.
        Set<String> drop = new HashSet<>();
        for (String p : sessionUnlocked.keySet()) {
            // Being in front resets the clock, so only an unbroken minute of absence counts.
            if (p.equals(keepPkg)) { absentSince.remove(p); continue; }
            Long since = absentSince.get(p);
            if (since == null) { absentSince.put(p, now); continue; }
            if (now - since > 60_000L) drop.add(p);
        }
        for (String p : drop) {
            sessionUnlocked.remove(p);
            absentSince.remove(p);
        }
    }
}
