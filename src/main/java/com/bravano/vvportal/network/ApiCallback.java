package com.bravano.vvportal.network;

import java.util.Map;

/**
 * Result of a server request, delivered on the main thread.
 */
public interface ApiCallback {
    /**
     * The response body and the parameters the request was sent with.
     */
    void onSuccess(String body, Map<String, String> params);

    void onError(Throwable e);
}
