/*
 * Robolectric tests for the activation page. Each test calls openActivate first, because submit
 * and waitForAlert read the activity and page fields it sets. openActivate logs in, launches the
 * launcher and opens the page from the panel. submit types a code and taps commit. The tests then
 * check the alert row, a toast, the switch state or the stub server's record of used codes.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.microlib.MicroLibActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest extends PortalTestBase {
    /**
     * Both fields are replaced whenever the page is opened again, since a closed page's view is
     * gone.
     */
    private MicroLibActivity activity;
    private View page;

    private void openActivate() throws Exception {
        login("reader", "secret1");
        activity = launch();
        tap(activity, R.id.btn_panel_activate);
        page = page(activity, ActivateFragment.class).getView();
    }

    private void submit(String code) {
        ((EditText) page.findViewById(R.id.et_activate)).setText(code);
        tap(page.findViewById(R.id.btn_activate_commit));
    }

    /**
     * Takes a string resource id, not text. It waits until the alert shows that exact text and the
     * row is visible, so an old text left in a hidden row does not pass.
     */
    private void waitForAlert(int message) {
        String expected = activity.getString(message);
        waitFor("alert " + expected, () -> ((TextView) page.findViewById(R.id.tv_activate_alert)).getText().toString().equals(expected)
                && page.findViewById(R.id.rl_activate_alert).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aValidCodeIsUsedUpClosesThePageAndFlipsTheSwitchState() throws Exception {
        openActivate();
        submit("VV-1000-2000");
        // The page counts as closed once the fragment lookup returns null.
        waitFor("page closed", () -> page(activity, ActivateFragment.class) == null);
        assertEquals(activity.getString(R.string.sts_16005), toast());
        // The launcher starts with the switch state true (see LauncherTest), so a used-up code
        // turns it to false.
        assertFalse(activity.getSwitchState());
        assertTrue(server.codeUsed("VV-1000-2000"));
    }

    @Test
    public void emptyUnknownAndUsedCodesShowTheirAlerts() throws Exception {
        openActivate();
        submit("");
        waitForAlert(R.string.sts_16015);
        submit("VV-0000-0000");
        waitForAlert(R.string.sts_13027);
        submit("VV-USED-0001");
        waitForAlert(R.string.sts_16008);
        // A fresh code is accepted once; resubmitting it after reopening must give the same alert
        // as the already-used code.
        submit("VV-3000-4000");
        waitFor("page closed", () -> page(activity, ActivateFragment.class) == null);
        tap(activity, R.id.btn_panel_activate);
        // Looked up again because the earlier view belonged to the page that just closed.
        page = page(activity, ActivateFragment.class).getView();
        submit("VV-3000-4000");
        waitForAlert(R.string.sts_16008);
    }

    @Test
    public void aNewAlertRestartsTheHideDelay() throws Exception {
        openActivate();
        submit("");
        // Worked timing: the first alert is shown at 0 ms and the second at 1500 ms. The row is
        // still visible at 3000 ms and hidden at 3600 ms, so it hides between 1500 and 2100 ms
        // after the latest alert. Had the first timer kept running, the row would have hidden by
        // 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        submit("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_activate_alert).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.rl_activate_alert).getVisibility());
    }

    @Test
    public void offlineShowsTheNetworkErrorAndFastTapsAreDropped() throws Exception {
        openActivate();
        // A null active network makes the device report itself offline before the request is sent.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit("VV-1000-2000");
        assertEquals(activity.getString(R.string.network_error), toast());
        // a second tap right after the first is dropped: the empty code shows no alert
        ((EditText) page.findViewById(R.id.et_activate)).setText("");
        page.findViewById(R.id.btn_activate_commit).performClick();
        idle();
        // An empty code would normally show an alert, so a row still hidden proves the click was
        // dropped.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.rl_activate_alert).getVisibility());
    }
}
