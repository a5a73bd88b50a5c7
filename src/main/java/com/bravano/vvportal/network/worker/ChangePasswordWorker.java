/*
 * Wraps the password-change answer in a ChangePasswordEvent on the EventBus; a null or malformed
 * body arrives as code -1 with an empty message.
 */
package com.bravano.vvportal.network.worker;

import com.bravano.vvportal.login.event.ChangePasswordEvent;
import com.bravano.vvportal.network.ApiResponse;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Turns the password change answer into a ChangePasswordEvent.
 */
public class ChangePasswordWorker {

    public static void parse(String body, Map<String, String> params) {
        EventBus.getDefault().post(new ChangePasswordEvent(ApiResponse.parse(body)));
    }
}
