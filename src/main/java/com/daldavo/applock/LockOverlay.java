/*
 * Shows the same PIN keypad as LockActivity, but as a window added through WindowManager, so it
 * can cover another app without starting an activity. All state is static: root is the single
 * window, shownPkg its package, entered the typed digits, and dots and error the views that onKey
 * and renderDots update. show and hide may be called from any thread and post their work to the
 * main looper. showNow always removes the current window before adding a new one, and hideNow
 * resets every field. A correct PIN opens an AlStore session and removes the window; the back key
 * goes home and removes it too.
 */
package com.daldavo.applock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lock cover drawn as a full-screen overlay window over a locked app, with a
 * PIN keypad. One overlay at a time; re-showing for the same package is a no-op.
 */
public class LockOverlay {
    /**
     * Main-looper handler that show and hide use to move window work onto the UI thread when
     * called from other threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The window currently added, or null; hideNow removes exactly this view.
     */
    private static View root;
    /**
     * Volatile because isShowing and shownFor may be read from other threads, while only
     * main-thread code writes it.
     */
    private static volatile String shownPkg;
    private static String entered = "";
    private static TextView dots, error;
    /**
     * Application context kept so hideNow can still reach WindowManager when it is given no
     * context.
     */
    private static Context appCtx;

    public static boolean isShowing() { return shownPkg != null; }

    public static String shownFor() { return shownPkg; }

    public static void show(final Context ctx, final String pkg, final String label) {
        // On the main thread the work runs before this returns; from any other thread it is posted
        // and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) showNow(ctx, pkg, label);
        else MAIN.post(new Runnable() {
            public void run() { showNow(ctx, pkg, label); }
        });
    }

    public static void hide(final Context ctx) {
        if (Looper.myLooper() == Looper.getMainLooper()) hideNow(ctx);
        else MAIN.post(new Runnable() {
            public void run() { hideNow(ctx); }
        });
    }

