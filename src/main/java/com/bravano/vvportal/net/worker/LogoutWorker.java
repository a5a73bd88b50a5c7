/*
 * Turns the logout answer's code into local broadcasts, clearing the session user first when the
 * logout succeeded.
 */
package com.bravano.vvportal.net.worker;

import android.content.Intent;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.util.BroadcastHelper;

import java.util.Map;

/**
 * Handles the logout answer: ends the session on success and reports the result by broadcast.
 */
public class LogoutWorker {

    public static void parseLogout(String body, Map<String, String> params) {
        ApiResponse r = ApiResponse.parse(body);
        // Code -1 sends only the failure broadcast.
        if (r.code == -1) {
            BroadcastHelper.sendLocalBroadcast(new Intent("setting_logout_fail"));
            return;
        }
        // Code 1 clears the user and sends logout_success; every code other than -1, 1 included,
        // then gets setting_logout_success with the parsed response attached.
        if (r.code == 1) {
            BaseApplication.instance.setUserInfo(null);
            BroadcastHelper.sendLocalBroadcast(new Intent("logout_success"));
        }
        BroadcastHelper.sendLocalBroadcast(new Intent("setting_logout_success").putExtra("KEY_WORKER_DATA", r));
    }
}
