/*
 * Parses a purchase-list answer on the app executor and replaces one user's stored purchases with
 * it. Parsing finishes before the database is opened, so a bad answer leaves the stored rows
 * untouched and only broadcasts the fail action. Both broadcasts carry the caller's flag as
 * KEY_WORKER_FLAG.
 */
package com.bravano.vvportal.network.worker;

import android.content.Intent;
import android.util.Log;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.JsonParser;
import com.bravano.vvportal.util.BroadcastHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the purchase list answer for a user and reports it by broadcast.
 */
public class PurchaseWorker {

    /**
     * Stores on the executor, then broadcasts "has_got_purchase" or "personal_buy_list_fail".
     */
    public static void parse(int flag, int userId, String body) {
        BaseApplication.instance.executor.execute(() -> {
            List<PurchaseItem> list = new ArrayList<>();
            try {
                // Any failure in successData or getJSONObject ends in the catch, and nothing is
                // written.
                JSONArray a = JsonParser.successData(body);
                for (int i = 0; i < a.length(); i++) {
                    list.add(JsonParser.parsePurchase(a.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.w("PurchaseWorker", "bad purchase answer", e);
                BroadcastHelper.sendLocalBroadcast(new Intent("personal_buy_list_fail").putExtra("KEY_WORKER_FLAG", flag));
                return;
            }
            DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
            try {
                conn.db.beginTransaction();
                try {
                    // The user's rows are deleted first so purchases gone from the server
                    // disappear, while other users' rows stay. The delete and the inserts commit
                    // together.
                    conn.db.execSQL("DELETE FROM purchase WHERE user_id = ?", new Object[]{userId});
                    for (PurchaseItem p : list) {
                        // The book is stored as JSON text through bookText, or null when there is
                        // none, and is read back with JsonParser.bookFromText.
                        conn.db.execSQL("INSERT OR REPLACE INTO purchase (id, user_id, type, category, name, identifier,"
                                        + " company_id, company_identifier, library_id, detail_type, detail_company_id,"
                                        + " detail_identifier, time, book) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{p.id, userId, p.type, p.category, p.name, p.identifier, p.companyId,
                                        p.companyIdentifier, p.libraryId, p.detailType, p.detailCompanyId,
                                        p.detailIdentifier, p.time, JsonParser.bookText(p.bookItem)});
                    }
                    // Refresh slot 5 is marked in the same transaction, so it commits only with
                    // the rows.
                    ApiClient.markRefreshed(conn, 5);
                    conn.db.setTransactionSuccessful();
                } finally {
                    conn.db.endTransaction();
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            // Sent only after the commit and after the database is closed.
            BroadcastHelper.sendLocalBroadcast(new Intent("has_got_purchase").putExtra("KEY_WORKER_FLAG", flag));
        });
    }
}
