/*
 * Drives the settings page. It covers logout confirmed through a dialog that survives recreation,
 * and logouts that the server refuses or that fail while it is down. It also checks the hidden
 * rows and id text for guests, the animation switch and cache size row, and the dictionary options
 * shown when both app config flags are set. openSettings logs in with the given account and opens
 * the page. confirmLogout taps logout, then the dialog's confirm button, and returns the logout
 * button.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.SPUtils;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.Constant;
import com.bravano.vvportal.customview.swbtn.SwitchButton;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends PortalTestBase {
    private ActivityController<MicroLibActivity> controller;

    private View openSettings(String account, String password) throws Exception {
        login(account, password);
        controller = startLauncher();
        tap(controller.get(), R.id.btn_panel_setting);
        return page(controller.get(), SettingFragment.class).getView();
    }

    private View confirmLogout(View page) {
        tap(page.findViewById(R.id.btn_setting_logout));
        // The confirm dialog lives in the page's child fragment manager under the tag
        // ALERT_LOGOUT.
        DialogFragment dialog = (DialogFragment) page(controller.get(), SettingFragment.class).getChildFragmentManager().findFragmentByTag("ALERT_LOGOUT");
        tap(dialog.getView().findViewById(R.id.btn_dialog_confirm));
        return page.findViewById(R.id.btn_setting_logout);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndReturnsToThePanel() throws Exception {
        View page = openSettings("reader", "secret1");
        String token = BaseApplication.instance.getUserInfo().token;
        tap(page.findViewById(R.id.btn_setting_logout));
        // the dialog restored with the page still logs out
        controller.recreate();
        idle();
        DialogFragment dialog = (DialogFragment) page(controller.get(), SettingFragment.class).getChildFragmentManager().findFragmentByTag("ALERT_LOGOUT");
        tap(dialog.getView().findViewById(R.id.btn_dialog_confirm));
        // Logout is complete when the settings page is removed. Then the token must be invalid on
        // the server, the user info cleared and the header nickname empty.
        waitFor("logged out", () -> page(controller.get(), SettingFragment.class) == null);
        assertEquals(controller.get().getString(R.string.sts_12003), toast());
        assertFalse(server.tokenValid(token));
        assertNull(BaseApplication.instance.getUserInfo());
        assertEquals("", ((TextView) controller.get().findViewById(R.id.tv_header_nick_name)).getText().toString());
    }

    @Test
    public void failedAndRefusedLogoutsKeepTheSession() throws Exception {
        View page = openSettings("reader", "secret1");
        // Ending the session first makes the server refuse the page's own logout.
        ApiClient.logout(null, null);
        String token = BaseApplication.instance.getUserInfo().token;
        waitFor("token dropped", () -> !server.tokenValid(token));
        View logout = confirmLogout(page);
        // After a refused logout the button stays unclickable, and no toast shows after a 300 ms
        // wait.
        assertFalse(logout.isClickable());
        Thread.sleep(300);
        idle();
        assertNull(toast());
        // With the server stopped the request fails. That failure must toast sts_12004, re-enable
        // the button and keep the page.
        server.stop();
        // The refusal left the button disabled, so it is enabled by hand before the second try.
        logout.setClickable(true);
        confirmLogout(page);
        waitFor("failure shown", () -> controller.get().getString(R.string.sts_12004).equals(toast()));
        assertTrue(logout.isClickable());
        assertTrue(page(controller.get(), SettingFragment.class).isAdded());
        // The stub server is started again on the same port because it was stopped above and
        // teardown stops the one held in server.
        server = portal.PortalServer.start(8090);
    }

    @Test
    public void aGuestSeesItsIdAndNoLogoutOrAccountRows() throws Exception {
        // An empty password makes login send an empty password field. The guest's id 2001 is
        // formatted into sts_20008.
        View page = openSettings("guest-2001", "");
        assertEquals(View.GONE, page.findViewById(R.id.btn_setting_logout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_setting_account_and_safe).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_test_page).getVisibility());
        assertEquals(controller.get().getString(R.string.sts_20008, "2001"), ((TextView) page.findViewById(R.id.tv_guest_id)).getText().toString());
        // A second login as reader in a new launcher must clear the guest id text and show logout.
        page = openSettings("reader", "secret1");
        assertEquals("", ((TextView) page.findViewById(R.id.tv_guest_id)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_setting_logout).getVisibility());
    }

    @Test
    public void theAnimationSwitchAndTheCacheRow() throws Exception {
        // An animation flag of 2 makes the switch start unchecked. Each tap then flips the stored
        // flag between 1 and 2.
        AppPrefs.setAnimFlag(2);
        // A file of 1024 * 1024 bytes in the cache directory makes the cache row read "1.00M", and
        // clearing the cache shows "0.00M".
        try (RandomAccessFile file = new RandomAccessFile(new File(BaseApplication.instance.getCacheDir(), "pages.bin"), "rw")) {
            file.setLength(1024 * 1024);
        }
        View page = openSettings("reader", "secret1");
        SwitchButton anim = page.findViewById(R.id.sw_setting);
        assertFalse(anim.isChecked());
        tap(anim);
        assertEquals(1, AppPrefs.getAnimFlag());
        tap(anim);
        assertEquals(2, AppPrefs.getAnimFlag());
        TextView cacheSize = page.findViewById(R.id.tv_setting_cache_size);
        assertEquals("1.00M", cacheSize.getText().toString());
        tap(page.findViewById(R.id.btn_setting_cache));
        assertEquals("0.00M", cacheSize.getText().toString());
    }

    @Test
    public void theDictOptionsReplaceAboutUsAndKeepTheSlideSwitch() throws Exception {
        // With both config flags true, about us is hidden and the dictionary rows are shown.
        BaseApplication.instance.config = new BaseApplication.AppConfig(true, true);
        View page = openSettings("reader", "secret1");
        assertEquals(View.GONE, page.findViewById(R.id.btn_setting_about_us).getVisibility());
        SwitchButton slide = page.findViewById(R.id.switch_dict_slide);
        assertEquals(Constant.DICT_SIDE_OPEN_DEF, slide.isChecked());
        tap(slide);
        // The slide switch stores its state under key "4" in the "dict" preferences.
        assertEquals(!Constant.DICT_SIDE_OPEN_DEF, SPUtils.getInstance("dict").getBoolean("4"));
        // Reopening the page must read the saved slide state back from preferences.
        controller.get().onReturn();
        idle();
        tap(controller.get(), R.id.btn_panel_setting);
        page = page(controller.get(), SettingFragment.class).getView();
        assertEquals(!Constant.DICT_SIDE_OPEN_DEF, ((SwitchButton) page.findViewById(R.id.switch_dict_slide)).isChecked());
        tap(page.findViewById(R.id.btn_setting_dict_font_size));
        assertEquals("dictionary font size []", standIn(controller.get()));
    }
}
