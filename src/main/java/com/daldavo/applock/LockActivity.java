/*
 * Shows the PIN keypad as a full activity for the package named by the EXTRA_PKG extra, titled
 * with EXTRA_LABEL. It claims AlStore.lockScreenFor first, then finishes at once if
 * coverNoLongerNeeded says the lock is off, the package is unlocked or a session is open; onResume
 * repeats that check. If no PIN exists it opens a session and closes. Four digits collect in
 * entered and go to AlStore.checkPin: a match opens a session and finishes, and a miss clears the
 * entry. If LockOverlay covers the same package it is hidden so only this keypad takes input.
 */
package com.daldavo.applock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen PIN gate shown as an Activity for a locked package.
 * On close it clears lockScreenFor if it still points at this package.
 */
public class LockActivity extends Activity {
    public static final String EXTRA_PKG = "pkg";
    public static final String EXTRA_LABEL = "label";

    /**
     * Package this screen guards; never null after onCreate.
     */
    private String pkg = "";
    /**
     * Digits typed so far, zero to four characters, cleared after a wrong PIN.
     */
    private String entered = "";
    private TextView dots;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into the text "null" rather than null, which is why
        // the label is tested against "null" below.
        pkg = getIntent() == null ? "" : String.valueOf(getIntent().getStringExtra(EXTRA_PKG));
        String label = getIntent() == null ? "" : String.valueOf(getIntent().getStringExtra(EXTRA_LABEL));
        if (label == null || label.equals("null") || label.isEmpty()) label = pkg;
        // Claimed before the early check; if that check finishes the activity, onDestroy finds its
        // own package here and releases the slot.
        AlStore.lockScreenFor = pkg;  // this screen now covers pkg
        // Returning here skips building any views; lockScreenFor is the only state touched so far.
        if (coverNoLongerNeeded()) { finish(); return; }
        // If the overlay is already covering this package, take it down so the
        // keypad shown is this one.
        if (pkg.equals(LockOverlay.shownFor())) LockOverlay.hide(this);

        Window w = getWindow();
        w.setStatusBarColor(0xFF0B5563);
        w.setNavigationBarColor(0xFF0B5563);

