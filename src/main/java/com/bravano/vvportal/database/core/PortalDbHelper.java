/*
 * Defines the schema of the local cache database and, on a version change, rebuilds it from
 * scratch.
 */
package com.bravano.vvportal.database.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's SQLite database "portal.db" and its tables.
 */
public class PortalDbHelper extends SQLiteOpenHelper {
    /**
     * Raising it runs onUpgrade, which drops and recreates every table, so all cached rows are
     * lost.
     */
    private static final int VERSION = 1;
    /**
     * Must name each table onCreate makes, or onUpgrade would leave that table in place and the
     * next CREATE TABLE would fail.
     */
    private static final String[] TABLES = {"message", "click_record", "purchase", "service", "company", "refresh_time"};

    public PortalDbHelper(Context context) {
        super(context, "portal.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keyed by id and group together, so one message id can be stored once for each study
        // group.
        db.execSQL("CREATE TABLE message (id INTEGER, group_id INTEGER, type INTEGER, status INTEGER, title TEXT,"
                + " value TEXT, params TEXT, time INTEGER, book TEXT, PRIMARY KEY (id, group_id))");
        db.execSQL("CREATE TABLE click_record (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, book_id INTEGER,"
                + " kind INTEGER, company_id INTEGER, company_identifier TEXT, item_identifier TEXT, extra TEXT, time INTEGER)");
        // The key pairs user and id, keeping each user's purchases apart.
        db.execSQL("CREATE TABLE purchase (id INTEGER, user_id INTEGER, type INTEGER, category TEXT, name TEXT,"
                + " identifier TEXT, company_id INTEGER, company_identifier TEXT, library_id INTEGER, detail_type INTEGER,"
                + " detail_company_id INTEGER, detail_identifier TEXT, time INTEGER, book TEXT, PRIMARY KEY (user_id, id))");
        // Service rows are placed by group and position, which loadServices reads back as nested
        // lists.
        db.execSQL("CREATE TABLE service (group_index INTEGER, item_index INTEGER, id INTEGER, name TEXT, type INTEGER,"
                + " PRIMARY KEY (group_index, item_index))");
        db.execSQL("CREATE TABLE company (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, tel TEXT, mail TEXT)");
        db.execSQL("CREATE TABLE refresh_time (type INTEGER PRIMARY KEY, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String t : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + t);
        }
        onCreate(db);
    }
}
