/*
 * Sends one profile change to the server and reports the result as a local broadcast. submit
 * chooses between a form post of the edit type and value and, for type 4, an upload of the saved
 * head image, read on the app executor; both paths share one callback. A parsed answer goes to
 * handleAnswer, which may replace the session user and then sends edit_info_success. A missing
 * user, an unreadable image, a request error or an unparseable answer sends edit_info_fail
 * instead. Both broadcasts carry KEY_WORKER_FLAG 50.
 */
package com.bravano.vvportal.task.user;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.network.JsonParser;
import com.bravano.vvportal.util.BroadcastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Sends one profile edit (or the head image) to the server and updates the session user with the answer.
 */
public class UserEditTask {
    private static final int FLAG = 50;

    /**
     * editType 0 birthday (Long), 1 province, 2 gender (Integer), 3 nick name, 5 student number, 6 student name
     * (String), 4 the saved head image (value unused).
     */
    public static void submit(int editType, Object value) {
        // With no logged-in user nothing is sent, and the failure broadcast goes out at once.
        UserData user = BaseApplication.instance.getUserInfo();
        if (user == null) {
            fail();
            return;
        }
        // A missing token is sent as empty instead of stopping the request.
        String token = user.token == null ? "" : user.token;
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(String body, Map<String, String> params) {
                handleAnswer(editType, body);
            }

            @Override
            public void onError(Throwable e) {
                Log.w("UserEditTask", "edit " + editType + " failed", e);
                fail();
            }
        };
        if (editType == 4) {
            // The file read runs on the executor, not on the calling thread.
            BaseApplication.instance.executor.execute(() -> {
                File head = new File(ImageLoader.getHeadPath());
                // The array is sized from the file length, and readFully either fills it
                // completely or throws. A missing file makes the FileInputStream constructor
                // throw, which also lands in the catch and ends in fail.
                byte[] bytes = new byte[(int) head.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(head))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    Log.w("UserEditTask", "no head image", e);
                    fail();
                    return;
                }
                // The token travels in the query string, encoded by Uri.encode, because the body
                // holds only the PNG bytes.
                ApiClient.postBytes("api/user/head?token=" + Uri.encode(token), bytes, "image/png", null, callback);
            });
        } else {
            // The edit type is sent as the field number and the value through String.valueOf, so a
            // Long birthday goes as its decimal digits.
            ApiClient.post("api/user/edit", ApiClient.params("token", token, "field", String.valueOf(editType),
                    "value", String.valueOf(value)), null, callback);
        }
    }

    private static void handleAnswer(int editType, String body) {
        ApiResponse r;
        try {
            // A null body is turned into a JSONException so it takes the same failure path as
            // malformed JSON.
            if (body == null) throw new JSONException("no answer");
            JSONObject o = new JSONObject(body);
            r = ApiResponse.parse(body);
            JSONObject data = o.optJSONObject("data");
            UserData current = BaseApplication.instance.getUserInfo();
            // The session user is replaced only on code 1, with a data object present and a user
            // still logged in; the stored token is copied onto the parsed user so later requests
            // keep it.
            if (r.code == 1 && data != null && current != null) {
                UserData updated = JsonParser.parseUser(data);
                updated.token = current.token;
                BaseApplication.instance.setUserInfo(updated);
            }
        } catch (JSONException e) {
            fail();
            return;
        }
        // Sent whenever the answer parses, even for codes other than 1; receivers read the parsed
        // response and the edit type from the extras.
        BroadcastHelper.sendLocalBroadcast(new Intent("edit_info_success").putExtra("KEY_WORKER_FLAG", FLAG)
                .putExtra("KEY_WORKER_DATA", r).putExtra("KEY_WORKER_DATA_2", editType));
    }

    private static void fail() {
        BroadcastHelper.sendLocalBroadcast(new Intent("edit_info_fail").putExtra("KEY_WORKER_FLAG", FLAG));
    }
}
