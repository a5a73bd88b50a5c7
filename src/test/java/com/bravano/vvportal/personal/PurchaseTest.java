/*
 * Drives the purchase panel against the stub server's nine seeded items. It checks the two-span
 * grid and header hiding on wide screens, which screen each item kind starts, and that leaving a
 * viewer asks for the list again. It also checks that an unforced open does not reload while a
 * forced one does and reports its failure. openPurchases logs in, launches, taps the panel and
 * waits for nine items. Rows are found by their text, and started screens are read back as a
 * "screen values" string.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.standin.StandInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends PortalTestBase {
    private MicroLibActivity activity;

    private RecyclerView openPurchases() throws Exception {
        login("reader", "secret1");
        activity = launch();
        tap(activity, R.id.btn_panel_purchase);
        RecyclerView list = page(activity, PurchaseFragment.class).getView().findViewById(R.id.rv_purchase);
        waitFor("purchases shown", () -> list.getAdapter().getItemCount() == 9);
        return list;
    }

    /**
     * Sends a down and an up with the same timestamp at x 100, so the layer sees one vertical move
     * from fromY to toY. 600 to 100 is an upward slide, 100 to 600 a downward one.
     */
    private static void slide(View layer, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theServersPurchasesShowInAGridWithSpanningTitles() throws Exception {
        RecyclerView list = openPurchases();
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // Position 0 is a title and spans both columns; the item at position 1 takes one.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
        row(list, R.id.tv_purchase_title, "Micro libraries");
        row(list, R.id.tv_purchase_name, "Sea Stories");
        View layer = page(activity, PurchaseFragment.class).getView().findViewById(R.id.touch_layer_purchase);
        slide(layer, 600, 100);
        // An upward slide hides the activity's header and a downward slide shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_header).getVisibility());
        slide(layer, 100, 600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_header).getVisibility());
    }

    @Test
    public void eachKindOfItemOpensItsScreen() throws Exception {
        RecyclerView list = openPurchases();
        // Each pair is an item name and the expected screen name followed by the extras that
        // screen received.
        String[][] cases = {{"Sea Stories", "book reader [501, 1, Sea Stories]"}, {"Star Atlas", "AR viewer []"},
                {"Song Box", "product viewer [503, Song Box]"}, {"Square Tales", "book reader [504, 4, b504, c11, 11]"},
                {"Unlinked", "book reader [6, 1, x600, c11, 11]"}, {"Science Corner", "micro library [7, 42]"}};
        for (String[] c : cases) {
            tap(row(list, R.id.tv_purchase_name, c[0]));
            assertEquals(c[1], standIn(activity));
        }
        // "Old Map" starts nothing and only toasts book_unavailable.
        tap(row(list, R.id.tv_purchase_name, "Old Map"));
        assertEquals(activity.getString(R.string.book_unavailable), toast());
        // The detail button inside a row opens the item detail screen instead of the row's own
        // screen.
        tap(row(list, R.id.tv_purchase_name, "Sea Stories").findViewById(R.id.btn_purchase_detail));
        assertEquals("item detail [1, 1, 11, d1]", standIn(activity));
        // Tapping a title row starts no activity.
        tap(row(list, R.id.tv_purchase_title, "Books"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingAViewerAsksForTheListAgain() throws Exception {
        login("reader", "secret1");
        ActivityController<MicroLibActivity> controller = startLauncher();
        activity = controller.get();
        tap(activity, R.id.btn_panel_purchase);
        RecyclerView list = page(activity, PurchaseFragment.class).getView().findViewById(R.id.rv_purchase);
        waitFor("purchases shown", () -> list.getAdapter().getItemCount() == 9);
        tap(row(list, R.id.tv_purchase_name, "Sea Stories"));
        // The viewer intent is kept so the viewer screen can be built from it and left below.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        List<Intent> asked = new ArrayList<>();
        // The receiver is registered after the tap, so only requests made after leaving the viewer
        // are counted.
        BroadcastHelper.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent);
            }
        }, new IntentFilter("per_get_purchase"));
        // Building and finishing the screen from the viewer intent, then resuming the launcher,
        // must broadcast per_get_purchase exactly once.
        Robolectric.buildActivity(StandInActivity.class, viewer).setup().get().finish();
        controller.restart().resume();
        waitFor("asked again", () -> asked.size() == 1);
    }

    @Test
    public void theListLoadsOnceADayUnlessForcedAndAFailedLoadSaysSo() throws Exception {
        openPurchases();
        String token = BaseApplication.instance.getUserInfo().token;
        // Ending the session on the server invalidates the token, so any later load fails and
        // shows the network error toast.
        ApiClient.logout(null, null);
        waitFor("token dropped", () -> !server.tokenValid(token));
        activity.onReturn();
        ShadowToast.reset();
        activity.openPage(PurchaseFragment.newInstance(false));
        // The fixed 300 ms wait gives a load time to fail. A null toast then shows the unforced
        // open made no load.
        Thread.sleep(300);
        idle();
        assertNull(toast());
        activity.onReturn();
        // Passing true forces the load, which fails against the dropped token and toasts
        // network_error.
        activity.openPage(PurchaseFragment.newInstance(true));
        waitFor("load failed", () -> activity.getString(R.string.network_error).equals(toast()));
    }
}
