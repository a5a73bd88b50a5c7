/*
 * Immutable event posted by ActivateApi.getMessages. response holds the raw body or null when the
 * request failed, and success is true only for code 1. The other fields echo the request's
 * arguments.
 */
package com.bravano.vvportal.network.api;

/**
 * EventBus event carrying the server's answer to a message list request.
 */
public class MessageResultEvent {
    public final int flag;
    public final boolean success;
    public final String response;
    public final String requestTag;
    public final int groupId;
    public final int userId;
    public final boolean scrollRv;

    public MessageResultEvent(int flag, boolean success, String response, String requestTag, int groupId, int userId,
                              boolean scrollRv) {
        this.flag = flag;
        this.success = success;
        this.response = response;
        this.requestTag = requestTag;
        this.groupId = groupId;
        this.userId = userId;
        this.scrollRv = scrollRv;
    }
}
