/*
 * Dialog that lets the signed-in user change their password. The three inputs are checked locally,
 * then both passwords are hashed with HashUtil.digest and the request runs on the application
 * executor. The server's answer comes back as a ChangePasswordEvent on the EventBus and is
 * delivered on the main thread to onChangePWDResponse, which either dismisses the dialog or shows
 * an error and re-enables the commit button. The commit button is made unclickable while a request
 * is in flight. Two inline alerts, one for the old password and one for the new, are shown with a
 * message and hidden after alert_dismiss_time by runnables posted on a shared Handler, which
 * onStop clears.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.device.DeviceUtil;
import com.bravano.vvportal.login.event.ChangePasswordEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.worker.ChangePasswordWorker;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.util.DialogUtil;
import com.bravano.vvportal.util.HashUtil;
import com.bravano.vvportal.util.StringViewUtil;
import com.bravano.vvportal.util.ClickUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModifyPasswordFragment extends BaseDialogFragment implements View.OnClickListener {
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private View modAlertIcon;
    private TextView modAlertText;
    private View newAlertIcon;
    private TextView newAlertText;
    private PopupFragmentTitle titleBar;

    private View commitButton;
    private View dismissButton;
    /**
     * Created in onCreate with no explicit looper, so it binds to the main thread and the hide
     * tasks run on the UI thread.
     */
    private Handler handler;
    /**
     * Kept as fields so removeCallbacks in showModAlert and showNewAlert matches the exact
     * instance that was posted; a fresh method reference on each call would not match and the old
     * hide would still fire.
     */
    private final Runnable hideModAlertTask = this::hideModAlert;
    private final Runnable hideNewAlertTask = this::hideNewAlert;
    /**
     * Built in onCreate from the class name plus the current time, passed with the change request
     * and used in onDestroy to cancel any request still carrying it.
     */
    private String requestTag;

    /**
     * Set in onHostAttached and cleared in onDetach, so code that can run after detach must check
     * it for null.
     */
    private HostActivity activity;

    public static ModifyPasswordFragment newInstance() {
        return new ModifyPasswordFragment();
    }

    private void bindViews(View rootView) {
        oldPasswordInput = rootView.findViewById(R.id.et_modify_old_password);
        newPasswordInput = rootView.findViewById(R.id.et_modify_password_password);
        confirmPasswordInput = rootView.findViewById(R.id.et_modify_password_confirm_password);
        modAlertIcon = rootView.findViewById(R.id.ic_mod_alert);
        modAlertText = rootView.findViewById(R.id.tv_mod_alert);
        newAlertIcon = rootView.findViewById(R.id.ic_new_alert);
        newAlertText = rootView.findViewById(R.id.tv_new_alert);
        commitButton = rootView.findViewById(R.id.btn_modify_password_commit);
        // Pad and phone layouts differ: only one of dismissButton and titleBar is bound, and
        // setupClickListeners branches on the same DeviceUtil.isPad test so it never touches the
        // unbound one.
        if (DeviceUtil.isPad()) {
            dismissButton = rootView.findViewById(R.id.btn_modify_password_dismiss_dialog);
        } else {
            titleBar = rootView.findViewById(R.id.pft_mod_password);
        }
    }

    private void setupClickListeners() {
        commitButton.setOnClickListener(this);
        // Starts clickable; startPasswordRequest turns it off and enableCommitButton turns it back
        // on after a failure.
        commitButton.setClickable(true);
        if (DeviceUtil.isPad()) {
            dismissButton.setOnClickListener(this);
        } else {
            titleBar.setPTFReturnCallback(this::dismiss);
            // The title bar style depends on whether the host is a MicroLibActivity and on the
            // host's theme style.
            titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DeviceUtil.isPad()) {
            // Window sizing is re-applied on every resume: pad windows through setPadWindow, phone
            // windows through setPhoneWindow.
            DialogUtil.setPadWindow(getDialog(), getResources(), 1);
        } else {
            DialogUtil.setPhoneWindow(getDialog());
        }
    }

    @Override
    protected void onHostAttached(Context context) {
        activity = (HostActivity) getActivity();
    }

    /**
     * Code 1 shows a success toast and closes the dialog. Any other code shows an error. For 1215
     * the dialog also closes; for every other code the commit button is re-enabled and the dialog
     * stays open. The answer may arrive while the app is in the background, after the state is
     * saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePWDResponse(ChangePasswordEvent response) {
        ApiResponse result = response.result;
        int code = result.code;
        if (code == 1) {
            activity.showToast(R.string.sts_12052);
        } else {
            showResponseError(result);
            if (code != 1215) {
                enableCommitButton();
                return;
            }
        }
        dismissAllowingStateLoss();
    }

    /**
     * Five server codes map to fixed toasts, and code 1101 shows the inline old-password alert
     * instead. Any other code shows the server's message if it has one, else the same fallback
     * string used for 1124. Example: an unlisted code with message "x" toasts "x"; with an empty
     * message it toasts sts_12053.
     */
    private void showResponseError(ApiResponse result) {
        int code = result.code;
        if (code == 1104) {
            activity.showToast(R.string.sts_12042);
        } else if (code == 1120) {
            activity.showToast(R.string.sts_12015);
        } else if (code == 1107) {
            activity.showToast(R.string.sts_12016);
        } else if (code == 1124) {
            activity.showToast(R.string.sts_12053);
        } else if (code == 1101) {
            showOldPasswordEmptyError();
        } else if (!TextUtils.isEmpty(result.message)) {
            activity.showToastText(result.message);
        } else {
            activity.showToast(R.string.sts_12053);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that ClickUtil.isFastClick rejects do nothing, on either button.
        if (ClickUtil.isFastClick()) return;
        switch (view.getId()) {
            case R.id.btn_modify_password_commit:
                // The soft keyboard is hidden before validation runs.
                ClickUtil.hideSoftInput(getDialog());
                validateAndSubmit();
                break;
            // This id exists only in the pad layout; on phones, closing goes through the title
            // bar's return callback.
            case R.id.btn_modify_password_dismiss_dialog:
                dismiss();
                break;
        }
    }

    /**
     * The checks run in order and only the first failure is shown; no request is sent if any check
     * fails. Example: old "abc1" and new "abc1", both valid, stop at the equality check even when
     * the confirmation also matches, so the user sees the same-as-old alert rather than nothing.
     */
    private void validateAndSubmit() {
        String oldPwd = oldPasswordInput.getText().toString();
        String newPwd = newPasswordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || StringViewUtil.isInvalidOldPassword(oldPwd)) {
            showOldPasswordEmptyError();
        } else if (TextUtils.isEmpty(newPwd) || StringViewUtil.isInvalidNewPassword(newPwd)) {
            showNewPasswordEmptyError();
        } else if (TextUtils.equals(newPwd, oldPwd)) {
            showSameAsOldError();
        } else if (!TextUtils.equals(newPwd, confirmPwd)) {
            showConfirmMismatchError();
        } else {
            // Only the digests are passed on; the plain-text values stay in this method.
            String md5Old = HashUtil.digest(oldPwd);
            String md5New = HashUtil.digest(newPwd);
            startPasswordRequest(md5Old, md5New);
        }
    }

    private void startPasswordRequest(String md5Old, String md5New) {
        // Needs both a network and a logged-in user; otherwise it shows the network error and the
        // button stays clickable.
        if (ApiClient.isNetworkAvailable() && BaseApplication.instance.getUserInfo() != null) {
            commitButton.setClickable(false);
            // The request runs off the main thread; requestChangePassword reads the user's token
            // again there.
            BaseApplication.instance.executor.execute(() -> requestChangePassword(md5Old, md5New));
        } else {
            activity.showNetworkError();
        }
    }

    private void requestChangePassword(String md5Old, String md5New) {
        try {
            // The body is handed to ChangePasswordWorker.parse; this fragment reacts to the
            // outcome only in onChangePWDResponse.
            ApiClient.changePassword(requestTag, BaseApplication.instance.getUserInfo().token, md5Old, md5New, new ApiCallback() {
                @Override
                public void onSuccess(String body, Map<String, String> params) {
                    ChangePasswordWorker.parse(body, params);
                }

                @Override
                public void onError(Throwable t) {
                    activity.showNetworkError();
                    enableCommitButton();
                }
            });
        } catch (Exception e) {
            // A failure while starting the request is logged. The activity may have been detached
            // meanwhile, so it is checked first, and the button is re-enabled on the UI thread
            // because this runs on the executor.
            ErrorLogger.log(e);
            if (activity != null) {
                activity.showNetworkError();
                activity.runOnUiThread(() -> enableCommitButton());
            }
        }
    }

    private void enableCommitButton() {
        commitButton.setClickable(true);
    }

    /**
     * Each show method sets the text and then schedules its own hide. The old-password and
     * new-password variants use the same string but different alert views.
     */
    private void showNewPasswordEmptyError() {
        showNewAlert(getResources().getString(R.string.sts_12016));
        scheduleHideNewAlert();
    }

    private void showSameAsOldError() {
        showNewAlert(getResources().getString(R.string.sts_12035));
        scheduleHideNewAlert();
    }

    private void showConfirmMismatchError() {
        showNewAlert(getResources().getString(R.string.sts_12015));
        scheduleHideNewAlert();
    }

    private void showOldPasswordEmptyError() {
        showModAlert(getResources().getString(R.string.sts_12016));
        scheduleHideModAlert();
    }

    private void showModAlert(String message) {
        // Drops the pending hide of this alert so it stays for the full alert_dismiss_time.
        handler.removeCallbacks(hideModAlertTask);
        modAlertIcon.setVisibility(View.VISIBLE);
        modAlertText.setVisibility(View.VISIBLE);
        StringViewUtil.setText(modAlertText, message);
    }

    /**
     * Because showModAlert first removes any pending hide, a repeated error restarts the timer.
     * Example: if alert_dismiss_time were 3000 ms, errors at 0 and 1000 ms hide the alert at 4000
     * ms, not 3000.
     */
    private void scheduleHideModAlert() {
        Resources res = getResources();
        int duration = res.getInteger(R.integer.alert_dismiss_time);
        handler.postDelayed(hideModAlertTask, duration);
    }

    private void hideModAlert() {
        // Null checks cover the task running when the views are not bound.
        if (modAlertIcon != null) modAlertIcon.setVisibility(View.GONE);
        if (modAlertText != null) modAlertText.setVisibility(View.GONE);
    }

    private void showNewAlert(String message) {
        handler.removeCallbacks(hideNewAlertTask);
        newAlertIcon.setVisibility(View.VISIBLE);
        newAlertText.setVisibility(View.VISIBLE);
        StringViewUtil.setText(newAlertText, message);
    }

    private void scheduleHideNewAlert() {
        Resources res = getResources();
        int duration = res.getInteger(R.integer.alert_dismiss_time);
        handler.postDelayed(hideNewAlertTask, duration);
    }

    private void hideNewAlert() {
        if (newAlertIcon != null) newAlertIcon.setVisibility(View.GONE);
        if (newAlertText != null) newAlertText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it is in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
        super.onCreate(savedInstanceState);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        handler = new Handler();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogUtil.initDialogFragment(this, true);
        View view = inflater.inflate(R.layout.dialog_modify_password, container, false);
        bindViews(view);
        setupClickListeners();
        // Touches on the root hide the keyboard; returning true consumes them.
        view.setOnTouchListener((v, event) -> handleViewTouch(v, event));
        // Registered when the view is built and unregistered in onDestroyView, so an answer that
        // arrives while the app is in the background is still heard.
        EventBus.getDefault().register(this);
        return view;
    }

    private boolean handleViewTouch(View v, MotionEvent event) {
        ClickUtil.hideSoftInput(activity);
        return true; // intercept all touches
    }

    @Override
    public void onDestroy() {
        // Cancels any change request still tagged with this fragment's requestTag.
        BaseApplication.instance.cancelRequests(requestTag);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Drops every pending hide task, so an alert visible at stop stays visible until it is
        // next shown or hidden.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
