/*
 * Session and build checks read from the application singleton.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.BaseApplication;

/**
 * What the session and the build allow.
 */
public class NetworkUtil {

    public static boolean isGuest() {
        // A guest is a logged-in user with loginType 2; with no user this is false.
        return BaseApplication.instance.getUserInfo() != null && BaseApplication.instance.getUserInfo().loginType == 2;
    }

    public static boolean isDictSlideEnabled() {
        return BaseApplication.instance.config.isDictSlideEnabled();
    }
}
