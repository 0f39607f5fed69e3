package com.daldavo.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import phone.Phone;

/** The app as the launcher starts it, with the static state of earlier tests cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** sha256 hex of "applock-pin::1234", as the page stores it. */
    static final String HASH_1234 = "f7c9fc04ddcc2ce5995afe7d70bd9abd8034b28dcc5a3916980d8ab752b0f05d";

    Application app;
    ActivityController<MainActivity> main;
    MainActivity.Bridge bridge;
    ServiceController<LockService> service;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        AlStore.clearSessions();
        AlStore.lockScreenFor = null;
        LockOverlay.hide(app);
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        bridge = (MainActivity.Bridge) shadowOf(webView()).getJavascriptInterface("AndroidAL");
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        LockService.running = false;
    }

    WebView webView() { return Phone.webView(main.get()); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Starts LockService as the system does for a start request. */
    LockService startService() {
        service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        pollOnce();
        return service.get();
    }

    /** Lets one poll interval pass and runs LockService's poll with what it posts. */
    void pollOnce() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Phone.runLoopers();
    }

    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }
}
