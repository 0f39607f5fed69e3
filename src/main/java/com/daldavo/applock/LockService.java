/*
 * Keeps a foreground service alive that, every POLL_MS, reads recent usage events to find the most
 * recently resumed app and shows the PIN screen when that app is locked and not yet unlocked in
 * this session. onStartCommand promotes the service to the foreground and posts the poll runnable
 * on a private HandlerThread. Each poll runs tick(), which checks lock state and sessions in
 * AlStore and drives LockOverlay and LockActivity. The static running and lastPollMs fields let
 * other code see whether the loop is alive. A screen-off receiver clears all session unlocks, and
 * onDestroy stops the loop, hides the overlay and ends the thread.
 */
package com.daldavo.applock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

/** Foreground service that polls usage events for the foreground app and shows
 *  the PIN screen via LockOverlay, or a direct LockActivity as a fallback. */
public class LockService extends Service {
    private static final String CHANNEL_ID = "applock_guard";
    private static final int NOTIF_ID = 4815;
    /**
     * Poll interval in milliseconds; a newly opened locked app can stay visible for up to about
     * this long before a tick notices it.
     */
    private static final long POLL_MS = 400;

    /**
     * True only between a successful onStartCommand and onDestroy; volatile so code on other
     * threads sees the latest write.
     */
    public static volatile boolean running = false;
    /** Heartbeat: uptime of the last poll tick (0 when the loop isn't live). */
    public static volatile long lastPollMs = 0;

