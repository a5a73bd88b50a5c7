/*
 * Shares one open database among callers through a synchronized reference count; each openDatabase
 * must be paired with a closeDatabase.
 */
package com.bravano.vvportal.database.core.session;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.database.core.PortalDbHelper;

/**
 * Counts the users of the database: opens it on the first open, closes it when the last user closes it.
 */
public class DatabaseManager {
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private PortalDbHelper helper;
    private Object helperContext;
    private DatabaseConnection connection;
    private int count;

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized DatabaseConnection openDatabase() {
        if (count == 0) {
            // A new helper is made when none exists or the application instance differs from the
            // one it was built with.
            if (helper == null || helperContext != BaseApplication.instance) {
                helper = new PortalDbHelper(BaseApplication.instance);
                helperContext = BaseApplication.instance;
            }
            connection = new DatabaseConnection(helper.getWritableDatabase());
        }
        count++;
        return connection;
    }

    public synchronized void closeDatabase() {
        if (count == 0) return;
        // Example: two opens then one close leave the database open with count 1; the second close
        // shuts it, and a close at count 0 is ignored.
        if (--count == 0) {
            helper.close();
            connection = null;
        }
    }
}
