/*
 * Reads and writes settings in the private "app" SharedPreferences file. Company info is four
 * strings plus a store time in seconds, which lets getCompanyInfoTime tell its age. The user is
 * stored as one JSON string through JsonParser. Writes use apply, which returns at once and saves
 * in the background.
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.network.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's small persistent settings: company info, the animation flag and the saved user.
 */
public class AppPrefs {
    private static final String KEY_NAME = "company_name";
    private static final String KEY_LOGO = "company_logo";
    private static final String KEY_TEL = "company_tel";
    private static final String KEY_MAIL = "company_mail";
    private static final String KEY_TIME = "company_time";
    private static final String KEY_ANIM = "anim_flag";
    private static final String KEY_USER = "user";

    private static SharedPreferences prefs() {
        // Looked up on each call through the application instance.
        return BaseApplication.instance.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * name, logo, tel, mail
     */
    public static String[] getCompanyInfo() {
        SharedPreferences p = prefs();
        // Entries are never null; a value that was never set reads as "".
        return new String[]{p.getString(KEY_NAME, ""), p.getString(KEY_LOGO, ""), p.getString(KEY_TEL, ""),
                p.getString(KEY_MAIL, "")};
    }

    /**
     * Seconds of the last store, 0 when never stored.
     */
    public static long getCompanyInfoTime() {
        return prefs().getLong(KEY_TIME, 0L);
    }

    public static void setCompanyInfo(String name, String logo, String tel, String mail) {
        // The time is stored in seconds: 1500 ms gives 1. It goes into the same edit as the four
        // fields.
        prefs().edit().putString(KEY_NAME, name).putString(KEY_LOGO, logo).putString(KEY_TEL, tel)
                .putString(KEY_MAIL, mail).putLong(KEY_TIME, System.currentTimeMillis() / 1000L).apply();
    }

    public static int getAnimFlag() {
        // 1 when never set.
        return prefs().getInt(KEY_ANIM, 1);
    }

    public static void setAnimFlag(int flag) {
        prefs().edit().putInt(KEY_ANIM, flag).apply();
    }

    /**
     * Saves the user as JSON; null removes it.
     */
    public static void saveUser(UserData user) {
        if (user == null) {
            prefs().edit().remove(KEY_USER).apply();
        } else {
            // Null string fields are left out of the JSON and come back as "" on load.
            prefs().edit().putString(KEY_USER, JsonParser.userJson(user).toString()).apply();
        }
    }

    public static UserData loadUser() {
        String s = prefs().getString(KEY_USER, null);
        // Null when no user was saved or it was removed.
        if (s == null) return null;
        try {
            return JsonParser.parseUser(new JSONObject(s));
        } catch (JSONException e) {
            // A malformed entry is treated as no user; the entry itself stays in the prefs.
            Log.w("AppPrefs", "bad saved user", e);
            return null;
        }
    }
}
