/*
 * Wraps LocalBroadcastManager on the application context, so every send and registration stays
 * inside the app process and works for callers that hold no context of their own. The two notify
 * methods send fixed actions with a boolean KEY_RESULT extra.
 */
package com.bravano.vvportal.util;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravano.vvportal.BaseApplication;

/**
 * Sends and (un)registers the app's local broadcasts.
 */
public class BroadcastHelper {

    private static LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(BaseApplication.instance);
    }

    public static void sendLocalBroadcast(Intent intent) {
        manager().sendBroadcast(intent);
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        // A null receiver is ignored, so callers can unregister one they never created.
        if (receiver != null) manager().unregisterReceiver(receiver);
    }

    public static void notifyActivateFinish(boolean b) {
        sendLocalBroadcast(new Intent("activate_finish").putExtra("KEY_RESULT", b));
    }

    public static void notifyPaySuccess(boolean b) {
        sendLocalBroadcast(new Intent("pay_success_finish").putExtra("KEY_RESULT", b));
    }
}
