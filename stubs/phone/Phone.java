/*
 * The start: stands in for the phone and the person around My App Lock, with Robolectric as the
 * host. It starts MainActivity as the launcher does, then reads one command a line from standard
 * input and prints what comes back (see README.md):
 *   call METHOD [ARG...]   a tap on the page: calls that AndroidAL method, prints its answer
 *   install PKG LABEL      a launcher app on the phone
 *   grant usage|overlay    the person allows usage access or drawing over apps
 *   starts off|on          the phone refuses (or allows again) screens started from the
 *                          background, as some phones do: the overlay then stays alone
 *   open PKG               that app comes to the front: a usage event, then LockService's next poll
 *   type DIGITS, back      on the lock screen that is up: the overlay when it is, else LockActivity
 *                          ('<' is the backspace key)
 *   screen off, resume     the screen turns off; the app comes back to the front
 *   pick [FILE...]         answers the open document picker with those files, put in the media
 *                          store; no file cancels it
 *   folder [DIR]           answers the folder picker with a tree over DIR; no DIR cancels it
 *   approve, deny          answers the delete request
 *   read URI FILE          another app opens a shared URI: its name, size and type, bytes to FILE
 *   kill service           the phone ends LockService, as it may to free memory
 *   quit
 * Everything MainActivity evaluates for the page, every screen started and the lock service's and
 * lock screens' comings and goings are printed as they happen.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.daldavo.applock.LockActivity;
import com.daldavo.applock.LockOverlay;
import com.daldavo.applock.LockService;
import com.daldavo.applock.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Phone {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private ActivityController<MainActivity> main;
    private ServiceController<LockService> service;
    private ActivityController<LockActivity> lock;
    private ShadowActivity.IntentForResult picker;
    private ShadowActivity.IntentSenderRequest deleteRequest;
    private String overlayFor;
    private int scriptsSeen;
    private int startId;
    private boolean refuseStarts;

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        usage(AppOpsManager.MODE_DEFAULT);
        MediaProvider.serve();
        System.out.println("media store files (exports land here): " + android.os.Environment.getExternalStorageDirectory());
        System.out.println("app's private files: " + app.getFilesDir());
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("MainActivity up: " + shadowOf(webView()).getLastLoadedUrl());
        settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].equals("quit")) break;
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                command(w);
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            settle(before);
        }
    }

    private WebView webView() { return webView(main.get()); }

    /** The page's WebView in MainActivity. */
    public static WebView webView(MainActivity main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "call": call(w[1], Arrays.copyOfRange(w, 2, w.length)); break;
            case "install": install(app, w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length))); break;
            case "grant":
                if (w[1].equals("usage")) usage(AppOpsManager.MODE_ALLOWED); else ShadowSettings.setCanDrawOverlays(true);
                break;
            case "starts": refuseStarts = w[1].equals("off"); break;
            case "open":
                shadowOf(app.getSystemService(UsageStatsManager.class))
                        .addEvent(w[1], System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
                if (service == null) System.out.println("(LockService is not running)");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                break;
            case "type": type(w[1]); break;
            case "back": back(); break;
            case "screen": app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); break;
            case "resume": main.pause().resume(); break;
            case "pick": answerPicker(Intent.ACTION_OPEN_DOCUMENT, w); break;
            case "folder": answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, w); break;
            case "approve": case "deny": answerDelete(w[0].equals("approve")); break;
            case "read": read(Uri.parse(w[1]), new File(w[2])); break;
            case "kill": stopService(); break;
            default: System.out.println("unknown command: " + w[0]);
        }
    }

    private void usage(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** A tap on the page: the page calls this bridge method. */
    private void call(String name, String[] args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("AndroidAL");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] a = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                a[i] = m.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            }
            Object r = m.invoke(bridge, a);
            if (m.getReturnType() != void.class) System.out.println("= " + r);
            return;
        }
        System.out.println("no bridge method " + name + " with " + args.length + " arguments");
    }

    /** A launcher app on the phone. */
    public static void install(Application app, String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = pi.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** The lock screen that is up: the overlay window, drawn over every activity, else LockActivity. */
    private View lockScreen() {
        View overlay = overlayWindow(app);
        return overlay != null || lock == null ? overlay : lock.get().findViewById(android.R.id.content);
    }

    /** The overlay window on the screen, or null. */
    public static View overlayWindow(Application app) {
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        }
        return null;
    }

    private void type(String digits) {
        View screen = lockScreen();
        if (screen == null) { System.out.println("no lock screen is up"); return; }
        press(screen, digits);
        if (lockScreen() == screen && (screen == overlayWindow(app) || !lock.get().isFinishing())) System.out.println("lock screen: " + texts(screen).trim());
    }

    /** Taps these keys on a lock screen ('<' is the backspace key); a key it lacks is skipped. */
    public static void press(View root, String keys) {
        for (char c : keys.toCharArray()) {
            Button b = find(root, c == '<' ? "⌫" : String.valueOf(c));
            if (b != null) b.performClick();
        }
    }

    public static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** The words on a screen, keys left out. */
    public static String texts(View v) {
        if (v instanceof Button) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private void back() {
        View overlay = overlayWindow(app);
        if (overlay != null) {
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (lock != null) {
            lock.get().onBackPressed();
        } else {
            main.get().onBackPressed();
        }
    }

    private void answerPicker(String action, String[] w) throws Exception {
        if (picker == null || !action.equals(picker.intent.getAction())) { System.out.println("that picker is not open"); return; }
        int request = picker.requestCode;
        boolean video = String.valueOf(picker.intent.getType()).startsWith("video");
        picker = null;
        if (w.length == 1) {
            System.out.println("picker cancelled");
            shadowOf(main.get()).callOnActivityResult(request, android.app.Activity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) {
            data.setData(ExternalStorageProvider.treeOver(new File(w[1]).getAbsoluteFile()))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            ClipData clip = null;
            for (int i = 1; i < w.length; i++) {
                Uri u = MediaProvider.add(app.getContentResolver(), new File(w[i]), video);
                if (clip == null) clip = ClipData.newRawUri(null, u); else clip.addItem(new ClipData.Item(u));
            }
            if (w.length == 2) data.setData(clip.getItemAt(0).getUri()); else data.setClipData(clip);
        }
        shadowOf(main.get()).callOnActivityResult(request, android.app.Activity.RESULT_OK, data);
    }

    private void answerDelete(boolean approve) {
        ShadowActivity.IntentSenderRequest r = shadowOf(main.get()).getLastIntentSenderRequest();
        if (r == null || r == deleteRequest) { System.out.println("no delete request is open"); return; }
        deleteRequest = r;
        if (approve) MediaProvider.approveDelete(app.getContentResolver());
        shadowOf(main.get()).callOnActivityResult(r.requestCode,
                approve ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
    }

    /** Another app opens a shared URI as a receiving app does: name, size and type, then the bytes into FILE. */
    private void read(Uri uri, File to) throws Exception {
        ContentResolver cr = app.getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                System.out.println("name " + c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        + ", size " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            } else {
                System.out.println("no name or size");
            }
        }
        System.out.println("type " + cr.getType(uri));
        try (InputStream in = cr.openInputStream(uri)) {
            System.out.println("copied " + Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING) + " bytes to " + to);
        }
    }

    /** Runs the phone until nothing more happens: the app's workers, loopers, services and screens. */
    private void settle(Set<Thread> before) throws Exception {
        boolean again = true;
        while (again) {
            again = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getClass() == Thread.class && t != Thread.currentThread()) t.join(20000);
            }
            runLoopers();
            if (!Objects.equals(overlayFor, LockOverlay.shownFor())) {
                overlayFor = LockOverlay.shownFor();
                System.out.println(overlayFor == null ? "overlay removed" : "overlay up for " + overlayFor);
            }
            for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; again = true) stopService();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; again = true) startService(s);
            if (again) continue; // a started service polls at once on its own thread: run that first
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { stopService(); again = true; }
            for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; again = true) started(a);
            if (lock != null && lock.get().isFinishing()) {
                lock.pause().stop().destroy();
                lock = null;
                System.out.println("LockActivity closed");
                again = true;
            }
            while (scriptsSeen < PageShadow.scripts.size()) System.out.println("page: " + PageShadow.scripts.get(scriptsSeen++));
        }
    }

    /** Runs what is due on the main looper and on LockService's poll looper. */
    public static void runLoopers() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (!l.getThread().getName().equals("applock-watch") || !l.getThread().isAlive()) continue;
            try {
                shadowOf(l).idle();
            } catch (IllegalStateException quitting) {
                // the looper of a destroyed LockService, still ending
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent s) {
        if (service == null) service = Robolectric.buildService(LockService.class, s).create();
        service.withIntent(s).startCommand(0, ++startId);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("LockService started" + (n == null ? "" : ", foreground: "
                + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                + " (channel " + app.getSystemService(android.app.NotificationManager.class)
                        .getNotificationChannel(n.getChannelId()).getName() + ")"));
    }

    private void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
        System.out.println("LockService stopped");
    }

    private void started(Intent a) {
        String cls = a.getComponent() == null ? "" : a.getComponent().getClassName();
        if (cls.equals(LockActivity.class.getName())) {
            if (refuseStarts) { System.out.println("the phone refused to start LockActivity"); return; }
            if (lock != null) lock.pause().stop().destroy();
            System.out.println("LockActivity up for " + a.getStringExtra(LockActivity.EXTRA_PKG));
            lock = Robolectric.buildActivity(LockActivity.class, a).setup();
            return;
        }
        if (Intent.ACTION_OPEN_DOCUMENT.equals(a.getAction()) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(a.getAction())) {
            picker = shadowOf(main.get()).getNextStartedActivityForResult();
        }
        if (a.getAction() == null && a.getClipData() != null) {
            System.out.println("delete request for " + a.getClipData().getItemCount() + " items: approve or deny");
            return;
        }
        Intent shared = a.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("started: " + a.getAction() + (a.getType() != null ? " " + a.getType() : "")
                + (a.getData() != null ? " " + a.getData() : "")
                + (a.getCategories() != null ? " " + a.getCategories() : "")
                + (shared != null ? " sharing " + shared.getType() + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
    }
}
