package com.bravano.vvportal.net.worker;

import java.util.Map;

/**
 * EventBus event carrying the server's answer to a service list request.
 */
public class ServiceDataEvent {
    public final boolean success;
    public final String response;
    public final Map<String, String> params;
    public final boolean fromRefresh;

    public ServiceDataEvent(boolean success, String response, Map<String, String> params, boolean fromRefresh) {
        this.success = success;
        this.response = response;
        this.params = params;
        this.fromRefresh = fromRefresh;
    }
}
