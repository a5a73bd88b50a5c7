package com.bravano.vvportal.personal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.network.JsonParser;
import com.bravano.vvportal.util.HashUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Starts the stub server for each test, logs a seeded user in as a login would, launches the
 * launcher, and waits for work on other threads.
 */
public abstract class PortalTestBase {
    private static int testCount;
    private static final List<ActivityController<MicroLibActivity>> launched = new ArrayList<>();
    protected PortalServer server;

    @Before
    public void startServer() {
        // each test's clock starts past the taps of the tests before it
        ShadowSystemClock.advanceBy(Duration.ofHours(++testCount));
        server = PortalServer.start(8090);
    }

    @After
    public void stopServer() {
        // pages of this test must not hear the next test's events
        for (ActivityController<MicroLibActivity> controller : launched) controller.pause().stop().destroy();
        launched.clear();
        server.stop();
        BaseApplication.instance.requestQueue.stop();
    }

    /**
     * Logs in on the stub server and keeps the session, as the app's login leaves it.
     */
    protected static UserData login(String account, String password) throws Exception {
        String body = "account=" + URLEncoder.encode(account, "UTF-8") + "&password=" + (password.isEmpty() ? "" : HashUtil.digest(password));
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8090/api/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            UserData user = JsonParser.parseUser(json.getJSONObject("data"));
            BaseApplication.instance.setUserInfo(user);
            return user;
        }
    }

    protected static ActivityController<MicroLibActivity> startLauncher() {
        ActivityController<MicroLibActivity> controller = Robolectric.buildActivity(MicroLibActivity.class).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    protected static MicroLibActivity launch() {
        return startLauncher().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * A tap after the fast-click window of the previous one.
     */
    protected static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    protected static void tap(MicroLibActivity activity, int id) {
        tap(activity.findViewById(id));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(MicroLibActivity activity, Class<T> type) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /**
     * The row of a laid-out list whose text view shows the given text.
     */
    protected static View row(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The screen and values of the stand-in screen the activity started last.
     */
    protected static String standIn(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getStringExtra("screen") + " " + intent.getStringExtra("values");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
