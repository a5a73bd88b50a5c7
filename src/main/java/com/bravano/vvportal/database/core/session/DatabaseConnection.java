package com.bravano.vvportal.database.core.session;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open database handed out by DatabaseManager.
 */
public class DatabaseConnection {
    public final SQLiteDatabase db;

    DatabaseConnection(SQLiteDatabase db) {
        this.db = db;
    }
}
