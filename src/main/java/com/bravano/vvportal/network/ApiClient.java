/*
 * Builds Volley string requests to the portal server. Paths are joined to the configured server
 * address; GET parameters go into the query string, and POST parameters go into the form body or
 * are replaced by a raw body. Every request passes through send, which turns caching and retries
 * off. Answers reach the ApiCallback together with the original parameter map. A refresh_time
 * table records when each kind of data was last stored, so callers can tell when it is more than a
 * day old.
 */
package com.bravano.vvportal.network;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.model.UserData;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests to the portal server through the Volley queue.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Plain concatenation: serverUrl needs a trailing slash and paths have no leading one.
     */
    public static String url(String path) {
        return BaseApplication.instance.appInfo.serverUrl + path;
    }

    /**
     * A parameter map from key, value pairs.
     */
    public static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        // The bound i + 1 < length drops a trailing key with no value, so params("a","1","b")
        // gives only a=1; a null value becomes "", and a repeated key keeps its last value.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    /**
     * The session user's token, "" without a user.
     */
    public static String token() {
        UserData u = BaseApplication.instance.getUserInfo();
        return u == null || u.token == null ? "" : u.token;
    }

    public static void get(String path, Map<String, String> params, String tag, ApiCallback callback) {
        Uri.Builder b = Uri.parse(url(path)).buildUpon();
        // The parameters are encoded into the query here and also handed to the request, which
        // passes them back to the callback.
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.appendQueryParameter(e.getKey(), e.getValue());
        }
        send(new PortalRequest(Request.Method.GET, b.build().toString(), params, null, null, callback), tag);
    }

    public static void post(String path, Map<String, String> params, String tag, ApiCallback callback) {
        send(new PortalRequest(Request.Method.POST, url(path), params, null, null, callback), tag);
    }

    /**
     * POSTs raw bytes (not form-encoded) as the request body.
     */
    public static void postBytes(String path, byte[] body, String contentType, String tag, ApiCallback callback) {
        // An empty map is passed so the callback still receives a map; the raw body and content
        // type take the place of form encoding.
        send(new PortalRequest(Request.Method.POST, url(path), new HashMap<>(), body, contentType, callback), tag);
    }

    private static void send(Request<String> request, String tag) {
        // A tag lets callers cancel requests through the queue by tag; a null tag leaves the
        // request untagged.
        if (tag != null) request.setTag(tag);
        // Keeps Volley's cache out of both lookup and storage for this request.
        request.setShouldCache(false);
        // no retries: activation and edits are not idempotent
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        // Only queues the request; the callbacks run later on the main thread.
        BaseApplication.instance.requestQueue.add(request);
    }

    public static void getCompanyInfo(ApiCallback callback) {
        get("api/company", params(), null, callback);
    }

    public static void changePassword(String tag, String token, String oldMd5, String newMd5, ApiCallback callback) {
        post("api/password", params("token", token, "oldPassword", oldMd5, "newPassword", newMd5), tag, callback);
    }

    public static void logout(String tag, ApiCallback callback) {
        // With no user logged in, token() sends an empty token.
        post("api/logout", params("token", token()), tag, callback);
    }

    /**
     * Reports a message as read; the answer is only logged.
     */
    public static void markMessageRead(int id) throws Exception {
        // Throws before anything is sent when no user is logged in.
        if (BaseApplication.instance.getUserInfo() == null) throw new IllegalStateException("no user");
        // A null tag means this request cannot be cancelled by tag.
        post("api/messages/read", params("token", token(), "id", String.valueOf(id)), null, new ApiCallback() {
            @Override
            public void onSuccess(String body, Map<String, String> params) {
                Log.d(TAG, "message " + id + " read: " + ApiResponse.parse(body).code);
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG, "message " + id + " read failed", e);
            }
        });
    }

    public static void getPurchaseList(String tag, ApiCallback callback) {
        get("api/purchases", params("token", token()), tag, callback);
    }

    /**
     * True when the data of this type was never stored or was stored more than 24 h ago.
     */
    public static boolean needRefresh(DatabaseConnection conn, int type) {
        // The cursor is closed by try-with-resources. No row means the data was never stored;
        // otherwise the times are compared in milliseconds, so a row stored 25 hours ago gives
        // 90,000,000 > 86,400,000 and a refresh.
        try (Cursor c = conn.db.rawQuery("SELECT time FROM refresh_time WHERE type = ?", new String[]{String.valueOf(type)})) {
            return !c.moveToFirst() || System.currentTimeMillis() - c.getLong(0) > DAY_MS;
        }
    }

    public static void markRefreshed(DatabaseConnection conn, int type) {
        // INSERT OR REPLACE overwrites the row for a type only when type is a unique or primary
        // key of refresh_time; the stored time is the current wall-clock time.
        conn.db.execSQL("INSERT OR REPLACE INTO refresh_time (type, time) VALUES (?, ?)",
                new Object[]{type, System.currentTimeMillis()});
    }

    /**
     * A string request with form parameters or a raw body, decoded as UTF-8 unless the answer says otherwise.
     */
    private static class PortalRequest extends StringRequest {
        /**
         * Used for the form body and echoed to the callback.
         */
        private final Map<String, String> params;
        private final byte[] body;
        private final String contentType;

        PortalRequest(int method, String url, Map<String, String> params, byte[] body, String contentType, ApiCallback cb) {
            // The callback may be null, in which case the answer or error is dropped.
            super(method, url, response -> {
                if (cb != null) cb.onSuccess(response, params);
            }, error -> {
                if (cb != null) cb.onError(error);
            });
            this.params = params;
            this.body = body;
            this.contentType = contentType;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley form-encodes these into the body when no raw body overrides getBody.
            return params;
        }

        @Override
        public byte[] getBody() throws com.android.volley.AuthFailureError {
            // A raw body replaces the form-encoded one.
            return body != null ? body : super.getBody();
        }

        @Override
        public String getBodyContentType() {
            return contentType != null ? contentType : super.getBodyContentType();
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Takes the charset from the Content-Type header, or UTF-8 when none is given.
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            String s;
            try {
                // An unknown or malformed charset name throws an IllegalArgumentException
                // subclass, and the body is then decoded as UTF-8 instead.
                s = new String(response.data, Charset.forName(charset));
            } catch (IllegalArgumentException e) {
                s = new String(response.data, StandardCharsets.UTF_8);
            }
            // A cache entry is built from the headers, but send has turned caching off, so it is
            // not stored.
            return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
