/*
 * Drives the launcher's message panel against the stub server. It checks that the seeded rows show
 * with unread markers and that each kind of row opens its own screen or purchase. It also checks
 * that malformed question rows start nothing, that a read row is marked on a second open page, and
 * that activation failure broadcasts toast while a payment closes the page. Each test first calls
 * openMessages, so its rows come from the server that the base class starts fresh for every test.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.bean.ItemWrapper;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.api.PurchaseHelper;
import com.bravano.vvportal.util.BroadcastHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends PortalTestBase {
    private MicroLibActivity activity;

    /**
     * Logs in, launches the launcher, taps the message panel button and waits until the list holds
     * rows items. When rows is above 1 it also waits until the view type at position 0 is nonzero;
     * a single-row list skips that second check.
     */
    private RecyclerView openMessages(String account, String password, int rows) throws Exception {
        login(account, password);
        activity = launch();
        tap(activity, R.id.btn_panel_message);
        RecyclerView list = page(activity, MessageFragment.class).getView().findViewById(R.id.rv_message);
        waitFor("messages shown", () -> list.getAdapter().getItemCount() == rows && (rows == 1 || list.getAdapter().getItemViewType(0) != 0));
        return list;
    }

    @Test
    public void theServersMessagesShowAndOneIsRead() throws Exception {
        RecyclerView list = openMessages("reader", "secret1", 6);
        View news = row(list, R.id.tv_message_title, "Read the news");
        assertEquals(View.VISIBLE, news.findViewById(R.id.iv_message_unread).getVisibility());
        tap(news);
        // getNextStartedActivity removes the intent it returns, so each check reads the next start
        // after the tap.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8090/page/news.html", link.getDataString());
        // The marker turns invisible only after the server has recorded message 2 as read.
        waitFor("read on the server", () -> server.messageRead(2));
        assertEquals(View.INVISIBLE, row(list, R.id.tv_message_title, "Read the news").findViewById(R.id.iv_message_unread).getVisibility());
    }

    @Test
    public void eachKindOfMessageOpensItsScreen() throws Exception {
        RecyclerView list = openMessages("reader", "secret1", 6);
        tap(row(list, R.id.tv_message_title, "New book"));
        assertEquals("book reader [501, 1]", standIn(activity));
        tap(row(list, R.id.tv_message_title, "On sale"));
        // A sale row starts no screen; it hands its id to PurchaseHelper, so lastRequest carries
        // the proof (502 here, 503 for the series row below).
        assertEquals(502, PurchaseHelper.getInstance().lastRequest.id);
        tap(row(list, R.id.tv_message_title, "Quiz"));
        assertEquals("question [q77, 12, 3]", standIn(activity));
        tap(row(list, R.id.tv_message_title, "Welcome"));
        assertEquals("plain message []", standIn(activity));
        tap(row(list, R.id.tv_message_title, "Buy the series"));
        assertEquals(503, PurchaseHelper.getInstance().lastRequest.id);
        // With no active network the same sale row must show the network error toast instead of
        // starting a purchase.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(row(list, R.id.tv_message_title, "On sale"));
        assertEquals(activity.getString(R.string.network_error), toast());
    }

    @Test
    public void questionsNeedACountAnIdAndANumericValue() throws Exception {
        openMessages("frozen", "secret3", 1);
        MessageFragment page = page(activity, MessageFragment.class);
        ItemWrapper question = new ItemWrapper();
        // Each pair is a params string and a value. In order they leave the id after the last
        // separator empty, make the leading count non-numeric, and make the value non-numeric.
        // None of the three may start an activity.
        for (String[] bad : new String[][]{{"3&qiuheti&", "12"}, {"x&qiuheti&q1", "12"}, {"3&qiuheti&q1", "many"}}) {
            question.params = bad[0];
            question.value = bad[1];
            page.onQuestionMessageClick(question);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The empty-list action button must add a fragment tagged "vip".
        tap(page.getView().findViewById(R.id.btn_message_empty_action));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("vip"));
    }

    @Test
    public void aRowReadOnOnePageIsMarkedOnTheOther() throws Exception {
        RecyclerView first = openMessages("reader", "secret1", 6);
        // A second MessageFragment is opened over the first, and its list must also reach six rows
        // before it is used.
        activity.openPage(MessageFragment.newInstance(true, false));
        idle();
        RecyclerView second = page(activity, MessageFragment.class).getView().findViewById(R.id.rv_message);
        waitFor("second list", () -> second.getAdapter().getItemCount() == 6);
        tap(row(second, R.id.tv_message_title, "Quiz"));
        // Reading "Quiz" on the second page must hide that row's marker on the first page, while
        // the other rows there stay unread.
        assertEquals(View.INVISIBLE, row(first, R.id.tv_message_title, "Quiz").findViewById(R.id.iv_message_unread).getVisibility());
        assertEquals(View.VISIBLE, row(first, R.id.tv_message_title, "New book").findViewById(R.id.iv_message_unread).getVisibility());
    }

    @Test
    public void activationFailuresAreToastedAndAPaymentClosesThePage() throws Exception {
        openMessages("reader", "secret1", 6);
        // Each pair maps an API_RESULT code sent in an activate_fail broadcast to the string its
        // toast must show.
        int[][] cases = {{4005, R.string.sts_13027}, {5002, R.string.sts_16008}, {7, R.string.sts_16007}};
        for (int[] c : cases) {
            BroadcastHelper.sendLocalBroadcast(new Intent("activate_fail").putExtra("API_RESULT", c[0]));
            idle();
            assertEquals(activity.getString(c[1]), toast());
        }
        // Resetting the toast record means a null after code 1215 proves that broadcast showed no
        // toast at all.
        ShadowToast.reset();
        BroadcastHelper.sendLocalBroadcast(new Intent("activate_fail").putExtra("API_RESULT", 1215));
        idle();
        assertNull(toast());
        // a purchase paid elsewhere closes the page and flips the panel
        PurchaseHelper.getInstance().pay();
        idle();
        // The page lookup by class name returns null once the fragment is removed, and the panel
        // switch must then read false.
        assertNull(page(activity, MessageFragment.class));
        assertFalse(activity.getSwitchState());
    }
}
