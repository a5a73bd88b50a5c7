/*
 * Sets up the app-wide services once at start and holds them in public fields reached through the
 * static instance. onCreate publishes the instance first, then builds the executor, the Volley
 * queue, the page addresses and the feature flags from resources, restores the saved user and
 * finally registers the cache receiver, which reads the instance and the executor. The user goes
 * through setUserInfo, which keeps guestUser and the saved preferences in step with it.
 */
package com.bravano.vvportal;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.blankj.utilcode.util.Utils;
import com.bravano.vvportal.baby.entity.BabyInfo;
import com.bravano.vvportal.database.CacheReplier;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.prefs.AppPrefs;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import cn.touchv.aLKlFr.R;

/**
 * The application: the session user, the background executor, the request queue and the app-wide settings.
 * Login lies outside this code; the user a login saved in AppPrefs is restored here.
 */
public class BaseApplication extends Application {
    public static BaseApplication instance;

    public Executor executor;
    public RequestQueue requestQueue;
    public AppInfo appInfo;
    public AppConfig config;
    public BabyInfo baby;
    public UserData guestUser;
    public boolean needRefreshService;
    private UserData user;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since the cache receiver, the database manager and the device
        // helpers all read BaseApplication.instance.
        instance = this;
        Utils.init(this);
        // One worker thread, so queued tasks such as cache replies run one at a time in the order
        // they were submitted.
        executor = Executors.newSingleThreadExecutor();
        requestQueue = Volley.newRequestQueue(this);
        appInfo = new AppInfo(getString(R.string.server_url));
        config = new AppConfig(getResources().getBoolean(R.bool.student_info_enabled), getResources().getBoolean(R.bool.dict_slide_enabled));
        // Restoring through setUserInfo also derives guestUser and writes the same user back to
        // the preferences.
        setUserInfo(AppPrefs.loadUser());
        CacheReplier.register(this);
    }

    public UserData getUserInfo() {
        return user;
    }

    /**
     * Sets and saves the session user; null ends the session.
     */
    public void setUserInfo(UserData user) {
        this.user = user;
        // Only a user with loginType 2 counts as a guest; any other user, or null, clears
        // guestUser.
        guestUser = user != null && user.loginType == 2 ? user : null;
        AppPrefs.saveUser(user);
    }

    public void cancelRequests(String tag) {
        // Volley's cancelAll rejects a null tag, so null is skipped.
        if (tag != null) requestQueue.cancelAll(tag);
    }

    /**
     * The page addresses, all on the portal server.
     */
    public static class AppInfo {
        public final String serverUrl;
        public final String agreementUrl;
        public final String privacyUrl;
        public final String vipAgreementUrl;
        public final String dictManualUrl;

        /**
         * serverUrl is used as a prefix with no separator added, so it needs its trailing slash; a
         * base ending in "/" gives base + "page/privacy.html".
         */
        AppInfo(String serverUrl) {
            this.serverUrl = serverUrl;
            agreementUrl = serverUrl + "page/agreement.html";
            privacyUrl = serverUrl + "page/privacy.html";
            vipAgreementUrl = serverUrl + "page/vip.html";
            dictManualUrl = serverUrl + "page/dict.html";
        }
    }

    /**
     * The features this build offers.
     */
    public static class AppConfig {
        private final boolean studentInfoEnabled;
        private final boolean dictSlideEnabled;

        public AppConfig(boolean studentInfoEnabled, boolean dictSlideEnabled) {
            this.studentInfoEnabled = studentInfoEnabled;
            this.dictSlideEnabled = dictSlideEnabled;
        }

        public boolean isStudentInfoEnabled() {
            return studentInfoEnabled;
        }

        public boolean isDictSlideEnabled() {
            return dictSlideEnabled;
        }
    }
}
