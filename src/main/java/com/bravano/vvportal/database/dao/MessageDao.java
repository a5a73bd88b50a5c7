/*
 * Static data access over the portal database. The single-row writes open and close the shared
 * connection themselves, while the list methods take a connection the caller already opened.
 * Messages are stored per study group and purchases per user, with any attached book kept as text
 * through JsonParser and turned back into an item on read; services are read back as groups of
 * items.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.bean.PurchaseItem;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.model.ServiceItem;
import com.bravano.vvportal.network.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the stored messages, click records, purchases and services.
 */
public class MessageDao {

    /**
     * Marks a message read (status 2) locally.
     */
    public static void markRead(int id, int groupId) {
        // Opened and closed in try/finally so the manager's count is restored even when the
        // statement throws.
        DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
        try {
            // Only the local row changes; if the message comes again, storeMessages keeps this
            // read mark.
            conn.db.execSQL("UPDATE message SET status = 2 WHERE id = ? AND group_id = ?", new Object[]{id, groupId});
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public static void insertClickRecord(int groupId, int bookId, int kind, int companyId, String companyIdentifier,
                                         String itemIdentifier, String extra) {
        DatabaseConnection conn = DatabaseManager.getInstance().openDatabase();
        try {
            conn.db.execSQL("INSERT INTO click_record (group_id, book_id, kind, company_id, company_identifier,"
                            + " item_identifier, extra, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{groupId, bookId, kind, companyId, companyIdentifier, itemIdentifier, extra,
                            System.currentTimeMillis()});
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces the group's messages with the given ones, keeping a local read mark; returns those not stored before.
     */
    public static ArrayList<ItemWrapper> storeMessages(DatabaseConnection conn, int groupId, List<ItemWrapper> list) {
        SQLiteDatabase db = conn.db;
        Map<Integer, Integer> old = new HashMap<>();
        // The stored ids and statuses are read before the delete, since the delete removes them.
        try (Cursor c = db.rawQuery("SELECT id, status FROM message WHERE group_id = ?", new String[]{String.valueOf(groupId)})) {
            while (c.moveToNext()) {
                old.put(c.getInt(0), c.getInt(1));
            }
        }
        ArrayList<ItemWrapper> fresh = new ArrayList<>();
        db.beginTransaction();
        try {
            // The delete and all inserts share one transaction, so a failure leaves the old rows;
            // messages missing from the new list are dropped.
            db.execSQL("DELETE FROM message WHERE group_id = ?", new Object[]{groupId});
            for (ItemWrapper m : list) {
                Integer local = old.get(m.id);
                if (local == null) fresh.add(m);
                else if (local == 2) m.status = 2;
                // INSERT OR REPLACE lets a repeated id in the list overwrite the earlier row; if
                // that id is new, each copy is still added to fresh.
                db.execSQL("INSERT OR REPLACE INTO message (id, group_id, type, status, title, value, params, time, book)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{m.id, groupId, m.type, m.status, m.title, m.value, m.params, m.time,
                                JsonParser.bookText(m.book)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return fresh;
    }

    /**
     * The group's messages, newest first.
     */
    public static ArrayList<ItemWrapper> loadMessages(DatabaseConnection conn, int groupId) {
        ArrayList<ItemWrapper> list = new ArrayList<>();
        try (Cursor c = conn.db.rawQuery("SELECT id, type, status, title, value, params, time, book FROM message"
                + " WHERE group_id = ? ORDER BY time DESC, id DESC", new String[]{String.valueOf(groupId)})) {
            while (c.moveToNext()) {
                ItemWrapper m = new ItemWrapper();
                // Column numbers follow the SELECT list above; changing one means changing both.
                m.id = c.getInt(0);
                m.type = c.getInt(1);
                m.status = c.getInt(2);
                m.title = c.getString(3);
                m.value = c.getString(4);
                m.params = c.getString(5);
                m.time = c.getLong(6);
                m.book = JsonParser.bookFromText(c.getString(7));
                list.add(m);
            }
        }
        return list;
    }

    /**
     * The user's purchases in the order they were stored.
     */
    public static ArrayList<PurchaseItem> loadPurchases(DatabaseConnection conn, int userId) {
        ArrayList<PurchaseItem> list = new ArrayList<>();
        try (Cursor c = conn.db.rawQuery("SELECT id, type, category, name, identifier, company_id, company_identifier,"
                + " library_id, detail_type, detail_company_id, detail_identifier, time, book FROM purchase"
                + " WHERE user_id = ? ORDER BY rowid", new String[]{String.valueOf(userId)})) {
            while (c.moveToNext()) {
                PurchaseItem p = new PurchaseItem();
                p.id = c.getInt(0);
                p.type = c.getInt(1);
                p.category = c.getString(2);
                p.name = c.getString(3);
                p.identifier = c.getString(4);
                p.companyId = c.getInt(5);
                p.companyIdentifier = c.getString(6);
                p.libraryId = c.getInt(7);
                p.detailType = c.getInt(8);
                p.detailCompanyId = c.getInt(9);
                p.detailIdentifier = c.getString(10);
                p.time = c.getLong(11);
                // The book text is parsed back into a BookItem by JsonParser.
                p.bookItem = JsonParser.bookFromText(c.getString(12));
                list.add(p);
            }
        }
        return list;
    }

    /**
     * The stored service groups in order.
     */
    public static ArrayList<ArrayList<ServiceItem>> loadServices(DatabaseConnection conn) {
        ArrayList<ArrayList<ServiceItem>> groups = new ArrayList<>();
        try (Cursor c = conn.db.rawQuery("SELECT group_index, id, name, type FROM service ORDER BY group_index, item_index", null)) {
            // Starts below any group index the table normally holds, so the first row opens a new
            // group.
            int lastGroup = Integer.MIN_VALUE;
            while (c.moveToNext()) {
                // A new inner list starts whenever group_index changes: indices 0, 0, 3 give [[a,
                // b], [c]], so gaps in the index leave no empty groups.
                if (c.getInt(0) != lastGroup) {
                    lastGroup = c.getInt(0);
                    groups.add(new ArrayList<>());
                }
                ServiceItem s = new ServiceItem();
                s.id = c.getInt(1);
                s.name = c.getString(2);
                s.type = c.getInt(3);
                groups.get(groups.size() - 1).add(s);
            }
        }
        return groups;
    }
}
