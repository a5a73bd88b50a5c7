/*
 * Robolectric tests for the about-us and agreement pages that open from the settings panel. Each
 * test logs in, launches MicroLibActivity and taps through to a page. It then checks the page
 * text, the cached company info, the web view addresses and the progress bar, and that the return
 * button removes the page. Results that arrive asynchronously are awaited with waitFor, or with a
 * short sleep and then idle where the test expects nothing to change.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.customview.RoundRectProgressBar;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.touchv.aLKlFr.R;

@RunWith(RobolectricTestRunner.class)
public class AboutAndAgreementTest extends PortalTestBase {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Runs the shared path to a settings row: log in, launch, open the setting panel, then tap the
     * given row.
     */
    private MicroLibActivity openSettingRow(int row) throws Exception {
        login("reader", "secret1");
        MicroLibActivity activity = launch();
        tap(activity, R.id.btn_panel_setting);
        tap(activity, row);
        return activity;
    }

    @Test
    public void aboutUsIsRefreshedFromTheServerAndClosesByItsTitle() throws Exception {
        MicroLibActivity activity = openSettingRow(R.id.btn_setting_about_us);
        View page = page(activity, AboutUsFragment.class).getView();
        // The version is checked at once, while mail, phone and logo come from the server and need
        // waitFor.
        assertEquals("Version 2.85.119", text(page, R.id.iv_about_us_company_version));
        waitFor("company info shown", () -> text(page, R.id.iv_about_us_company_mail).equals("Mail: hello@bravano.example"));
        assertEquals("Tel: 400-800-1234", text(page, R.id.iv_about_us_company_tel));
        NetworkImageView logo = page.findViewById(R.id.iv_about_us_company_logo);
        waitFor("logo from the server", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48);
        // Index 2 of the cached company info holds the phone, matching the third argument of
        // setCompanyInfo.
        assertEquals("400-800-1234", AppPrefs.getCompanyInfo()[2]);
        tap(page.findViewById(R.id.btn_ptf_return));
        assertNull(page(activity, AboutUsFragment.class));
    }

    @Test
    public void aboutUsKeepsTheCacheWithinADayAndOffline() throws Exception {
        AppPrefs.setCompanyInfo("Old", "", "111", "old@example.com");
        MicroLibActivity activity = openSettingRow(R.id.btn_setting_about_us);
        View page = page(activity, AboutUsFragment.class).getView();
        // The sleep gives any background refresh time to run before idle flushes it, so a replaced
        // value would show up in the assertion.
        Thread.sleep(300);
        idle();
        assertEquals("Mail: old@example.com", text(page, R.id.iv_about_us_company_mail));
        // a day later, but offline: the cache stays too
        activity.onReturn();
        // The cache time is stored in seconds, so moving it back 86401 seconds, one day plus one
        // second, makes the cache stale. Removing the active network afterwards shows that the
        // stale cache is still used offline.
        BaseApplication.instance.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putLong("company_time", System.currentTimeMillis() / 1000L - 86401L).commit();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.openPage(AboutUsFragment.newInstance());
        idle();
        View offline = page(activity, AboutUsFragment.class).getView();
        Thread.sleep(300);
        idle();
        assertEquals("Tel: 111", text(offline, R.id.iv_about_us_company_tel));
    }

    @Test
    public void agreementPagesLoadTheirAddressesAndCloseOnTheEvent() throws Exception {
        MicroLibActivity activity = openSettingRow(R.id.btn_setting_agreement);
        String[] urls = {BaseApplication.instance.appInfo.agreementUrl, BaseApplication.instance.appInfo.privacyUrl,
                BaseApplication.instance.appInfo.vipAgreementUrl, BaseApplication.instance.appInfo.dictManualUrl};
        String[] titles = {"User agreement", "Privacy policy", "VIP agreement", "Dictionary manual"};
        // Types 1 to 4 index urls and titles at type - 1; type 1 is already open from the settings
        // row, and the others are opened directly.
        for (int type = 1; type <= 4; type++) {
            if (type > 1) {
                activity.openPage(AgreementFragment.newInstance(type));
                idle();
            }
            View page = page(activity, AgreementFragment.class).getView();
            // The web view is taken as the container's first child, not looked up by id.
            WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(R.id.container_webview_agreement)).getChildAt(0);
            assertEquals(urls[type - 1], shadowOf(web).getLastLoadedUrl());
            assertEquals("http://localhost:8090/page/" + new String[]{"agreement", "privacy", "vip", "dict"}[type - 1] + ".html", urls[type - 1]);
            assertEquals(titles[type - 1], text(page, R.id.tv_ptf_title));
            RoundRectProgressBar bar = page.findViewById(R.id.rrpb_agreement);
            // Calling the chrome client by hand checks the bar: visible at 40, gone at 100.
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
            assertEquals(40, bar.getProgress());
            assertEquals(View.VISIBLE, bar.getVisibility());
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(View.GONE, bar.getVisibility());
            tap(page.findViewById(R.id.btn_ptf_return));
            assertNull(page(activity, AgreementFragment.class));
        }
        // The two-argument form with true gives an empty title and a white page background.
        activity.openPage(AgreementFragment.newInstance(1, true));
        idle();
        View transparent = page(activity, AgreementFragment.class).getView();
        assertEquals("", text(transparent, R.id.tv_ptf_title));
        assertEquals(Color.WHITE, ((ColorDrawable) transparent.findViewById(R.id.pft_agreement).getBackground()).getColor());
    }
}
