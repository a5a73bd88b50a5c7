/*
 * Shows the company logo, app version, mail and telephone on a popup page, and refreshes them from
 * the server at most once a day. onCreate fills the fields from AppPrefs, and onCreateView binds
 * and fills the views. It then registers a local receiver and calls checkCompanyInfo. A fetch runs
 * on the app executor; the parsed result is saved to the fields and AppPrefs, then a
 * "get_company_info_success" broadcast makes the receiver call updateViews again. Any failure
 * broadcasts "get_company_info_fail", which leaves the cached values on screen. The receiver is
 * unregistered in onDestroyView.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aLKlFr.R;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.database.core.session.DatabaseConnection;
import com.bravano.vvportal.database.core.session.DatabaseManager;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.CompanyInfoParser;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.util.StringViewUtil;

import java.util.Map;

public class AboutUsFragment extends BaseFragment {
    /**
     * Company details shown by updateViews. They are filled from AppPrefs in onCreate and
     * overwritten by saveCompanyInfo on an executor thread before the success broadcast.
     */
    private String logoUrl, telephone, email, companyName;
    private NetworkImageView logoView;
    private TextView versionView, mailView, telView;
    private PopupFragmentTitle titleBar;
    private CompanyInfoReceiver companyInfoReceiver;
    private HostActivity hostActivity;
    private FragmentCallback parentListener;

    private void fetchCompanyInfo() {
        // The request is started on the application's shared executor, not on the thread that
        // calls this.
        BaseApplication.instance.executor.execute(this::requestCompanyInfoFromServer);
    }

    private void checkCompanyInfo() {
        if (ApiClient.isNetworkAvailable()) {
            // The current time is divided by 1000, so the stored time is compared in seconds. For
            // example, a last fetch at 1000 s and a current time of 90000 s gives 89000 > 86400,
            // so a fetch starts; at 50000 s nothing happens.
            long lastFetchTime = AppPrefs.getCompanyInfoTime();
            // refresh at most once a day
            if (System.currentTimeMillis() / 1000L - lastFetchTime > 86400L) {
                fetchCompanyInfo();
            }
        } else {
            // With no network a failure is broadcast at once, and the views keep the values loaded
            // in onCreate.
            sendCompanyInfoFail();
        }
    }

    private void sendCompanyInfoFail() {
        BroadcastHelper.sendLocalBroadcast(new Intent("get_company_info_fail"));
    }

    private void sendCompanyInfoSuccess() {
        BroadcastHelper.sendLocalBroadcast(new Intent("get_company_info_success"));
    }

    private void bindViews(View v) {
        logoView = v.findViewById(R.id.iv_about_us_company_logo);
        versionView = v.findViewById(R.id.iv_about_us_company_version);
        mailView = v.findViewById(R.id.iv_about_us_company_mail);
        telView = v.findViewById(R.id.iv_about_us_company_tel);
        titleBar = v.findViewById(R.id.pft_about_us);
    }

    private void registerCompanyInfoReceiver() {
        companyInfoReceiver = new CompanyInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_company_info_success");
        intentFilter.addAction("get_company_info_fail");
        BroadcastHelper.registerLocalReceiver(companyInfoReceiver, intentFilter);
    }

    private void requestCompanyInfoFromServer() {
        try {
            ApiClient.getCompanyInfo(new ApiCallback() {
                @Override
                public void onSuccess(String json, Map<String, String> params) {
                    // The database save is handed back to the executor, so parsing and saving do
                    // not run on the thread that delivers the callback.
                    BaseApplication.instance.executor.execute(() -> saveInTransaction(json, params));
                }

                @Override
                public void onError(Throwable e) {
                    sendCompanyInfoFail();
                }

                private void saveInTransaction(String json, Map<String, String> params) {
                    // Opens the shared database connection and closes it in the finally block,
                    // even when saveCompanyInfo throws.
                    DatabaseConnection connection = DatabaseManager.getInstance().openDatabase();
                    try {
                        saveCompanyInfo(connection, json, params);
                    } finally {
                        DatabaseManager.getInstance().closeDatabase();
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the request is logged and reported the same way as a
            // request error.
            ErrorLogger.log(e);
            sendCompanyInfoFail();
        }
    }

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    private void saveCompanyInfo(DatabaseConnection connection, String json, Map<String, String> params) {
        try {
            // The parser returns four strings in the order name, logo URL, telephone, email, the
            // same order onCreate reads from AppPrefs; null is treated as failure.
            String[] info = CompanyInfoParser.parseCompanyInfo(connection, json, params);
            if (info != null) {
                companyName = info[0];
                logoUrl = info[1];
                telephone = info[2];
                email = info[3];
                AppPrefs.setCompanyInfo(companyName, logoUrl, telephone, email);
                // The fields and prefs are written before the broadcast, so the receiver's
                // updateViews reads the new values.
                sendCompanyInfoSuccess();
            } else {
                sendCompanyInfoFail();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            sendCompanyInfoFail();
        }
    }

    private void updateViews() {
        // Runs both from onCreateView and from the receiver, so the callback and style are set
        // again on each refresh; it needs hostActivity from onHostAttached.
        titleBar.setPTFReturnCallback(this::closeSelf);
        titleBar.initStyle(hostActivity instanceof MicroLibActivity, hostActivity.getThemeStyle());
        ImageLoader.loadNetworkImage(logoView, logoUrl);
        // The version text is the fixed string "2.85.119" formatted into the resource pattern, not
        // a value read at run time.
        StringViewUtil.setText(versionView, String.format(getString(R.string.sts_11004), "2.85.119"));
        StringViewUtil.setText(mailView, String.format(getString(R.string.sts_15007), email));
        StringViewUtil.setText(telView, String.format(getString(R.string.sts_15006), telephone));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onHostAttached(Context context) {
        // The host must be a HostActivity, or the cast throws ClassCastException.
        hostActivity = (HostActivity) context;
    }

    public void setParentListener(FragmentCallback parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppPrefs must return at least four entries, indexed the same way saveCompanyInfo writes
        // them.
        String[] info = AppPrefs.getCompanyInfo();
        companyName = info[0];
        logoUrl = info[1];
        telephone = info[2];
        email = info[3];
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_us, container, false);
        bindViews(v);
        updateViews();
        // Registered with each view and before checkCompanyInfo, so a quick reply cannot be
        // broadcast before anyone listens.
        registerCompanyInfoReceiver();
        checkCompanyInfo();
        // consume touches so they do not reach the views below
        v.setOnTouchListener((v1, event) -> true);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each view has exactly one live receiver.
        BroadcastHelper.unregisterLocalReceiver(companyInfoReceiver);
        super.onDestroyView();
    }

    class CompanyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action returns early, since a switch on a null String throws
            // NullPointerException.
            if (action == null) {
                return;
            }
            switch (action) {
                case "get_company_info_success":
                    updateViews();
                    break;
                // Failure needs no view change; the cached values stay shown.
                case "get_company_info_fail":
                    break;
            }
        }
    }
}
