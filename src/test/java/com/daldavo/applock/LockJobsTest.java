/*
 * Exercises the lock side of the app through the page bridge, the shared store, the polling lock
 * service, the overlay window and the lock activity, each test starting from the launched app
 * prepared by the base class. The helpers build on each other: lockBank writes a PIN hash, a
 * locked package and the enabled flag; bringToFront records a resume event and lets one poll run
 * so the service sees that package in front; lockScreen opens the lock activity directly. Session
 * and overlay state is static, so it carries from one step to the next within a test and the order
 * of steps matters.
 */
package com.daldavo.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phone.Phone.press;
import static phone.Phone.texts;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import phone.Phone;

/** Jobs 2-10: PIN, language, apps, permissions, protection, cover, both keypads, sessions. */
public class LockJobsTest extends AppTestBase {
    /**
     * Package that plays the locked app in most tests.
     */
    private static final String BANK = "com.bank";

    private void install(String pkg, String label) { Phone.install(app, pkg, label); }

    /** Lock on, PIN 1234, BANK installed and locked. */
    private void lockBank() {
        install(BANK, "Bank");
        bridge.setPinHash(HASH_1234);
        bridge.setLocked(BANK, true);
        // The enabled flag goes straight into prefs instead of through bridge.setLockEnabled,
        // which also asks for a service start; tests that need the service call startService
        // themselves.
        AlStore.prefs(app).edit().putBoolean(AlStore.K_ENABLED, true).apply();
    }

    private void bringToFront(String pkg) {
        // The resume event is stamped just before now, and pollOnce then advances the main looper
        // by one poll interval so the service reads it as the app in front.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
        pollOnce();
    }

    private ActivityController<LockActivity> lockScreen(String pkg) {
        // Opens the lock screen without the service, always with the label "Bank" whatever the
        // package.
        return Robolectric.buildActivity(LockActivity.class, new Intent(app, LockActivity.class)
                .putExtra(LockActivity.EXTRA_PKG, pkg).putExtra(LockActivity.EXTRA_LABEL, "Bank")).setup();
    }

    /**
     * The view the overlay has added, or null once it has been removed.
     */
    private View overlayWindow() { return Phone.overlayWindow(app); }

    @Test
    public void pinHashFromThePageIsWhatCheckPinAccepts() {
        assertFalse(AlStore.hasPin(app));
        assertFalse(AlStore.checkPin(app, "1234"));
        // The bridge stores the hex hash the page computed, and checkPin hashes the typed PIN the
        // same way and compares.
        bridge.setPinHash(HASH_1234);
        assertTrue(AlStore.checkPin(app, "1234"));
        assertFalse(AlStore.checkPin(app, "4321"));
        // Shows how the hash is formed: SHA-256 of PIN_SALT followed by the digits.
        assertEquals(HASH_1234, AlStore.sha256Hex(AlStore.PIN_SALT + "1234"));
        // A null hash removes the PIN again.
        bridge.setPinHash(null);
        assertFalse(AlStore.hasPin(app));
    }

    @Test
    public void languageIsUrduUnlessEnglishIsChosenAndTheLockScreenFollows() {
        lockBank();
        // With no language chosen the store reports Urdu.
        assertEquals("ur", AlStore.lang(app));
        assertTrue(texts(lockScreen(BANK).get().findViewById(android.R.id.content)).contains("کھولنے کے لیے اپنا PIN ڈالیں"));
        bridge.setLang("en");
        assertEquals("en", AlStore.lang(app));
        ActivityController<LockActivity> lock = lockScreen(BANK);
        // A wrong PIN, so the English error line must be on screen as well as the prompt.
        press(lock.get().findViewById(android.R.id.content), "1111");
        String words = texts(lock.get().findViewById(android.R.id.content));
        assertTrue(words.contains("Enter your PIN to open") && words.contains("Wrong PIN. Try again."));
        // An unsupported code is not kept: lang falls back to "ur".
        bridge.setLang("fr");
        assertEquals("ur", AlStore.lang(app));
    }

    @Test
    public void appsAreLauncherAppsByLabelWithoutThisOne() throws Exception {
        install("com.z", "alpha");
        install("com.a", "Zeta");
        install("com.b", "beta");
        // The three installed apps come back ordered by label ignoring case ("alpha", "beta",
        // "Zeta"), and this app's own launcher entry is not among them.
        JSONArray apps = new JSONArray(bridge.getApps());
        assertEquals(3, apps.length());
        assertEquals("alpha", apps.getJSONObject(0).getString("label"));
        assertEquals("beta", apps.getJSONObject(1).getString("label"));
        assertEquals("com.a", apps.getJSONObject(2).getString("pkg"));
        bridge.setLocked("com.b", true);
        // getLocked returns the locked set as a JSON array string.
        assertEquals("[\"com.b\"]", bridge.getLocked());
        bridge.setLocked("com.b", false);
        assertEquals("[]", bridge.getLocked());
    }

