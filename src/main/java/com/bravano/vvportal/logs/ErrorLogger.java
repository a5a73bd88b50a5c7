/*
 * Writes errors to the Android error log under one tag.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public class ErrorLogger {

    public static void log(Throwable e) {
        // String.valueOf keeps a null message from failing the call.
        Log.e("VVPortal", String.valueOf(e.getMessage()), e);
    }
}
