/*
 * Returns a new yyyy-MM-dd formatter on every call, so callers never share one; SimpleDateFormat
 * is not thread-safe.
 */
package com.bravano.vvportal.helper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }
}