        // Any language code other than "ur" gets the English strings.
        boolean ur = "ur".equals(AlStore.lang(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFFF7F4EC);
        root.setPadding(dp(24), dp(40), dp(24), dp(24));

        // Draws a padlock scaled to the view's size: a half-circle shackle swept from 180 through
        // 360 degrees in the top half, a rounded body from 34 to 88 percent of the height, and a
        // filled keyhole dot with a bar below it.
        View padlock = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(3));
                p.setColor(0xFF0B5563);
                float w = getWidth(), h = getHeight();
                float cx = w / 2f;
                canvas.drawArc(cx - w * 0.20f, h * 0.06f, cx + w * 0.20f, h * 0.52f, 180f, 180f, false, p);
                RectF r = new RectF(cx - w * 0.32f, h * 0.34f, cx + w * 0.32f, h * 0.88f);
                canvas.drawRoundRect(r, dp(6), dp(6), p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, h * 0.58f, dp(4), p);
                canvas.drawRect(cx - dp(2), h * 0.58f, cx + dp(2), h * 0.74f, p);
            }
        };
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(64), dp(64));
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(padlock, plp);

        TextView title = new TextView(this);
        title.setText(label);
        title.setTextSize(21);
        title.setTextColor(0xFF1F2937);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(10);
        root.addView(title, tlp);

        TextView subtitle = new TextView(this);
        subtitle.setText(ur ? "کھولنے کے لیے اپنا PIN ڈالیں" : "Enter your PIN to open");
        subtitle.setTextSize(14.5f);
        subtitle.setTextColor(0xFF6b7280);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(4);
        root.addView(subtitle, slp);

        dots = new TextView(this);
        dots.setTextSize(30);
        dots.setTextColor(0xFF0B5563);
        dots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(22); dlp.bottomMargin = dp(6);
        root.addView(dots, dlp);
        renderDots();

        error = new TextView(this);
        error.setTextSize(14);
        error.setTextColor(0xFFB91C1C);
        error.setGravity(Gravity.CENTER);
        // A fixed 24dp height keeps the keypad from shifting when an error message appears or
        // clears.
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(24));
        root.addView(error, elp);

        // The blank key in the last row is a spacer, so 0 sits under 8 and backspace under 9.
        String[][] rows = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"","0","⌫"}};
        for (String[] row : rows) {
            LinearLayout rl = new LinearLayout(this);
            rl.setOrientation(LinearLayout.HORIZONTAL);
            rl.setGravity(Gravity.CENTER);
            for (final String k : row) {
                Button b = new Button(this);
                b.setText(k);
                b.setTextSize(22);
                b.setTextColor(0xFF1F2937);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFFFFFFFF);
                bg.setCornerRadius(dp(14));
                bg.setStroke(dp(1), 0xFFE5E0D2);
                b.setBackground(bg);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(72), dp(56));
                blp.setMargins(dp(6), dp(6), dp(6), dp(6));
                b.setLayoutParams(blp);
                if (!k.isEmpty()) {
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { onKey(k); }
                    });
                } else {
                    // INVISIBLE keeps the button's space in the row, and no click listener is
                    // attached to it.
                    b.setVisibility(View.INVISIBLE);
                }
                rl.addView(b);
            }
            root.addView(rl);
        }

        setContentView(root);

        // No PIN set: there's nothing to gate, so let the app through.
        if (!AlStore.hasPin(this)) {
            // The open session makes coverNoLongerNeeded true for this package until pruneSessions
            // or clearSessions drops it.
            AlStore.markSessionUnlocked(pkg);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every return to the front, since the lock may have been turned off, the
        // package unlocked or a session opened while this screen was hidden.
        if (coverNoLongerNeeded()) { finish(); return; }
        // Take down the overlay if it is covering this same package.
        if (pkg.equals(LockOverlay.shownFor())) LockOverlay.hide(this);
    }

    /** True when reopening this keypad no longer matches current app state. */
    private boolean coverNoLongerNeeded() {
        // Any one condition closes the screen: no package, lock turned off, package no longer in
        // the locked set, or an open session.
        return pkg == null || pkg.isEmpty()
            || !AlStore.lockEnabled(this)
            || !AlStore.isLocked(this, pkg)
            || AlStore.isSessionUnlocked(pkg);
    }

    /**
     * Builds the four-digit entry: backspace drops the last digit, extra digits are ignored, and
     * the fourth digit triggers the check; for example, typing 1, 2, 3, 4 checks "1234".
     */
    private void onKey(String k) {
        // Any key press clears an earlier wrong-PIN message.
        error.setText("");
        if ("⌫".equals(k)) {
            if (!entered.isEmpty()) entered = entered.substring(0, entered.length() - 1);
            renderDots();
            return;
        }
        // Keeps entered at four characters at most, for example for taps that arrive after a
        // correct PIN but before the activity is gone.
        if (entered.length() >= 4) return;
        entered += k;
        renderDots();
        if (entered.length() == 4) {
            if (AlStore.checkPin(this, entered)) {
                // The session opens before finish, so coverNoLongerNeeded treats this package as
                // unlocked from now on.
                AlStore.markSessionUnlocked(pkg);
                finish();
            } else {
                // A wrong PIN clears the whole entry, not just the last digit.
                entered = "";
                renderDots();
                boolean ur = "ur".equals(AlStore.lang(this));
                error.setText(ur ? "غلط PIN ہے۔ دوبارہ کوشش کریں۔" : "Wrong PIN. Try again.");
            }
        }
    }

    /**
     * Shows one filled dot per typed digit and hollow dots for the rest, two spaces apart; an
     * entry of "12" gives "●  ●  ○  ○".
     */
    private void renderDots() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(i < entered.length() ? "●" : "○");
            if (i < 3) sb.append("  ");
        }
        dots.setText(sb.toString());
    }

    @Override
    public void onBackPressed() {
        // Go to the home screen rather than back into the locked app.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK is needed to start the launcher in its own task; if it fails
            // to start, the activity still finishes.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } catch (Exception ignored) {}
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still names this package, because LockOverlay may have claimed the
        // slot for another package since onCreate.
        if (pkg != null && pkg.equals(AlStore.lockScreenFor)) AlStore.lockScreenFor = null;
        super.onDestroy();
    }

    /**
     * Converts dp to pixels using the display density, rounded; at density 2.75, dp(24) gives 66.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
