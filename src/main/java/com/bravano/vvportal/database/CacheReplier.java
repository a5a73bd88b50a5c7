/*
 * Serves cached data over local broadcasts: a screen sends a request action, onReceive moves the
 * work to the application's single-thread executor, and reply reads the database and broadcasts
 * the answer action with the data and the echoed scroll flag. Messages and purchases depend on the
 * session user and come back empty without one; services do not. Purchases are regrouped with
 * title rows before they are sent.
 */
package com.bravano.vvportal.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.database.dao.MessageDao;
import com.bravano.vvportal.model.UserData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the screens' local requests for cached messages, purchases and services from the database.
 */
public class CacheReplier extends BroadcastReceiver {
    private static CacheReplier registered;

    public static synchronized void register(Context context) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // A second register call drops the earlier receiver first, so each request gets only one
        // reply.
        if (registered != null) lbm.unregisterReceiver(registered);
        registered = new CacheReplier();
        IntentFilter filter = new IntentFilter();
        filter.addAction("per_get_msg");
        filter.addAction("per_get_purchase");
        filter.addAction("get_service_data");
        lbm.registerReceiver(registered, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        boolean scroll = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        // The read runs off the main thread, one at a time with any other executor tasks.
        BaseApplication.instance.executor.execute(() -> reply(action, scroll));
    }

    private static void reply(String action, boolean scroll) {
        UserData user = BaseApplication.instance.getUserInfo();
        String answer;
        Serializable data;
        DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
        try {
            switch (action) {
                case "per_get_msg":
                    answer = "per_return_msg";
                    // Messages are keyed by the user's study group, purchases below by the user's
                    // id.
                    data = user == null ? new ArrayList<>() : MessageDao.loadMessages(conn, user.studyGroupId);
                    break;
                case "per_get_purchase":
                    answer = "per_return_purchase";
                    data = user == null ? new ArrayList<>() : withTitles(MessageDao.loadPurchases(conn, user.id));
                    break;
                case "get_service_data":
                    answer = "return_service_data";
                    data = MessageDao.loadServices(conn);
                    break;
                default:
                    // An unknown action sends nothing; the finally block still closes the
                    // database.
                    return;
            }
        } finally {
            // Each open is matched by a close, so the manager's count returns to where it was; the
            // lists are already filled, so the broadcast can follow the close.
            DatabaseManager.getInstance().closeDatabase();
        }
        Intent reply = new Intent(answer).putExtra("KEY_DATA_FRAG_DATA", data).putExtra("WHETHER_SCROLL_RV", scroll);
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(reply);
    }

    /**
     * Groups purchases by category in first-seen order, each group after a title row (type 0).
     */
    private static ArrayList<PurchaseItem> withTitles(List<PurchaseItem> items) {
        Map<String, List<PurchaseItem>> groups = new LinkedHashMap<>();
        for (PurchaseItem p : items) {
            // A null category joins the group of the empty string, and its title row gets the
            // empty name.
            String key = p.category == null ? "" : p.category;
            List<PurchaseItem> g = groups.get(key);
            if (g == null) groups.put(key, g = new ArrayList<>());
            g.add(p);
        }
        ArrayList<PurchaseItem> out = new ArrayList<>();
        // Example: categories A, B, A in that order give title A, first A item, second A item,
        // title B, the B item.
        for (Map.Entry<String, List<PurchaseItem>> e : groups.entrySet()) {
            PurchaseItem title = new PurchaseItem();
            title.type = 0;
            title.name = e.getKey();
            title.category = e.getKey();
            out.add(title);
            out.addAll(e.getValue());
        }
        return out;
    }
}
