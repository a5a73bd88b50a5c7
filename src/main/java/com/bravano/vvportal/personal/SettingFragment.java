/*
 * Settings screen. It shows the guest id, a cache-size text, an animation switch and optional
 * dictionary options. Most button taps are forwarded to the SettingActions callback supplied by
 * the host. Logout is handled here: a confirm dialog leads to onLogoutClick, which disables the
 * button and runs ApiClient.logout on the application executor. The outcome arrives as
 * "setting_logout_success" or "setting_logout_fail" local broadcasts, which LogoutReceiver turns
 * into a toast and, on success, onLogoutSucceeded. setSettingCallback must be called before the
 * view is created, because onCreateView posts notifyViewReady, which calls the callback.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.touchv.aLKlFr.R;

import com.blankj.utilcode.util.SPUtils;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.Constant;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.callback.BaseDialogListener;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.swbtn.SwitchButton;
import com.bravano.vvportal.dict.event.DictFontSizeEvent;
import com.bravano.vvportal.fragment.dialog.LogoutConfirmDialog;
import com.bravano.vvportal.helper.NetworkUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.model.UserData;
import com.bravano.vvportal.net.worker.LogoutWorker;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.util.ClickUtil;
import com.bravano.vvportal.util.StringViewUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private TextView cacheSizeText;
    private TextView guestIdText;

    private View aboutUsButton;
    private View privacyButton;
    private View cacheButton;
    private View agreementButton;
    private View logoutButton;
    private View accountSafeButton;

    /**
     * The stored preference is 1 when checked and 2 when unchecked.
     */
    private SwitchButton animSwitch;

    private HostActivity activity;

    /**
     * Called without null checks from onClick, notifyViewReady and showLogoutSuccess, so it must
     * be set before those run.
     */
    private SettingActions callback;
    private PopupFragmentTitle titleBar;

    /**
     * The child fragment manager, used both to show the logout dialog and to find it again under
     * the tag "ALERT_LOGOUT".
     */
    private FragmentManager fragmentManager;

    // handler
    private Handler handler;

    // dialog listener
    private LogoutDialogListener logoutDialogListener;

    // receiver
    private LogoutReceiver logoutReceiver;

    // 显示词典滑动选项
    private boolean dictSlideEnabled;

    // views（词典滑动选项）
    private View dictSlideGroup;
    private SwitchButton dictSlideSwitch;
    private View dictFontSizeButton;

    /**
     * Optional. Called when the title bar's return is pressed.
     */
    private FragmentCallback refreshCallback;

    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("setting_logout_success")) {
                    ApiResponse apiResponse = (ApiResponse) intent.getSerializableExtra("KEY_WORKER_DATA");
                    // Example outcomes: code 1 shows the success toast and calls
                    // onLogoutSucceeded. Code 1215 returns with no toast and no change to the
                    // button. Any other code shows the failure toast and re-enables the button.
                    if (apiResponse.code == 1) {
                        showLogoutSuccess();
                        return;
                    } else if (apiResponse.code == 1215) {
                        return;
                    }
                    showLogoutFailed();
                }
                // The fail action always shows the failure toast and re-enables the button.
                if (action.equals("setting_logout_fail")) {
                    showLogoutFailed();
                }
            }
        }
    }

    // logout dialog
    private class LogoutDialogListener extends BaseDialogListener {
        @Override
        public void onConfirm(String tag, View view) {
            // Confirming the dialog starts the logout request.
            onLogoutClick();
        }
    }

    /**
     * Runs on every view creation, so the test-page button is always hidden.
     */
    private void hideTestButton(View v) {
        View button = v.findViewById(R.id.btn_test_page);
        button.setVisibility(View.GONE);
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private void setupViews() {
        // A loginType of 2 hides the logout and account-and-safety buttons. Any other value shows
        // them. Both branches set visibility explicitly.
        if (BaseApplication.instance.getUserInfo().loginType == 2) {
            logoutButton.setVisibility(View.GONE);
            accountSafeButton.setVisibility(View.GONE);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
            accountSafeButton.setVisibility(View.VISIBLE);
        }

        // Requires activity to be set, which happens in onHostAttached.
        titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());

        // 动画开关初始化
        setupAnimSwitch();

        // Pressing back in the title bar notifies refreshCallback, if one is set.
        titleBar.setPTFReturnCallback(() -> {
            notifyRefresh();
        });

        setupViewData();
    }

    private void setupDictSlide() {
        // dictSlideEnabled is read once in onCreate. When true, the dictionary switch and the
        // font-size button show and about-us hides. When false, the reverse.
        if (dictSlideEnabled) {
            dictSlideGroup.setVisibility(View.VISIBLE);
            dictFontSizeButton.setVisibility(View.VISIBLE);

            aboutUsButton.setVisibility(View.GONE);
            dictSlideGroup.setVisibility(View.VISIBLE);
            setupDictSlideSwitch();
        } else {
            dictSlideGroup.setVisibility(View.GONE);
            dictFontSizeButton.setVisibility(View.GONE);

            aboutUsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The guest id is taken from guestUser; a null user clears the text. The cache size always
     * starts as "0.00M" until the host calls setCacheSizeText.
     */
    private void setupViewData() {
        UserData user = BaseApplication.instance.guestUser;
        if (user == null) {
            StringViewUtil.setText(guestIdText, null);
        } else {
            String idText = getString(R.string.sts_20008, String.valueOf(user.id));
            StringViewUtil.setText(guestIdText, idText);
        }
        // 缓存大小
        setCacheSizeText("0.00M");
    }

    /**
     * Every button routes to onClick, which dispatches on the view id. The font-size button gets
     * the listener even while it is hidden.
     */
    private void bindClickListeners() {
        aboutUsButton.setOnClickListener(this);
        agreementButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        cacheButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        dictFontSizeButton.setOnClickListener(this);
        accountSafeButton.setOnClickListener(this);
    }

    private void showLogoutDialog() {
        Resources resources = getResources();
        LogoutConfirmDialog dialogFragment = LogoutConfirmDialog.newInstance(
                "ALERT_LOGOUT",
                resources.getString(R.string.sts_12030),
                resources.getString(R.string.sts_12031),
                resources.getString(R.string.sts_14028),
                resources.getString(R.string.sts_14027),
                true,
                true
        );

        // The listener is attached after show(), on this dialog instance. A dialog recreated by
        // the fragment manager does not have it, which is why restoreLogoutDialog sets it again.
        dialogFragment.show(fragmentManager, "ALERT_LOGOUT");
        dialogFragment.setListener(logoutDialogListener);
    }

    private void bindViews(View v) {
        accountSafeButton = v.findViewById(R.id.btn_setting_account_and_safe);
        cacheSizeText = v.findViewById(R.id.tv_setting_cache_size);
        guestIdText = v.findViewById(R.id.tv_guest_id);
        aboutUsButton = v.findViewById(R.id.btn_setting_about_us);
        agreementButton = v.findViewById(R.id.btn_setting_agreement);
        privacyButton = v.findViewById(R.id.btn_setting_privacy);
        cacheButton = v.findViewById(R.id.btn_setting_cache);
        logoutButton = v.findViewById(R.id.btn_setting_logout);
        v.findViewById(R.id.btn_setting_mobile);
        animSwitch = v.findViewById(R.id.sw_setting);
        titleBar = v.findViewById(R.id.pft_setting);

        // 词典滑动选项
        dictSlideGroup = v.findViewById(R.id.group_dict_slide);
        dictSlideSwitch = v.findViewById(R.id.switch_dict_slide);
        dictFontSizeButton = v.findViewById(R.id.btn_setting_dict_font_size);
    }

    private void restoreLogoutDialog() {
        // After recreation, the child manager may already hold the dialog under this tag. The new
        // listener is attached so that confirming still reaches this fragment instance.
        Fragment alertDialog = fragmentManager.findFragmentByTag("ALERT_LOGOUT");
        if (alertDialog != null) {
            ((LogoutConfirmDialog) alertDialog).setListener(logoutDialogListener);
        }
    }

    private void registerLogoutReceiver() {
        logoutReceiver = new LogoutReceiver();

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("setting_logout_success");
        myIntentFilter.addAction("setting_logout_fail");

        BroadcastHelper.registerLocalReceiver(logoutReceiver, myIntentFilter);
    }

    /**
     * Runs on the executor thread started by onLogoutClick. The raw result goes to
     * LogoutWorker.parseLogout. An exception thrown while starting the call is logged, and the
     * failure is shown on the UI thread, but only while the fragment is attached.
     */
    private void doLogout() {
        try {
            ApiClient.logout(null, new ApiCallback() {
                @Override
                public void onSuccess(String result, Map<String, String> errBody) {
                    LogoutWorker.parseLogout(result, errBody);
                }

                @Override
                public void onError(Throwable error) {
                    showLogoutFailed();
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);

            if (activity != null) {
                activity.runOnUiThread(this::showLogoutFailed);
            }
        }
    }

    // 标题栏返回回调
    private void notifyRefresh() {
        if (null != refreshCallback) refreshCallback.onReturn();
    }

    // 退出登录点击
    private void onLogoutClick() {
        // The button is made unclickable before the request so a second tap cannot start a second
        // logout. It becomes clickable again in showLogoutFailed or showLogoutSuccess. When
        // offline, only the network error is shown and the button stays enabled.
        if (ApiClient.isNetworkAvailable()) {
            logoutButton.setClickable(false);
            //开启请求
            BaseApplication.instance.executor.execute(this::doLogout);
        } else {
            activity.showNetworkError();
        }
    }

    // 退出登录失败
    private void showLogoutFailed() {
        logoutButton.setClickable(true);
        activity.showToast(R.string.sts_12004);
    }

    // 退出登陆成功
    private void showLogoutSuccess() {
        logoutButton.setClickable(true);
        activity.showToast(R.string.sts_12003);
        // The host is notified after the toast. callback must be non-null here.
        callback.onLogoutSucceeded();
    }

    private void notifyViewReady() {
        callback.onViewReady();
    }

    @Override
    protected void onHostAttached(Context context) {
        this.activity = (HostActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtil.isFastClick reports as too fast are dropped before any action.
        if (ClickUtil.isFastClick()) return;

        switch (v.getId()) {
            case R.id.btn_setting_about_us:
                //关于我们
                callback.onAboutUsClick();
                break;
            case R.id.btn_setting_account_and_safe:
                callback.onAccountAndSafeClick();
                break;
            case R.id.btn_setting_agreement:
                //服务条款
                callback.onAgreementClick();
                break;
            case R.id.btn_setting_cache:
                //清除缓存
                callback.onCacheClick();
                break;
            case R.id.btn_setting_logout:
                //注销
                showLogoutDialog();
                break;
            case R.id.btn_setting_privacy:
                //隐私协议
                callback.onPrivacyClick();
                break;
            case R.id.btn_setting_dict_font_size:
                // 词典字号
                EventBus.getDefault().post(new DictFontSizeEvent());
                break;
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logoutDialogListener = new LogoutDialogListener();
        // The child manager is obtained here so that restoreLogoutDialog, called a few lines
        // later, can use it.
        fragmentManager = getChildFragmentManager();

        // A Handler created without arguments uses the current thread's Looper. Because onCreate
        // runs on the main thread, its posts run there.
        handler = new Handler();

        // Read once, so the dictionary rows keep this state for the fragment's lifetime.
        dictSlideEnabled = NetworkUtil.isDictSlideEnabled();

        // 恢复退出dialog
        restoreLogoutDialog();

        // 注册退出广播
        registerLogoutReceiver();
    }

    // 修改显示的缓存大小
    public void setCacheSizeText(String cacheSize) {
        StringViewUtil.setText(cacheSizeText, cacheSize);
    }

    private void setupAnimSwitch() {
        // The duration is set to 0 so the initial state is shown without animation. The posted
        // setSwitchAnimDuration restores 300 ms afterwards.
        animSwitch.setAnimationDuration(0);
        if (AppPrefs.getAnimFlag() == 1) {
            animSwitch.setChecked(true);
        } else {
            animSwitch.setChecked(false);
        }
        animSwitch.post(this::setSwitchAnimDuration);

        // The listener is attached after the initial setChecked, so loading the saved state is not
        // written back as a change.
        animSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                AppPrefs.setAnimFlag(isChecked ? 1 : 2));
    }

    private void setupDictSlideSwitch() {
        // Reads the "dict" preference file, falling back to Constant.DICT_SIDE_OPEN_DEF when the
        // key is absent. The write below passes true as SPUtils' commit flag, so it is stored
        // synchronously.
        boolean isOpenSlide = SPUtils.getInstance("dict").getBoolean("4", Constant.DICT_SIDE_OPEN_DEF);
        dictSlideSwitch.setAnimationDuration(0);
        dictSlideSwitch.setChecked(isOpenSlide);
        dictSlideSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> SPUtils.getInstance("dict").put("4", isChecked, true));
        dictSlideSwitch.post(this::setDictSlideAnimDuration);
    }

    private void setSwitchAnimDuration() {
        animSwitch.setAnimationDuration(300);
    }

    private void setDictSlideAnimDuration() {
        dictSlideSwitch.setAnimationDuration(300);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views are bound first, and setupDictSlide runs before setupViews.
        // notifyViewReady is posted so the host hears about it only after onCreateView has
        // returned. The touch listener consumes every touch so taps do not reach views underneath.
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        bindViews(v);
        setupDictSlide();
        setupViews();
        bindClickListeners();

        handler.post(this::notifyViewReady);
        v.setOnTouchListener((v1, event) -> true);
        hideTestButton(v);
        return v;
    }

    /**
     * Host-side actions. onViewReady is called once per view creation, and onLogoutSucceeded after
     * a code-1 logout response.
     */
    public interface SettingActions {

        void onViewReady();
        void onCacheClick();

        void onAboutUsClick();

        void onPrivacyClick();

        void onAgreementClick();

        void onAccountAndSafeClick();


        void onLogoutSucceeded();
    }

    @Override
    public void onDestroy() {
        // Drops a still-pending notifyViewReady post and stops receiving logout broadcasts.
        handler.removeCallbacksAndMessages(null);

        BroadcastHelper.unregisterLocalReceiver(logoutReceiver);

        super.onDestroy();
    }

    public void setRefreshCallback(FragmentCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setSettingCallback(SettingActions setting) {
        callback = setting;
    }
}
