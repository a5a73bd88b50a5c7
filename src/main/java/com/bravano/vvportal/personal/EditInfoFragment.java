/*
 * Shows the signed-in user's profile fields as rows and opens a picker or editor dialog when a row
 * is tapped. Each picker reports back through an EventBus event, which this fragment turns into a
 * UserEditTask.submit call with a field code and value. The outcome comes back as a local
 * broadcast handled by EditInfoReceiver, which refreshes the changed row from BaseApplication's
 * user info and notifies the EditInfoCallback. Avatar changes go another way: permission request,
 * PictureSelector with crop, onActivityResult, then a downsampled decode and save before
 * submitting. The broadcast receiver lives from onCreate to onDestroy, while the EventBus
 * subscription lives only from onCreateView to onDestroyView.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.touchv.aLKlFr.R;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.callback.FragmentCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.helper.BitmapUtil;
import com.bravano.vvportal.helper.CoverUtil;
import com.bravano.vvportal.helper.DateUtil;
import com.bravano.vvportal.helper.NetworkUtil;
import com.bravano.vvportal.helper.PermissionHelper;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.image.PickerImageEngine;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.network.ApiResponse;
import com.bravano.vvportal.personal.event.DatePickedEvent;
import com.bravano.vvportal.personal.event.GenderPickedEvent;
import com.bravano.vvportal.personal.event.ModifyNameEvent;
import com.bravano.vvportal.personal.event.ProvinceSelectedEvent;
import com.bravano.vvportal.task.user.UserEditTask;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.util.ClickUtil;
import com.bravano.vvportal.util.StringViewUtil;
import com.yanzhenjie.permission.RequestExecutor;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditInfoFragment extends BaseFragment implements View.OnClickListener, ChangeHeaderDialog.HeadPickListener {

    private PopupFragmentTitle titleBar;

    private View modifyPasswordView;
    private View divider1View;
    private View divider2View;

    private View headRow;
    private CircleImageView headImage;

    private View accountRow;
    private TextView accountText;

    private View birthdayRow;
    private TextView birthdayText;

    private View provinceRow;
    private TextView provinceText;

    private View genderRow;
    private TextView genderText;

    private View nickNameRow;
    private TextView nickNameText;

    private View stuNumRow;
    private TextView stuNumText;
    private View stuNameRow;
    private TextView stuNameText;

    private HostActivity hostActivity;
    private Unbinder unbinder;
    private FragmentManager fragmentManager;
    private EditInfoReceiver receiver;
    private FragmentCallback headCallback;
    private EditInfoCallback listener;
    private String tag;

    /**
     * Read once in onCreate to choose which rows onCreateView shows; loadHeadImage and the
     * head-row click ask NetworkUtil.isGuest again instead of using this field.
     */
    private boolean isGuest;
    /**
     * Avatar edge in pixels, used both as the crop size for the picker and as the divisor when
     * cropHeadImage picks a sample size.
     */
    private int avatarSize;
    /**
     * Province names in display order; a stored province value n is shown as provinces[n - 1], and
     * 0 or less means none, so the lookup code here and onProvincePicked share this one-based
     * offset.
     */
    private String[] provinces;

    public static EditInfoFragment newInstance() {
        return new EditInfoFragment();
    }

    @Override
    protected void onHostAttached(Context context) {
        // The cast throws ClassCastException under any other activity type, and most methods below
        // call hostActivity without a null check.
        hostActivity = (HostActivity) getActivity();
    }

    @Override
    public void onDetach() {
        hostActivity = null;

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isGuest = NetworkUtil.isGuest();

        // Adding the current time makes the tag unique to this instance, so cancelRequests(tag) in
        // onDestroy cancels only this instance's requests.
        tag = getClass().getSimpleName() + System.currentTimeMillis();

        // Relies on onHostAttached having already set hostActivity; because this is the activity's
        // manager, the dialog tags used below such as "frag_head" and "frag_mod_nick_name" are
        // looked up at activity level.
        fragmentManager = hostActivity.getSupportFragmentManager();

        avatarSize = hostActivity.getResources().getDimensionPixelSize(R.dimen.personal_iv_user_head_size);

        provinces = hostActivity.getResources().getStringArray(R.array.province);

        // The receiver registered here is unregistered in onDestroy, so broadcasts keep arriving
        // after the view is gone.
        registerReceiver();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_info, container, false);
        // The Unbinder kept here is released in onDestroyView; the views themselves are found by
        // hand in bindViews.
        unbinder = ButterKnife.bind(this, view);

        bindViews(view);

        bindListeners();

        // Must follow bindViews, since it writes into the text views found there.
        refreshUserInfo();

        // If a ChangeHeaderDialog is already registered under "frag_head", its pick listener is
        // pointed back at this instance so photo and camera clicks still arrive here.
        attachHeadCallback();

        // Guests get no head row and neither of the two dividers around it.
        if (isGuest) {
            headRow.setVisibility(View.GONE);
            divider1View.setVisibility(View.GONE);
            divider2View.setVisibility(View.GONE);
        } else {
            headRow.setVisibility(View.VISIBLE);
            divider1View.setVisibility(View.VISIBLE);
            divider2View.setVisibility(View.VISIBLE);

            loadHeadImage();
        }

        // Returning true consumes every touch that reaches the root, so taps on empty space do not
        // fall through to views beneath this fragment.
        view.setOnTouchListener((v, event) -> true);

        // Subscribed here and unsubscribed in onDestroyView, so picker events are only handled
        // while the view exists.
        EventBus.getDefault().register(this);

        return view;
    }

    private void attachHeadCallback() {
        Fragment fragmentHead = fragmentManager.findFragmentByTag("frag_head");
        if (fragmentHead != null) ((ChangeHeaderDialog) fragmentHead).setHeadPickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);

        unbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        BroadcastHelper.unregisterLocalReceiver(receiver);

        BaseApplication.instance.cancelRequests(tag);

        super.onDestroy();
    }

    private void bindViews(View view) {
        titleBar = view.findViewById(R.id.pft_edit_info);

        modifyPasswordView = view.findViewById(R.id.rl_edit_info_modify_password);
        divider1View = view.findViewById(R.id.bl3);
        divider2View = view.findViewById(R.id.bl2);

        headRow = view.findViewById(R.id.rl_edit_info_head);
        headImage = view.findViewById(R.id.iv_edit_info_head);
        accountRow = view.findViewById(R.id.rl_edit_info_account);
        accountText = view.findViewById(R.id.tv_edit_info_account);

        birthdayRow = view.findViewById(R.id.rl_edit_info_birthday);
        birthdayText = view.findViewById(R.id.tv_edit_info_birthday);

        provinceRow = view.findViewById(R.id.rl_edit_info_province);
        provinceText = view.findViewById(R.id.tv_edit_info_province);

        genderRow = view.findViewById(R.id.rl_edit_info_gender);
        genderText = view.findViewById(R.id.tv_edit_info_gender);

        nickNameRow = view.findViewById(R.id.rl_edit_info_nick_name);
        nickNameText = view.findViewById(R.id.tv_edit_info_nick_name);

        stuNumRow = view.findViewById(R.id.rl_edit_info_stu_num);
        stuNumText = view.findViewById(R.id.tv_edit_info_stu_num);
        stuNameRow = view.findViewById(R.id.rl_edit_info_stu_name);
        stuNameText = view.findViewById(R.id.tv_edit_info_stu_name);
    }

    private void bindListeners() {
        nickNameRow.setOnClickListener(this);
        birthdayRow.setOnClickListener(this);
        genderRow.setOnClickListener(this);
        provinceRow.setOnClickListener(this);
        modifyPasswordView.setOnClickListener(this);
        headRow.setOnClickListener(this);
        accountRow.setOnClickListener(this);
        stuNumRow.setOnClickListener(this);
        stuNameRow.setOnClickListener(this);

        // The title bar's return action goes to headCallback, if one has been set.
        titleBar.setPTFReturnCallback(this::onHeadPickerBack);

        // The title bar style depends on whether the host is a MicroLibActivity and on the host's
        // theme.
        titleBar.initStyle(hostActivity instanceof MicroLibActivity, hostActivity.getThemeStyle());
    }

    /**
     * Called from onCreateView for non-guests and again after a head edit succeeds; a signed-in
     * user with no user info keeps whatever image is already shown.
     */
    public void loadHeadImage() {
        //访客模式 加载默认头像
        if (NetworkUtil.isGuest()) {
            headImage.setImageResource(R.mipmap.ic_dict_user_logo);
        } else {
            //登录模式
            if (BaseApplication.instance.getUserInfo() != null) {
                String headPath = ImageLoader.getHeadPath();

                ImageLoader.loadHead(CoverUtil.getHeadOptions(), this, headImage, headPath);
            }
        }
    }

    private void registerReceiver() {
        // Only the two actions below are delivered to EditInfoReceiver.
        receiver = new EditInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("edit_info_fail");
        filter.addAction("edit_info_success");
        BroadcastHelper.registerLocalReceiver(receiver, filter);
    }

    @Override
    public void onClick(View view) {
        // Every row is inert with no user info or while accountStatus is 2, and ClickUtil drops
        // rapid repeat taps so a dialog is not opened twice.
        if (BaseApplication.instance.getUserInfo() == null) return;
        // 账号状态为2时不可编辑
        if (BaseApplication.instance.getUserInfo().accountStatus == 2) return;

        if (ClickUtil.isFastClick()) return;

        String tempString;
        int editType;
        switch (view.getId()) {
            case R.id.rl_edit_info_modify_password:
                showPasswordEditor();
                break;

            case R.id.rl_edit_info_account:
                hostActivity.openAccountBinding();
                break;

            case R.id.rl_edit_info_birthday:
                showDatePicker();
                break;

            case R.id.rl_edit_info_gender:
                showGenderPicker();
                break;

            case R.id.rl_edit_info_head:
                // Checked again at click time because guest status is read live here rather than
                // from isGuest.
                if (NetworkUtil.isGuest()) {
                    return;
                }
                showHeadPicker();
                break;

            case R.id.rl_edit_info_nick_name:
                // Nickname, student number and student name share one editor; the editType given
                // (1, 3 or 4) matches the only event types onNickNameMod acts on.
                tempString = BaseApplication.instance.getUserInfo().nickName;
                editType = 1;
                showNickNameEditor(tempString, editType);
                break;

            case R.id.rl_edit_info_province:
                showProvincePicker();
                break;

            case R.id.rl_edit_info_stu_num:
                tempString = BaseApplication.instance.getUserInfo().studentNumber;
                editType = 3;
                showNickNameEditor(tempString, editType);
                break;

            case R.id.rl_edit_info_stu_name:
                tempString = BaseApplication.instance.getUserInfo().studentName;
                editType = 4;
                showNickNameEditor(tempString, editType);
                break;

        }
    }

    private void showProvincePicker() {
        // The 1 passed to each picker comes back as the event type, and each handler below acts
        // only on type 1; GenderPickerDialog also uses it to preselect from the user's gender
        // rather than the baby's.
        ProvincePickerFragment.newInstance(1).show(fragmentManager, "frag_province_picker");
    }

    private void showGenderPicker() {
        GenderPickerDialog.newInstance(1).show(fragmentManager, "frag_gender_picker");
    }

    private void showDatePicker() {
        // The stored birthday is given as the picker's starting date.
        DatePickerDialog.newInstance(BaseApplication.instance.getUserInfo().birthday, 1).show(fragmentManager, "frag_date_picker");
    }

    private void showNickNameEditor(String originalText, int editType) {
        // All three text editors use the tag "frag_mod_nick_name", which dismissNickNameDialog
        // looks up to close the editor after a successful save.
        NickNameFragment.newInstance(originalText, editType).show(fragmentManager, "frag_mod_nick_name");
    }

    private void showPasswordEditor() {
        ModifyPasswordFragment.newInstance().show(fragmentManager, "frag_mod_pwd");
    }

    private void showHeadPicker() {
        ChangeHeaderDialog dialog = ChangeHeaderDialog.newInstance();
        // The listener is set before show so onPhotoClick and onCameraClick come back to this
        // fragment.
        dialog.setHeadPickListener(this);
        dialog.show(fragmentManager, "frag_head");
    }

    @Override
    public void onPhotoClick() {
        // Storage permission leads to openGallery when granted and a toast when denied; the
        // rationale is shown by the host with the executor that continues or cancels the request.
        PermissionHelper.requestStorage(this, this::onStorageRationale, this::onStorageGranted, this::onStorageDenied);
    }

    @Override
    public void onCameraClick() {
        // Camera permission follows the same pattern, leading to openCamera when granted.
        PermissionHelper.requestCamera(this, this::onCameraRationale, this::onCameraGranted, this::onCameraDenied);
    }

    /**
     * Same options as openGallery apart from the source. Both use request code CHOOSE_REQUEST,
     * which onActivityResult expects, and both crop to an avatarSize square.
     */
    private void openCamera() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(false)
                .isZoomAnim(false)
                .previewImage(false)
                .enableCrop(true)
                .cropWH(avatarSize, avatarSize)
                .circleDimmedLayer(true) // 是否圆形裁剪
                .freeStyleCropEnabled(true) // 裁剪框是否可拖拽
                .showCropFrame(false) // 是否显示裁剪矩形
                .showCropGrid(false)     // 是否显示裁剪矩形网格
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)  // 裁剪是否可放大缩小图片
                .imageEngine(PickerImageEngine.INSTANCE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    private void openGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(false)
                .isZoomAnim(false)
                .previewImage(false)
                .enableCrop(true)
                .cropWH(avatarSize, avatarSize)
                .circleDimmedLayer(true) // 是否圆形裁剪
                .freeStyleCropEnabled(true) // 裁剪框是否可拖拽
                .showCropFrame(false) // 是否显示裁剪矩形
                .showCropGrid(false)     // 是否显示裁剪矩形网格
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)  // 裁剪是否可放大缩小图片
                .imageEngine(PickerImageEngine.INSTANCE)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * Hands the executor to the host, whose rationale dialog decides whether the request goes on.
     */
    private void onCameraRationale(final Context context, List<String> permissions, final RequestExecutor executor) {
        hostActivity.showPermissionRationale(R.string.cam_request, context, permissions, executor);
    }

    private void onCameraGranted(List<String> permissions) {
        openCamera();
    }

    private void onCameraDenied(List<String> permissions) {
        hostActivity.showToast(R.string.cam_deny);
    }

    private void onStorageRationale(final Context context, List<String> permissions, final RequestExecutor executor) {
        hostActivity.showPermissionRationale(R.string.sd_request, context, permissions, executor);
    }

    private void onStorageGranted(List<String> permissions) {
        openGallery();
    }

    private void onStorageDenied(List<String> permissions) {
        hostActivity.showToast(R.string.sd_deny);
    }

    /**
     * Bound to the title bar's return action in bindListeners; it does nothing when no
     * headCallback is set.
     */
    private void onHeadPickerBack() {
        if (headCallback != null) headCallback.onReturn();
    }

    public void setHeadCallback(FragmentCallback headCallback) {
        this.headCallback = headCallback;
    }

    public void setEditInfoCallback(EditInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    // Single selection mode yields at most one item; an empty list means nothing
                    // is done.
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (!selectList.isEmpty()) {
                        // With enableCrop on, getCutPath is the cropped file, and that file is
                        // what gets decoded and uploaded.
                        String path = selectList.get(0).getCutPath();
                        cropHeadImage(Uri.fromFile(new File(path)));
                    }
                    break;
            }
        }
    }

    /**
     * Decodes in two passes: first only the bounds to learn the size, then the pixels at a reduced
     * sample size, so a large photo is not loaded at full resolution.
     */
    private void cropHeadImage(Uri uri) {
        try {
            //此处是为了获取原图的长宽而预先进行的解码
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // A fresh stream is opened for each pass because the bounds decode consumes the first
            // one.
            try (InputStream boundsStream = BaseApplication.instance.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null, opts);
            }

            // Averages the integer width and height ratios to the avatar size. With avatarSize 200
            // and a 1000x600 image, (600/200 + 1000/200) / 2 = (3 + 5) / 2 = 4; an image smaller
            // than 200 on both sides gives 0, which BitmapFactory treats like 1, meaning full
            // size.
            int originSize = (opts.outHeight / avatarSize + opts.outWidth / avatarSize) / 2;

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = originSize;

            Bitmap headBitmap;
            try (InputStream headStream = BaseApplication.instance.getContentResolver().openInputStream(uri)) {
                headBitmap = BitmapFactory.decodeStream(headStream, null, opts);
            }

            BitmapUtil.saveHead(headBitmap);

            // A failed decode returns null, and then nothing is submitted; code 4 is the head
            // edit, and its success case in handleEditSuccess reloads the avatar.
            if (headBitmap != null) {
                if (ApiClient.isNetworkAvailable()) {
                    UserEditTask.submit(4, null);
                } else {
                    hostActivity.showNetworkError();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread; types 1, 3 and 4 all forward the event's own field code and value,
     * and any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNickNameMod(ModifyNameEvent event) {
        switch (event.type) {
            case 1://昵称修改
            case 3://学生学号修改
            case 4:
                if (ApiClient.isNetworkAvailable()) UserEditTask.submit(event.editField, event.value);
                else hostActivity.showNetworkError();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDatePicked(DatePickedEvent event) {
        switch (event.type) {
            case 1:
                // Field code 0 carries the birthday; the success broadcast for edit type 0
                // refreshes the birthday row.
                if (ApiClient.isNetworkAvailable()) UserEditTask.submit(0, event.date);
                else hostActivity.showNetworkError();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGenderPicked(GenderPickedEvent event) {
        switch (event.type) {
            case 1:
                // Field code 2 carries the gender value, 1 or 2 as sent by GenderPickerDialog.
                if (ApiClient.isNetworkAvailable()) UserEditTask.submit(2, event.gender);
                else hostActivity.showNetworkError();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProvincePicked(ProvinceSelectedEvent event) {
        switch (event.type) {
            case 1:
                // The one-based position in provinces is what gets sent. A match at provinces[0]
                // sends 1, and an unknown name sends 0, which the display code shows as empty.
                int provinceIndex = 0;

                for (int i = 0; i < provinces.length; i++) {
                    if (event.province.equals(provinces[i])) {
                        provinceIndex = i + 1;
                        break;
                    }
                }

                if (ApiClient.isNetworkAvailable()) UserEditTask.submit(1, provinceIndex);
                else hostActivity.showNetworkError();
                break;
        }
    }

    /**
     * Inner class so it can reach the fragment's views and hostActivity; registered for the whole
     * life from onCreate to onDestroy.
     */
    class EditInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Only results carrying flag 50 are acted on; any other flag, or a missing one
                // read as -1, is ignored for both actions.
                int flag = intent.getIntExtra("KEY_WORKER_FLAG", -1);
                switch (action) {
                    case "edit_info_fail":
                        if (flag == 50) {
                            showLoginError();
                        }
                        break;

                    case "edit_info_success":
                        ApiResponse response = (ApiResponse) intent.getSerializableExtra("KEY_WORKER_DATA");
                        if (flag == 50) {
                            int editType = intent.getIntExtra("KEY_WORKER_DATA_2", -1);
                            // Response code 1 means success; an edit type of -1 means the extra
                            // was absent, and then nothing is refreshed and no toast is shown.
                            if (response.code == 1) {
                                if (editType != -1) {
                                    handleEditSuccess(editType);
                                }
                            } else {
                                handleEditError(response.code);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void handleEditError(int errorCode) {
        // Code 1160 has its own message; every other failing code shows the same message as a
        // failed broadcast.
        if (errorCode == 1160)
            hostActivity.showToast(R.string.sts_15003);
        else
            showLoginError();
    }

    private void showLoginError() {
        hostActivity.showToast(R.string.sts_15002);
    }

    /**
     * Re-reads the changed value from BaseApplication's user info rather than from the broadcast,
     * and shows the success toast for any edit type, known or not, as long as user info exists.
     */
    private void handleEditSuccess(int editType) {
        if (BaseApplication.instance.getUserInfo() != null) {
            switch (editType) {
                case 0:
                    // Zero means no birthday; any other value is taken as epoch milliseconds and
                    // formatted with DateUtil's format.
                    if (BaseApplication.instance.getUserInfo().birthday == 0) {
                        birthdayText.setText("");
                    } else {
                        StringViewUtil.setText(birthdayText, DateUtil.getDateFormat().format(new Date(BaseApplication.instance.getUserInfo().birthday)));
                    }
                    break;

                case 1:
                    // One-based lookup: a stored province of 3 shows provinces[2], and 0 or less
                    // shows empty.
                    StringViewUtil.setText(provinceText, BaseApplication.instance.getUserInfo().province <= 0 ? "" : provinces[BaseApplication.instance.getUserInfo().province - 1]);
                    break;

                case 2:
                    String genderLabel = "";
                    // 1 and 2 are the values GenderPickerDialog sends for its male and female
                    // buttons; any other value shows a blank label.
                    if (BaseApplication.instance.getUserInfo().gender == 1) {
                        genderLabel = getResources().getString(R.string.sts_15010);
                    } else if (BaseApplication.instance.getUserInfo().gender == 2) {
                        genderLabel = getResources().getString(R.string.sts_15013);
                    }
                    genderText.setText(genderLabel);
                    break;

                case 3:
                    if (BaseApplication.instance.getUserInfo().nickName != null) nickNameText.setText(BaseApplication.instance.getUserInfo().nickName);
                    // Closes the shared editor dialog once the save has succeeded.
                    dismissNickNameDialog();
                    if (listener != null) listener.onNickNameChanged();
                    break;

                case 4:
                    loadHeadImage();
                    if (listener != null) listener.onHeadChanged();
                    break;

                // Either student field refreshes both student rows, but the callback reports only
                // the one that changed.
                case 5:
                case 6:
                    //刷新认证信息
                    refreshStuNum();
                    refreshStuName();
                    dismissNickNameDialog();
                    if (listener != null && editType == 5) listener.onStuNumChanged();
                    if (listener != null && editType == 6) listener.onStuNameChanged();
                    break;
            }

            hostActivity.showToast(R.string.sts_15001);
        }
    }

    private void dismissNickNameDialog() {
        // Removed through a transaction on the activity's manager; nothing happens if the editor
        // is no longer there.
        Fragment fragment = fragmentManager.findFragmentByTag("frag_mod_nick_name");
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    private void refreshUserInfo() {
        if (BaseApplication.instance.getUserInfo() == null) return;

        if (BaseApplication.instance.getUserInfo().canModifyPassword()) {
            modifyPasswordView.setVisibility(View.VISIBLE);
        } else {
            modifyPasswordView.setVisibility(View.GONE);
        }

        // Account text takes the primary account first, then the secondary, then either a bind
        // prompt or the account name.
        if (TextUtils.isEmpty(BaseApplication.instance.getUserInfo().primaryAccount)) {
            if (!TextUtils.isEmpty(BaseApplication.instance.getUserInfo().secondaryAccount)) {
                StringViewUtil.setText(accountText, BaseApplication.instance.getUserInfo().secondaryAccount);
            } else {
                // Only here does the row become a green prompt and clickable, and a click then
                // goes to openAccountBinding through onClick; when the secondary account is shown,
                // clickability is left unchanged.
                if (BaseApplication.instance.getUserInfo().canBindAccount() && TextUtils.isEmpty(BaseApplication.instance.getUserInfo().accountName)) {
                    StringViewUtil.setTextResource(accountText, R.string.s0022);
                    accountText.setTextColor(Color.parseColor("#67b214"));
                    accountRow.setClickable(true);
                } else {
                    StringViewUtil.setText(accountText, BaseApplication.instance.getUserInfo().accountName);
                    accountText.setTextColor(Color.parseColor("#8a8a8a"));
                    accountRow.setClickable(false);
                }
            }
        } else {
            StringViewUtil.setText(accountText, BaseApplication.instance.getUserInfo().primaryAccount);
            accountRow.setClickable(false);
        }

        // A null nickname leaves the existing text in place.
        if(BaseApplication.instance.getUserInfo().nickName != null){
            nickNameText.setText(BaseApplication.instance.getUserInfo().nickName);
        }

        if (BaseApplication.instance.getUserInfo().birthday == 0) {
            birthdayText.setText("");
        } else {
            StringViewUtil.setText(birthdayText, DateUtil.getDateFormat().format(new Date(BaseApplication.instance.getUserInfo().birthday)));
        }

        // Same one-based province lookup as in handleEditSuccess.
        StringViewUtil.setText(provinceText, BaseApplication.instance.getUserInfo().province <= 0 ? "" : provinces[BaseApplication.instance.getUserInfo().province - 1]);

        if (BaseApplication.instance.getUserInfo().gender == 1) {
            genderText.setText(getResources().getString(R.string.sts_15010));
        } else if (BaseApplication.instance.getUserInfo().gender == 2) {
            genderText.setText(getResources().getString(R.string.sts_15013));
        } else {
            genderText.setText("");
        }

        //学号、学生姓名
        if (BaseApplication.instance.config.isStudentInfoEnabled() &&
                !BaseApplication.instance.getUserInfo().isStudentInfoHidden()) {
            stuNumRow.setVisibility(View.VISIBLE);
            stuNameRow.setVisibility(View.VISIBLE);
            refreshStuNum();
            refreshStuName();
        } else {
            stuNumRow.setVisibility(View.GONE);
            stuNameRow.setVisibility(View.GONE);
        }
    }

    private void refreshStuNum() {
        // Unlike refreshStuName, a null number leaves the previous text in place rather than
        // clearing it.
        if (BaseApplication.instance.getUserInfo().studentNumber != null) {
            stuNumText.setText(BaseApplication.instance.getUserInfo().studentNumber);
        }
    }

    private void refreshStuName() {
        if (TextUtils.isEmpty(BaseApplication.instance.getUserInfo().studentName)) {
            stuNameText.setText("");
        } else {
            stuNameText.setText(BaseApplication.instance.getUserInfo().studentName);
        }
    }

    /**
     * Implemented by the owner of this fragment, told of each saved change that it may show.
     */
    public interface EditInfoCallback {
        /**
         * Called after a success with edit type 3.
         */
        void onNickNameChanged();

        /**
         * Called after a success with edit type 4, once the avatar has been reloaded.
         */
        void onHeadChanged();

        /**
         * Called after a success with edit type 5.
         */
        void onStuNumChanged();

        /**
         * Called after a success with edit type 6.
         */
        void onStuNameChanged();
    }
}