    @Test
    public void permissionsReportTheirStateAndOpenTheirSettings() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT is reported as not granted; only MODE_ALLOWED counts.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertFalse(bridge.usageGranted());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(bridge.usageGranted());
        // Overlay permission is off until the shadow settings turn it on.
        assertFalse(bridge.overlayGranted());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(bridge.overlayGranted());
        bridge.openUsageSettings();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        bridge.openOverlaySettings();
        // The overlay settings screen is aimed at this package through a package: data URI.
        assertEquals("package:com.daldavo.applock", nextStarted().getDataString());
        bridge.openAppDetails();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        AlStore.prefs(app).edit().putBoolean(AlStore.K_ENABLED, true).apply();
        service = Robolectric.buildService(LockService.class).create();
        // startForeground is made to throw, so the start command must record the failure for
        // fgsFailed rather than let it escape.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("denied"));
        service.startCommand(0, 1);
        assertTrue(bridge.fgsFailed());
    }

    @Test
    public void protectionStartsTheForegroundServiceAndStopsIt() {
        bridge.setLang("en");
        bridge.setLockEnabled(true);
        assertTrue(bridge.lockEnabled());
        // Turning protection on only queues a start request; the service does not run until
        // startService, so serviceRunning is still false here.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), start.getComponent().getClassName());
        assertFalse(bridge.serviceRunning());
        LockService s = startService();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("My App Lock", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification is ongoing, so it can't be swiped away while protection is on.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notif_channel),
                app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName());
        assertTrue(bridge.serviceRunning());
        assertFalse(bridge.fgsFailed());

        bridge.setLockEnabled(false);
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A start command that arrives after protection was turned off makes the service stop
        // itself.
        service.startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        service.destroy();
        // A fresh service started with the lock off still posts its foreground notification before
        // stopping itself.
        service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        assertNotNull("a start with the lock off still goes foreground",
                shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void lockedAppInFrontGetsTheOverlayAndTheLockScreen() {
        lockBank();
        ShadowSettings.setCanDrawOverlays(true);
        startService();
        // First time the locked app is in front: the overlay is shown and the lock activity is
        // started with package and label.
        bringToFront(BANK);
        assertEquals(BANK, LockOverlay.shownFor());
        Intent lock = nextStarted();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(BANK, lock.getStringExtra(LockActivity.EXTRA_PKG));
        assertEquals("Bank", lock.getStringExtra(LockActivity.EXTRA_LABEL));
        // A second poll with the same app still in front starts no second lock screen.
        bringToFront(BANK);
        assertNull(nextStarted());
        // Creating the lock activity takes the overlay down.
        lockScreen(BANK);
        assertNull(LockOverlay.shownFor());

        // Once the flag is off, the next poll hides any overlay and the service stops itself.
        AlStore.prefs(app).edit().putBoolean(AlStore.K_ENABLED, false).apply();
        LockOverlay.show(app, BANK, "Bank");
        pollOnce();
        assertNull(LockOverlay.shownFor());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionOnlyTheLockScreenComes() {
        // Overlay permission is left at its default of off here, so no overlay appears.
        lockBank();
        startService();
        bringToFront(BANK);
        assertNull(LockOverlay.shownFor());
        assertEquals(BANK, nextStarted().getStringExtra(LockActivity.EXTRA_PKG));
    }

    @Test
    public void thisAppTheLauncherSystemUiUnlockedAppsAndOpenSessionsAreLeftAlone() {
        lockBank();
        // Registers a home activity so the service can tell which package is the launcher.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.launcher";
        home.activityInfo.name = "com.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // These three are marked locked yet must still be skipped; com.free is installed but never
        // locked.
        for (String pkg : new String[] { "com.launcher", app.getPackageName(), "com.android.systemui" }) {
            bridge.setLocked(pkg, true);
        }
        install("com.free", "Free");
        startService();
        for (String pkg : new String[] { "com.launcher", app.getPackageName(), "com.android.systemui", "com.free" }) {
            bringToFront(pkg);
            assertNull(pkg, nextStarted());
        }
        // An open session lets the locked app through without a lock screen.
        AlStore.markSessionUnlocked(BANK);
        bringToFront(BANK);
        assertNull(nextStarted());
    }

    @Test
    public void lockScreenKeypadChecksThePin() {
        lockBank();
        ActivityController<LockActivity> lock = lockScreen(BANK);
        View screen = lock.get().findViewById(android.R.id.content);
        press(screen, "12");
        // One filled dot per digit entered; "<" removes the last digit.
        assertTrue(texts(screen).contains("●  ●  ○  ○"));
        press(screen, "<");
        assertTrue(texts(screen).contains("●  ○  ○  ○"));
        // After "1" is left, "999" completes "1999", which is wrong, so the dots reset and the
        // error line appears.
        press(screen, "999");
        assertTrue(texts(screen).contains("○  ○  ○  ○ | غلط PIN ہے۔ دوبارہ کوشش کریں۔"));
        assertFalse(lock.get().isFinishing());
        press(screen, "1234");
        assertTrue(lock.get().isFinishing());
        assertTrue(AlStore.isSessionUnlocked(BANK));
        // With the session open, a new lock screen for the same app finishes at once.
        assertTrue(lockScreen(BANK).get().isFinishing());
    }

    @Test
    public void lockScreenBackGoesHomeAndNoPinLetsTheAppThrough() {
        lockBank();
        ActivityController<LockActivity> lock = lockScreen(BANK);
        // Back sends the user home and closes the lock screen without opening a session.
        lock.get().onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.get().isFinishing());
        assertFalse(AlStore.isSessionUnlocked(BANK));
        // An empty hash means no PIN, so the lock screen finishes immediately and opens the
        // session.
        bridge.setPinHash("");
        assertTrue(lockScreen(BANK).get().isFinishing());
        assertTrue(AlStore.isSessionUnlocked(BANK));
    }

    @Test
    public void overlayKeypadChecksThePinAndBackGoesHome() {
        lockBank();
        bridge.setLang("en");
        LockOverlay.show(app, BANK, "Bank");
        View window = overlayWindow();
        // "12<" leaves one digit, shown as one filled dot.
        press(window, "12<");
        assertTrue(texts(window).contains("●  ○  ○  ○"));
        // "<" clears the remaining digit, then "5555" is a complete wrong PIN.
        press(window, "<5555");
        assertTrue(texts(window).contains("Wrong PIN. Try again."));
        press(window, "1234");
        assertNull(overlayWindow());
        assertNull(LockOverlay.shownFor());
        assertTrue(AlStore.isSessionUnlocked(BANK));

        // The session is cleared first, otherwise the next show would unlock straight away instead
        // of adding a window.
        AlStore.clearSessions();
        LockOverlay.show(app, BANK, "Bank");
        // Lets posted work run so the window is ready before the back key reaches it.
        idle();
        overlayWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertNull(overlayWindow());
        assertFalse(AlStore.isSessionUnlocked(BANK));

        // With no PIN, show adds no window and opens the session directly.
        bridge.setPinHash("");
        LockOverlay.show(app, BANK, "Bank");
        assertNull(overlayWindow());
        assertTrue(AlStore.isSessionUnlocked(BANK));
    }

    @Test
    public void screenOffClearsEverySession() {
        lockBank();
        startService();
        AlStore.markSessionUnlocked(BANK);
        // The service's receiver gets the broadcast once the looper has run.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(AlStore.isSessionUnlocked(BANK));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAppOutOfFrontForOverAMinuteIsLockedAgain() throws Exception {
        AlStore.markSessionUnlocked("a");
        AlStore.markSessionUnlocked("b");
        // With "a" in front, this prune starts an absence clock for "b" but removes nothing.
        AlStore.pruneSessions("a");
        assertTrue(AlStore.isSessionUnlocked("b"));
        // absentSince is private, so it is read through reflection to backdate the clocks.
        Field f = AlStore.class.getDeclaredField("absentSince");
        f.setAccessible(true);
        Map<String, Long> absentSince = (Map<String, Long>) f.get(null);
        absentSince.put("a", System.currentTimeMillis() - 61_000L);
        absentSince.put("b", System.currentTimeMillis() - 59_000L);
        // "a" is in front, so its 61 s absence is ignored; "b" at 59 s is still under the
        // one-minute limit.
        AlStore.pruneSessions("a");
        assertTrue(AlStore.isSessionUnlocked("a"));
        assertTrue(AlStore.isSessionUnlocked("b"));
        absentSince.put("b", System.currentTimeMillis() - 61_000L);
        // At 61 s "b" is past the limit and its session is dropped, while "a", in front, keeps its
        // session.
        AlStore.pruneSessions("a");
        assertTrue(AlStore.isSessionUnlocked("a"));
        assertFalse(AlStore.isSessionUnlocked("b"));
    }
}
