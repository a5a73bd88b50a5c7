/*
 * Drives the service panel against the stub server's four services. Opening a service sets
 * needRefreshService, and leaving the service screen then reloads the list only once. A join page
 * choice must survive recreation and can be cleared. openServices logs in, keeps the controller
 * for recreation and waits for four rows. leave builds the started screen from its intent and
 * finishes it.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.standin.StandInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends PortalTestBase {
    private ActivityController<MicroLibActivity> controller;

    private RecyclerView openServices() throws Exception {
        login("reader", "secret1");
        controller = startLauncher();
        tap(controller.get(), R.id.btn_panel_service);
        RecyclerView list = page(controller.get(), ServiceFragment.class).getView().findViewById(R.id.rv_service);
        waitFor("services shown", () -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    /**
     * Building and finishing a StandInActivity from the started intent acts as returning from that
     * screen. idle then runs the launcher's resulting work.
     */
    private void leave(Intent standIn) {
        Robolectric.buildActivity(StandInActivity.class, standIn).setup().get().finish();
        idle();
    }

    @Test
    public void theServersServicesShowAndOneOpensThenReloadsOnceWhenLeft() throws Exception {
        RecyclerView list = openServices();
        row(list, R.id.tv_service_name, "Homework help");
        tap(row(list, R.id.tv_service_name, "Reading club"));
        Intent service = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("service [Reading club, 301, 1]", service.getStringExtra("screen") + " " + service.getStringExtra("values"));
        // Opening a service sets the refresh flag that leaving its screen acts on.
        assertTrue(BaseApplication.instance.needRefreshService);
        // the reload is seen failing once the session is gone on the server
        String token = BaseApplication.instance.getUserInfo().token;
        // Dropping the session makes the reload fail with the network error toast, which shows the
        // reload ran.
        ApiClient.logout(null, null);
        waitFor("token dropped", () -> !server.tokenValid(token));
        leave(service);
        waitFor("reloaded", () -> controller.get().getString(R.string.network_error).equals(toast()));
        // The reload clears the flag, so a second leave must not load again.
        assertFalse(BaseApplication.instance.needRefreshService);
        ShadowToast.reset();
        leave(service);
        Thread.sleep(300);
        idle();
        // No toast after a 300 ms wait shows the second leave made no reload.
        assertNull(toast());
    }

    @Test
    public void theJoinPageIsSelectedKeptAndCleared() throws Exception {
        RecyclerView list = openServices();
        String select = controller.get().getString(R.string.join_page_select);
        String selected = controller.get().getString(R.string.join_page_selected);
        // The join button's text toggles between the select and selected strings, and rows are
        // found by that text.
        tap(row(list, R.id.btn_service_join_page, select).findViewById(R.id.btn_service_join_page));
        row(list, R.id.btn_service_join_page, selected);
        // Recreating the activity must restore the selected state in the rebuilt list, and a tap
        // there clears it.
        controller.recreate();
        idle();
        RecyclerView restored = page(controller.get(), ServiceFragment.class).getView().findViewById(R.id.rv_service);
        waitFor("restored", () -> restored.getAdapter().getItemCount() == 4);
        TextView button = row(restored, R.id.btn_service_join_page, selected).findViewById(R.id.btn_service_join_page);
        tap(button);
        row(restored, R.id.btn_service_join_page, select);
    }
}
