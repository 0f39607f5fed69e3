/*
 * Checks the launcher start of the main activity: the page is loaded with the bridge, back is
 * passed to the page before the activity finishes, and resuming restarts the lock service only
 * when protection is on and the service's static running flag is false.
 */
package com.daldavo.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: open the app. */
public class MainActivityTest extends AppTestBase {
    @Test
    public void launcherOpensThePageWithTheBridge() throws Exception {
        ShadowWebView web = shadowOf(webView());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(bridge);
        String page = new String(app.getAssets().open("index.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("AndroidAL."));
        // On resume the activity asks the page to run its onAppResume hook, if the page defines
        // one.
        assertEquals("window.onAppResume && window.onAppResume()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageFirst() {
        main.get().onBackPressed();
        ShadowWebView web = shadowOf(webView());
        assertTrue(web.getLastEvaluatedJavascript().contains("window.appBack"));
        // The page answers with a JSON-encoded string: "true" means it handled back itself, while
        // "false" lets the activity finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertFalse(main.get().isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void resumeRestartsTheLockServiceOnlyWhenLockIsOnAndItIsDown() {
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        AlStore.prefs(app).edit().putBoolean(AlStore.K_ENABLED, true).apply();
        main.pause().resume();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The running flag is static, so setting it directly makes the activity treat the service
        // as up.
        LockService.running = true;
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
