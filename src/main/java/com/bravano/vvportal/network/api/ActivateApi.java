/*
 * Sends activation, message-list and service-list requests through ApiClient and turns the answers
 * into local broadcasts, EventBus events and database rows. Activation is settled inside its
 * callback. The message and service fetches post the raw body in a MessageResultEvent or
 * ServiceDataEvent. parseMessages and parseServiceData take such a body, parse it on the app
 * executor, write it to the database and mark refresh slots 6 and 7. getMessages checks slot 6
 * before it fetches.
 */
package com.bravano.vvportal.network.api;

import android.content.Intent;
import android.util.Log;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.database.dao.MessageDao;
import com.bravano.vvportal.model.ServiceItem;
import com.bravano.vvportal.net.worker.ServiceDataEvent;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.network.JsonParser;
import com.bravano.vvportal.util.BroadcastHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Requests for activation codes, the message list and the service list, and storing their answers.
 */
public class ActivateApi {
    private static final String TAG = "ActivateApi";

    /**
     * Sends an activation code; the result comes as "activate_success" or "activate_fail" (extra API_RESULT).
     */
    public static void activate(String code, int itemId, int itemType, int companyId, int libraryId, String identifier,
                                String companyIdentifier, String tag) {
        // Only the token and the code are sent. Only code 1 counts as success; any other code,
        // including -1 for an unparsable body, becomes activate_fail with that code.
        ApiClient.post("api/activate", ApiClient.params("token", ApiClient.token(), "code", code), tag, new ApiCallback() {
            @Override
            public void onSuccess(String body, Map<String, String> params) {
                int result = ApiResponse.parse(body).code;
                if (result == 1) BroadcastHelper.sendLocalBroadcast(new Intent("activate_success"));
                else activateFail(result);
            }

            @Override
            public void onError(Throwable e) {
                // A failed request reports -1, the same value as an unparsable answer.
                activateFail(-1);
            }
        });
    }

    private static void activateFail(int result) {
        // Receivers tell the cause apart only by the API_RESULT extra.
        BroadcastHelper.sendLocalBroadcast(new Intent("activate_fail").putExtra("API_RESULT", result));
    }

    /**
     * Fetches the group's messages unless fromCache and the stored ones are recent; answers with a MessageResultEvent.
     */
    public static void getMessages(boolean fromCache, int groupId, String tag, boolean scrollRv, int flag,
                                   boolean needLoading, int userId) {
        // The work runs on the executor because the cache check opens the database.
        BaseApplication.instance.executor.execute(() -> {
            if (fromCache) {
                DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
                try {
                    // Slot 6 is the one parseMessages marks. When no refresh is needed the lambda
                    // returns with no request and no event, while finally still closes the
                    // database.
                    if (!ApiClient.needRefresh(conn, 6)) return;
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
            ApiClient.get("api/messages", ApiClient.params("token", ApiClient.token(), "groupId", String.valueOf(groupId)),
                    tag, new ApiCallback() {
                        @Override
                        public void onSuccess(String body, Map<String, String> params) {
                            // ok is true only for code 1, but the body is posted either way.
                            boolean ok = ApiResponse.parse(body).code == 1;
                            EventBus.getDefault().post(new MessageResultEvent(flag, ok, body, tag, groupId, userId, scrollRv));
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request posts a null response.
                            EventBus.getDefault().post(new MessageResultEvent(flag, false, null, tag, groupId, userId, scrollRv));
                        }
                    });
        });
    }

    /**
     * Stores the answer of getMessages, then broadcasts the messages that are new to the database.
     */
    public static void parseMessages(String response, int flag, String tag, int groupId, int userId) {
        BaseApplication.instance.executor.execute(() -> {
            List<ItemWrapper> list = new ArrayList<>();
            try {
                // A null answer, bad JSON, a code other than 1 or an entry that is not an object
                // all land in the catch, and nothing is stored.
                JSONArray a = JsonParser.successData(response);
                for (int i = 0; i < a.length(); i++) {
                    list.add(JsonParser.parseMessage(a.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.w(TAG, "bad message answer", e);
                BroadcastHelper.sendLocalBroadcast(new Intent("personal_message_message_fail"));
                return;
            }
            ArrayList<ItemWrapper> fresh;
            DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
            try {
                // storeMessages returns the messages new to the database. Slot 6 is marked only
                // after storing, so a failed parse leaves the cache stale and the next fromCache
                // call fetches again.
                fresh = MessageDao.storeMessages(conn, groupId, list);
                ApiClient.markRefreshed(conn, 6);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            // The broadcast is sent after the database is closed and carries the new messages with
            // the caller's flag.
            BroadcastHelper.sendLocalBroadcast(new Intent("personal_message_message_success")
                    .putExtra("KEY_WORKER_DATA", fresh).putExtra("KEY_WORKER_FLAG", flag));
        });
    }

    /**
     * Fetches the service groups; answers with a ServiceDataEvent (success = an answer arrived).
     */
    public static void getServiceData(boolean fromRefresh, boolean needLoading, int userId, String tag) {
        // The success flag in the event only means an answer arrived; parseServiceData checks the
        // code later through successData.
        ApiClient.get("api/services", ApiClient.params("token", ApiClient.token()), tag, new ApiCallback() {
            @Override
            public void onSuccess(String body, Map<String, String> params) {
                EventBus.getDefault().post(new ServiceDataEvent(true, body, params, fromRefresh));
            }

            @Override
            public void onError(Throwable e) {
                EventBus.getDefault().post(new ServiceDataEvent(false, null, null, fromRefresh));
            }
        });
    }

    /**
     * Replaces the stored service groups with the answer, then broadcasts "get_service_success" or "get_service_fail".
     */
    public static void parseServiceData(String response, Map<String, String> params) {
        BaseApplication.instance.executor.execute(() -> {
            JSONArray groups;
            try {
                // data is an array of groups, and each group is an array of services.
                groups = JsonParser.successData(response);
                DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
                try {
                    // The delete and the inserts share one transaction. If an entry is not an
                    // array or object, the JSONException leaves endTransaction without success,
                    // which rolls back and keeps the old service rows.
                    conn.db.beginTransaction();
                    try {
                        // The whole table is cleared. group_index and item_index keep the server's
                        // order: the third item of the second group is stored as (1, 2).
                        conn.db.execSQL("DELETE FROM service");
                        for (int g = 0; g < groups.length(); g++) {
                            JSONArray items = groups.getJSONArray(g);
                            for (int i = 0; i < items.length(); i++) {
                                ServiceItem s = JsonParser.parseService(items.getJSONObject(i));
                                conn.db.execSQL("INSERT INTO service (group_index, item_index, id, name, type) VALUES (?, ?, ?, ?, ?)",
                                        new Object[]{g, i, s.id, s.name, s.type});
                            }
                        }
                        // The refresh mark is inside the transaction, so it commits only together
                        // with the rows.
                        ApiClient.markRefreshed(conn, 7);
                        conn.db.setTransactionSuccessful();
                    } finally {
                        conn.db.endTransaction();
                    }
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            } catch (JSONException e) {
                // The finally blocks have already ended the transaction and closed the database
                // when this runs.
                Log.w(TAG, "bad service answer", e);
                BroadcastHelper.sendLocalBroadcast(new Intent("get_service_fail"));
                return;
            }
            // Reached only after a commit.
            BroadcastHelper.sendLocalBroadcast(new Intent("get_service_success"));
        });
    }
}