    private HandlerThread thread;
    private Handler worker;
    /**
     * Checked by the poll runnable before and after each tick, so a run already queued when
     * onDestroy fires neither ticks nor reposts itself.
     */
    private volatile boolean stopped = false;
    private BroadcastReceiver screenOff;
    /**
     * Last non-null result of foregroundPackage, kept so a tick whose event window holds no resume
     * event still acts on the app seen before.
     */
    private String lastForeground = null;
    /**
     * Home-screen package, resolved once in onCreate and not refreshed while the service lives;
     * null if it could not be resolved.
     */
    private String launcherPkg = null;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, LockService.class);
        // From API 26 this path obliges the service to call startForeground soon after starting,
        // which onStartCommand does through goForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, LockService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        // Polling runs on this dedicated looper, so usage queries and AlStore checks stay off the
        // main thread.
        thread = new HandlerThread("applock-watch");
        thread.start();
        worker = new Handler(thread.getLooper());
        launcherPkg = resolveLauncher();

        screenOff = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // After the screen turns off, every locked app needs its PIN again, and the next
                // tick relocks the app still in front.
                AlStore.clearSessions();
            }
        };
        registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With locking disabled the service still goes foreground, as a foreground start obliges
        // it to, then ends itself and asks not to be restarted by the system.
        if (!AlStore.lockEnabled(this)) { goForeground(); stopSelf(); return START_NOT_STICKY; }
        stopped = false;
        goForeground();
        running = true;
        // Removing first keeps a single poll chain when onStartCommand runs again, for example
        // after a second start() call.
        worker.removeCallbacks(poll);
        worker.post(poll);
        return START_STICKY;
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            // Stamped before tick, so a tick that throws still counts as a live heartbeat.
            lastPollMs = SystemClock.uptimeMillis();
            // Any failure in one tick is swallowed so the loop keeps rescheduling instead of
            // dying.
            try { tick(); } catch (Exception ignored) {}
            if (!stopped) worker.postDelayed(this, POLL_MS);
        }
    };

    private void tick() {
        // Rechecked every tick, so turning the lock off hides the overlay and stops the service
        // within one poll interval.
        if (!AlStore.lockEnabled(this)) { LockOverlay.hide(this); stopSelf(); return; }

        String fg = foregroundPackage();
        if (fg != null) lastForeground = fg;
        String effective = lastForeground;
        AlStore.pruneSessions(effective);

        // If the foreground app changed while our overlay/lock screen is up, drop it.
        if (LockOverlay.isShowing() && !LockOverlay.shownFor().equals(effective))
            LockOverlay.hide(this);

        // The checks that follow skip, in order: no known app, this app itself, the home screen,
        // system packages, and apps that are unlocked or already open this session.
        if (effective == null) return;
        if (effective.equals(getPackageName())) return;
        if (effective.equals(launcherPkg)) return;
        // System UI / framework may transiently report as foreground; never
        // start the lock flow for them.
        if ("com.android.systemui".equals(effective) || "android".equals(effective)) return;
        if (!AlStore.isLocked(this, effective) || AlStore.isSessionUnlocked(effective)) return;
        // Any overlay still showing here was opened for this same package, because one for another
        // package was hidden above, so nothing new is needed.
        if (LockOverlay.isShowing()) return;
        // Never pile another lock screen on top of one already open for this app.
        if (effective.equals(AlStore.lockScreenFor)) return;

        String label = AlStore.labelFor(getPackageManager(), effective);
        // Without overlay permission only the activity is started, so it alone has to cover the
        // locked app.
        if (AlStore.canDrawOverlays(this)) {
            // Overlay first so it covers the locked app; the lock activity is
            // launched behind it.
            LockOverlay.show(this, effective, label);
            launchLockActivity(effective, label);
        } else {
            launchLockActivity(effective, label);
        }
    }

    private void launchLockActivity(String pkg, String label) {
        Intent a = new Intent(this, LockActivity.class);
        // NEW_TASK is required to start an activity from a Service context; CLEAR_TOP clears
        // anything above an existing LockActivity in its task.
        a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.putExtra(LockActivity.EXTRA_PKG, pkg);
        a.putExtra(LockActivity.EXTRA_LABEL, label);
        // A failed launch is ignored; the next tick retries as long as the checks in tick still
        // pass.
        try { startActivity(a); } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    private String foregroundPackage() {
        // Without usage access nothing can be read, so tick keeps acting on lastForeground.
        if (!AlStore.hasUsageAccess(this)) return null;
        try {
            UsageStatsManager usm = (UsageStatsManager)
                    getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return null;
            long now = System.currentTimeMillis();
            // Only the last 15 seconds are scanned; an app resumed earlier than that yields null
            // here, which tick covers with lastForeground.
            UsageEvents ev = usm.queryEvents(now - 15000, now);
            if (ev == null) return null;
            UsageEvents.Event e = new UsageEvents.Event();
            String last = null;
            long lastTs = -1;
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e);
                int t = e.getEventType();
                boolean fg = t == UsageEvents.Event.MOVE_TO_FOREGROUND
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && t == UsageEvents.Event.ACTIVITY_RESUMED);
                // Keeps the package of the latest resume event, with >= letting a later event win
                // a timestamp tie; for A resumed at t=100 and B at t=250 the result is B.
                if (fg && e.getTimeStamp() >= lastTs) {
                    lastTs = e.getTimeStamp();
                    last = e.getPackageName();
                }
            }
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    private String resolveLauncher() {
        try {
            Intent h = new Intent(Intent.ACTION_MAIN);
            h.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = getPackageManager()
                    .resolveActivity(h, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) return ri.activityInfo.packageName;
        } catch (Exception ignored) {}
        return null;
    }

    private void goForeground() {
        Notification n = buildNotification();
        try {
            // From API 34 the foreground call is given the special-use service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_ID, n);
            }
            // Success also clears a stale warning from a prior denied attempt.
            AlStore.setFgsFailed(this, false);
        } catch (Exception e) {
            // Foreground start was denied; record it.
            AlStore.setFgsFailed(this, true);
        }
    }

    private Notification buildNotification() {
        // Title and text switch to the alternate strings only when AlStore.lang returns "ur".
        boolean ur = "ur".equals(AlStore.lang(this));
        String title = ur ? "\u0645\u06cc\u0631\u0627 \u0627\u06cc\u067e \u0644\u0627\u06a9" : "My App Lock";
        String sub = ur
                ? "\u0627\u06cc\u067e \u0644\u0627\u06a9 \u062a\u062d\u0641\u0638 \u062c\u0627\u0631\u06cc \u06c1\u06d2"
                : "App Lock protection is ON";
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle(title)
                .setContentText(sub)
                .setSmallIcon(R.drawable.ic_lock)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once, so its existing settings are left as they are.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance keeps the ongoing notification from making sound.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.notif_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override public void onDestroy() {
        // Set before callbacks are removed, so a poll already running on the worker thread will
        // not repost itself.
        stopped = true;
        running = false;
        lastPollMs = 0;
        LockOverlay.hide(this);
        if (screenOff != null) {
            try { unregisterReceiver(screenOff); } catch (Exception ignored) {}
            screenOff = null;
        }
        if (worker != null) worker.removeCallbacks(poll);
        // quitSafely lets messages already due run, then ends the looper.
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
