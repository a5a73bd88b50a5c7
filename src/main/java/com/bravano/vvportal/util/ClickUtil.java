/*
 * Keeps one tap time for the whole process and rejects taps within 500 ms of the last accepted
 * one. It also hides the soft keyboard for whichever view has focus in an activity or dialog.
 */
package com.bravano.vvportal.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Drops taps that follow the previous one too closely, and hides the soft keyboard.
 */
public class ClickUtil {
    private static final long FAST_CLICK_INTERVAL = 500L;
    /**
     * Starting at -500 lets the first tap through even while elapsedRealtime is still below 500.
     */
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Rejected taps leave lastClickTime unchanged: taps at 1000, 1300 and 1600 ms are
        // accepted, rejected and accepted, because 1600 is 600 after the last accepted tap.
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void hideSoftInput(Activity activity) {
        if (activity != null) hideSoftInput(activity.getCurrentFocus());
    }

    public static void hideSoftInput(Dialog dialog) {
        if (dialog != null) hideSoftInput(dialog.getCurrentFocus());
    }

    private static void hideSoftInput(View focus) {
        // With nothing focused there is no window token to hide the keyboard from.
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) focus.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
