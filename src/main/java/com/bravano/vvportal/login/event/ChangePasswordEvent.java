/*
 * Event object wrapping the server's answer to a password change.
 */
package com.bravano.vvportal.login.event;

import com.bravano.vvportal.network.ApiResponse;

public class ChangePasswordEvent {
    public final ApiResponse result;

    public ChangePasswordEvent(ApiResponse result) {
        this.result = result;
    }
}