    @SuppressWarnings("deprecation")
    private static void showNow(final Context ctx, final String pkg, String label) {
        if (pkg == null) return;
        // Showing again for the package already covered keeps the current window and its typed
        // digits.
        if (pkg.equals(shownPkg) && root != null) return;
        // Any other window is removed first, so there is never more than one overlay.
        hideNow(ctx);
        if (label == null || label.isEmpty()) label = pkg;
        // Stored before the PIN check, so a later hideNow with no context can still remove a
        // window.
        appCtx = ctx.getApplicationContext();
        // With no PIN set nothing is drawn; the package is marked unlocked so it is not gated
        // again while the session lasts.
        if (!AlStore.hasPin(ctx)) {
            AlStore.markSessionUnlocked(pkg);
            return;
        }
        // Each new window starts with no digits typed.
        entered = "";
        final boolean ur = "ur".equals(AlStore.lang(ctx));

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFF7F4EC);
        root.setPadding(dp(ctx, 24), dp(ctx, 40), dp(ctx, 24), dp(ctx, 24));
        // Made focusable so the key listener below gets the back key once requestFocus runs after
        // addView.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Acting only on ACTION_UP handles each back press once, since both the down and
                // up events reach this listener.
                if (keyCode == KeyEvent.KEYCODE_BACK
                    && ev.getAction() == KeyEvent.ACTION_UP) {
                    // The home screen is launched before the cover is removed, so the locked app
                    // stays covered until then.
                    goHome(v.getContext());
                    hideNow(v.getContext());
                    return true;
                }
                return false;
            }
        });

        // Padlock icon: shackle, body and keyhole.
        View padlock = new View(ctx) {
            protected void onDraw(Canvas c) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(getContext(), 3));
                p.setColor(0xFF0B5563);
                float w = getWidth(), h = getHeight();
                float cx = w / 2f;
                c.drawArc(cx - w * 0.20f, h * 0.06f, cx + w * 0.20f, h * 0.52f, 180f, 180f, false, p);
                RectF r = new RectF(cx - w * 0.32f, h * 0.34f, cx + w * 0.32f, h * 0.88f);
                c.drawRoundRect(r, dp(getContext(), 6), dp(getContext(), 6), p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, h * 0.58f, dp(getContext(), 4), p);
                c.drawRect(cx - dp(getContext(), 2), h * 0.58f, cx + dp(getContext(), 2), h * 0.74f, p);
            }
        };
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64));
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(padlock, plp);

        TextView title = new TextView(ctx);
        title.setText(label);
        title.setTextSize(21);
        title.setTextColor(0xFF1F2937);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(ctx, 10);
        root.addView(title, tlp);

        TextView subtitle = new TextView(ctx);
        subtitle.setText(ur ? "کھولنے کے لیے اپنا PIN ڈالیں" : "Enter your PIN to open");
        subtitle.setTextSize(14.5f);
        subtitle.setTextColor(0xFF6b7280);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(ctx, 4);
        root.addView(subtitle, slp);

        dots = new TextView(ctx);
        dots.setTextSize(30);
        dots.setTextColor(0xFF0B5563);
        dots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(ctx, 22); dlp.bottomMargin = dp(ctx, 6);
        root.addView(dots, dlp);
        // Runs after dots is assigned; renderDots does nothing while dots is null.
        renderDots();

        error = new TextView(ctx);
        error.setTextSize(14);
        error.setTextColor(0xFFB91C1C);
        error.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 24));
        root.addView(error, elp);

        // — numeric keypad —
        String[][] rows = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"","0","⌫"}};
        for (String[] row : rows) {
            LinearLayout rl = new LinearLayout(ctx);
            rl.setOrientation(LinearLayout.HORIZONTAL);
            rl.setGravity(Gravity.CENTER);
            for (final String k : row) {
                Button b = new Button(ctx);
                b.setText(k);
                b.setTextSize(22);
                b.setTextColor(0xFF1F2937);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFFFFFFFF);
                bg.setCornerRadius(dp(ctx, 14));
                bg.setStroke(dp(ctx, 1), 0xFFE5E0D2);
                b.setBackground(bg);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(ctx, 72), dp(ctx, 56));
                blp.setMargins(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 6));
                b.setLayoutParams(blp);
                if (!k.isEmpty()) {
                    b.setOnClickListener(new View.OnClickListener() {
                        // pkg is captured per window, so each digit is checked and unlocked
                        // against the package this window was shown for.
                        public void onClick(View v) { onKey(v.getContext(), pkg, k); }
                    });
                } else {
                    // INVISIBLE keeps the spacer's slot in the row, and it has no listener.
                    b.setVisibility(View.INVISIBLE);
                }
                rl.addView(b);
            }
            root.addView(rl);
        }

        // From API 26 overlays use TYPE_APPLICATION_OVERLAY; older releases use the deprecated
        // TYPE_SYSTEM_ALERT, which is why deprecation warnings are suppressed.
        final int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Full screen and OPAQUE so nothing of the app beneath shows through; because
        // FLAG_NOT_FOCUSABLE is absent, the window can take focus and key events.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            overlayType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE);
        lp.gravity = Gravity.TOP | Gravity.START;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // Without a WindowManager this returns with shownPkg still null, so isShowing stays
            // false.
            if (wm == null) return;
            wm.addView(root, lp);
            // The static fields are set only after addView succeeds, so a failed add never leaves
            // a window recorded.
            LockOverlay.root = root;
            shownPkg = pkg;
            // Claims the slot LockActivity also uses; hideNow releases it only while it still
            // names this package.
            AlStore.lockScreenFor = pkg;
            root.requestFocus();
        } catch (Exception ignored) {
            // A failed addView, for example when overlay permission is missing, resets the fields
            // so the next show starts fresh.
            LockOverlay.root = null;
            shownPkg = null;
            dots = null; error = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static void hideNow(Context ctx) {
        // When no window is up, removal is skipped and only the fields are reset.
        if (root != null) {
            try {
                // Falls back to the stored application context when called with null.
                Context c = ctx != null ? ctx : appCtx;
                if (c != null) {
                    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) wm.removeView(root);
                }
            } catch (Exception ignored) {
            }
            // Cleared even if removeView threw, so no later call tries to remove the same view
            // again.
            root = null;
        }
        // Released only when it names this overlay's package, so a slot LockActivity claimed for
        // another package is left alone.
        if (shownPkg != null && shownPkg.equals(AlStore.lockScreenFor)) AlStore.lockScreenFor = null;
        shownPkg = null;
        entered = "";
        // Nulling the view fields makes a late key event skip its view updates, since onKey and
        // renderDots check for null.
        dots = null; error = null;
    }

    /**
     * Same four-digit flow as LockActivity.onKey: backspace removes one digit, a fifth digit is
     * ignored, and the fourth digit checks the PIN against AlStore.
     */
    private static void onKey(Context ctx, String pkg, String k) {
        if (error != null) error.setText("");
        if ("⌫".equals(k)) {
            if (!entered.isEmpty()) entered = entered.substring(0, entered.length() - 1);
            renderDots();
            return;
        }
        if (entered.length() >= 4) return;
        entered += k;
        renderDots();
        if (entered.length() == 4) {
            if (AlStore.checkPin(ctx, entered)) {
                // The session opens before the window goes; hideNow then clears entered and the
                // view fields.
                AlStore.markSessionUnlocked(pkg);
                hideNow(ctx);
            } else {
                // A miss clears all four digits and shows the message in the current language.
                entered = "";
                renderDots();
                if (error != null) error.setText("ur".equals(AlStore.lang(ctx))
                    ? "غلط PIN ہے۔ دوبارہ کوشش کریں۔" : "Wrong PIN. Try again.");
            }
        }
    }

    /**
     * Draws a filled dot for each typed digit and hollow dots for the rest; three typed digits
     * give "●  ●  ●  ○".
     */
    private static void renderDots() {
        if (dots == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(i < entered.length() ? "●" : "○");
            if (i < 3) sb.append("  ");
        }
        dots.setText(sb.toString());
    }

    /**
     * Starts the launcher in a new task for the back key; any failure to start it is ignored.
     */
    private static void goHome(Context ctx) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(home);
        } catch (Exception ignored) {}
    }

    /**
     * Rounds dp times density to whole pixels; at density 3.0, dp(ctx, 64) gives 192.
     */
    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
