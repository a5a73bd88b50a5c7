/*
 * Takes an activation code, submits it through ActivateApi, and reacts to the local broadcasts
 * "activate_success" and "activate_fail". An empty code or a failure code shows an alert, which a
 * Handler hides after a delay read from resources. On success, the "independent" argument given to
 * newInstance picks between closing through the parent listener and broadcasting the finish. The
 * receiver is registered with each view and unregistered in onDestroyView, and requests under
 * requestTag are cancelled there; pending alert callbacks are cleared in onDestroy.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.network.api.ActivateApi;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.util.ClickUtil;

public class ActivateFragment extends BaseFragment implements View.OnClickListener {

    private EditText codeInput;
    private View commitButton, alertView;
    private TextView alertText;
    private PopupFragmentTitle titleBar;
    private HostActivity hostActivity;
    private FragmentCallback parentListener;
    /**
     * Unique per instance because it joins the class name and the creation time in milliseconds;
     * onDestroyView passes it to cancelRequests.
     */
    private String requestTag;
    private ActivateReceiver activateReceiver;
    /**
     * Read from the arguments in onCreate; it stays false when there are no arguments.
     */
    private boolean independent;
    private Handler alertHandler;

    private void submitActivationCode() {
        String code = codeInput.getText().toString();
        // An empty code shows an alert without any network call; with no network the host shows
        // its error instead.
        if (TextUtils.isEmpty(code)) {
            showAlert(getString(R.string.sts_16015));
        } else if (ApiClient.isNetworkAvailable()) {
            // The outcome is not returned here; it arrives only as a local broadcast handled by
            // ActivateReceiver.
            ActivateApi.activate(code, -1, -1, -1, -1, "", "", null);
        } else {
            hostActivity.showNetworkError();
        }
    }

    private void notifyParentRefresh() {
        // The listener is optional; with none set, the title bar return and an independent success
        // do nothing here.
        if (parentListener != null) {
            parentListener.onReturn();
        }
    }

    private void showAlert(String message) {
        showAlertMessage(message);
        hideAlertDelayed();
    }

    private void bindViews(View v) {
        codeInput = v.findViewById(R.id.et_activate);
        commitButton = v.findViewById(R.id.btn_activate_commit);
        alertView = v.findViewById(R.id.rl_activate_alert);
        alertText = v.findViewById(R.id.tv_activate_alert);
        titleBar = v.findViewById(R.id.pft_activate);
    }

    private void showActivateFailAlert(Intent intent) {
        // A missing extra reads as 0. Code 4005 maps to sts_13027 and 5002 to sts_16008; every
        // other value, 0 included, falls through to sts_16007.
        int result = intent.getIntExtra("API_RESULT", 0);
        int message = R.string.sts_16007;
        if (result == 4005) {
            message = R.string.sts_13027;
        } else if (result == 5002) {
            message = R.string.sts_16008;
        }
        showAlert(getString(message));
    }

    private void hideAlertDelayed() {
        Resources r = getResources();
        // postDelayed takes milliseconds, so the integer resource is read as a delay in
        // milliseconds.
        alertHandler.postDelayed(() -> hideAlert(), r.getInteger(R.integer.alert_dismiss_time));
    }

    private void registerActivateReceiver() {
        activateReceiver = new ActivateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("activate_success");
        intentFilter.addAction("activate_fail");
        BroadcastHelper.registerLocalReceiver(activateReceiver, intentFilter);
    }

    private void hideAlert() {
        // The null check covers a hide task that runs before bindViews has set the view.
        if (alertView != null) {
            alertView.setVisibility(View.INVISIBLE);
        }
    }

    public static ActivateFragment newInstance(boolean independent) {
        ActivateFragment fragment = new ActivateFragment();
        Bundle b = new Bundle();
        b.putBoolean("KEY_INDEPENDENT", independent);
        fragment.setArguments(b);
        return fragment;
    }

    public void setParentListener(FragmentCallback parentListener) {
        this.parentListener = parentListener;
    }

    private void initTitleBar() {
        titleBar.setPTFReturnCallback(this::notifyParentRefresh);
        titleBar.initStyle(hostActivity instanceof MicroLibActivity, hostActivity.getThemeStyle());
        commitButton.setOnClickListener(this);
    }

    private void showAlertMessage(String message) {
        // Pending hides are cleared first, so an older timer cannot cut a new alert short. With a
        // 3000 ms delay, alert A at 0 ms and alert B at 1000 ms would otherwise see B hidden at
        // 3000 ms instead of 4000 ms.
        alertHandler.removeCallbacksAndMessages(null);
        alertView.setVisibility(View.VISIBLE);
        alertText.setText(message);
    }

    /**
     * Independent: close via the parent and, in a MicroLibActivity, flip its switch state.
     * Otherwise report the finish by broadcast with false.
     */
    private void onActivateSuccess() {
        // switchState gets the negated current switch state; the three false flags are passed as
        // they stand.
        if (independent) {
            notifyParentRefresh();
            if (hostActivity instanceof MicroLibActivity) {
                MicroLibActivity host = (MicroLibActivity) hostActivity;
                host.switchState(!host.getSwitchState(),false,false,false);
            }
        } else {
            // Used when the fragment is embedded, not independent; the false argument is passed
            // unchanged.
            BroadcastHelper.notifyActivateFinish(false);
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so nothing here holds the activity once it is gone.
        hostActivity = null;
        super.onDetach();
    }

    @Override
    protected void onHostAttached(Context context) {
        // Takes the activity from getActivity rather than from the context argument; a host that
        // is not a HostActivity throws ClassCastException.
        hostActivity = (HostActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtil reports as too quick are dropped, so one code is not submitted
        // twice.
        if (ClickUtil.isFastClick()) {
            return;
        }
        submitActivationCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestTag = ActivateFragment.class.getSimpleName() + System.currentTimeMillis();
        alertHandler = new Handler();
        Bundle b = getArguments();
        if (b != null) {
            independent = b.getBoolean("KEY_INDEPENDENT");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activate, container, false);
        bindViews(v);
        initTitleBar();
        // Registered with each view, as onDestroyView unregisters it.
        registerActivateReceiver();

        // consume touches so they do not reach the views below
        v.setOnTouchListener((v1, event) -> true);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cancels the tagged requests before the receiver goes away with the view.
        BaseApplication.instance.cancelRequests(requestTag);
        BroadcastHelper.unregisterLocalReceiver(activateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes a pending hide so it does not run after the fragment is destroyed.
        alertHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("activate_success")) {
                    // A toast is shown first; onActivateSuccess then closes or broadcasts.
                    hostActivity.showToast(R.string.sts_16005);
                    onActivateSuccess();
                } else if (action.equals("activate_fail")) {
                    showActivateFailAlert(intent);
                }
            }
        }
    }
}
