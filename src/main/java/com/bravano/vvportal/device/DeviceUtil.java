/*
 * Answers device-class questions by reading boolean resources through the application instance, so
 * the values can differ by configuration.
 */
package com.bravano.vvportal.device;

import com.bravano.vvportal.BaseApplication;

import cn.touchv.aLKlFr.R;

public class DeviceUtil {

    public static boolean isPad() {
        return BaseApplication.instance.getResources().getBoolean(R.bool.is_pad);
    }

    public static boolean isWideScreen() {
        return BaseApplication.instance.getResources().getBoolean(R.bool.is_wide_screen);
    }
}
