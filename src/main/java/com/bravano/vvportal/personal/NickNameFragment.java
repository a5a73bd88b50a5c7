/*
 * Dialog for editing one name-like field, chosen by a type code passed as an argument; the title,
 * hint and input limits depend on that type. When online, the commit button checks the trimmed
 * text against that type's rules and posts a ModifyNameEvent on EventBus. This dialog neither
 * saves the name nor dismisses itself after posting. A clear button is shown only while the field
 * holds text, and touching outside the field hides the keyboard.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.personal.event.ModifyNameEvent;
import com.bravano.vvportal.network.ApiClient;
import com.bravano.vvportal.util.DialogUtil;
import com.bravano.vvportal.util.StringViewUtil;
import com.bravano.vvportal.util.ClickUtil;

import org.greenrobot.eventbus.EventBus;

public class NickNameFragment extends BaseDialogFragment implements View.OnClickListener {

    private HostActivity activity;

    private EditText nickNameInput;
    private View commitButton;
    private View clearButton;
    private PopupFragmentTitle titleBar;

    private String nickName;
    /**
     * Types 4 and 3 have their own titles and rules. Types 1 and 2 share a title and hint, and
     * type 2 also caps typing at 10 characters. Any other value keeps the default title and hint
     * and follows the general rules.
     */
    private int nameType;

    public static NickNameFragment newInstance(String name, int type) {
        Bundle args = new Bundle();
        args.putString("KEY_NAME", name);
        args.putInt("KEY_TYPE", type);
        NickNameFragment fragment = new NickNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_modify_nick_name, container, false);
        DialogUtil.initDialogFragment(this, true);
        bindViews(rootView);
        // setupListeners runs before initTitleAndHint, so the text watcher sees the prefilled name
        // and shows the clear button.
        setupListeners();
        initTitleAndHint();
        rootView.setOnTouchListener((v, event) -> onRootTouch(v, event));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
        Bundle bundle = getArguments();
        if (bundle != null) {
            nickName = bundle.getString("KEY_NAME");
            nameType = bundle.getInt("KEY_TYPE");
        }
    }

    @Override
    protected void onHostAttached(Context context) {
        // Assumes the host is a HostActivity, and the cast throws otherwise.
        activity = (HostActivity) getActivity();
    }

    private void bindViews(View view) {
        nickNameInput = view.findViewById(R.id.et_modify_nick_name);
        commitButton = view.findViewById(R.id.btn_modify_nick_name_commit);
        titleBar = view.findViewById(R.id.pft_mod_nick_name);
        clearButton = view.findViewById(R.id.btn_delete_mnn);
    }

    private void setupListeners() {
        titleBar.setPTFReturnCallback(this::dismiss);
        commitButton.setOnClickListener(this);
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space, so the input row does not
                // shift as text appears or disappears.
                if (TextUtils.isEmpty(nickNameInput.getText().toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton.setOnClickListener(this);
    }

    private void initTitleAndHint() {
        titleBar.initStyle(activity instanceof MicroLibActivity, activity.getThemeStyle());
        // type 4: student name, type 3: student number
        if (nameType == 4) {
            titleBar.setTitle(R.string.stu_name2);
        } else if (nameType == 3) {
            titleBar.setTitle(R.string.stu_num);
            nickNameInput.setHint(R.string.sts_15018_2);
        } else if (nameType == 2 || nameType == 1) {
            titleBar.setTitle(R.string.sts_15011);
            nickNameInput.setHint(R.string.sts_15018);
        }
        if (!TextUtils.isEmpty(nickName)) {
            nickNameInput.setText(nickName);
            // Moves the cursor to the end of the prefilled text.
            nickNameInput.setSelection(nickName.length());
        }

        if (nameType == 2) {
            // Only type 2 limits typing. The 42-character check in submitNickName still applies at
            // commit to every type except 3 and 4.
            nickNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogUtil.setPhoneWindow(getDialog());
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // A tap is dropped when isFastClick returns true, which screens out repeated taps.
        if (ClickUtil.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_modify_nick_name_commit:
                submitNickName();
                break;
            case R.id.btn_delete_mnn:
                nickNameInput.getText().clear();
                clearButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void submitNickName() {
        // Offline, only the network error shows, and no validation runs.
        if (ApiClient.isNetworkAvailable()) {
            ClickUtil.hideSoftInput(activity);
            String newName = nickNameInput.getText().toString().trim();

            // An empty entry is allowed for types 3 and 4, so those fields can be cleared; other
            // types must not be empty. For type 3, the empty string still has to pass
            // isValidStudentNumber below.
            if (TextUtils.isEmpty(newName)) {
                if (nameType == 3 || nameType == 4) {
                    newName = "";
                } else {
                    activity.showToast(R.string.sts_15019);
                    return;
                }
            }

            // Length counts the chars of the trimmed text. Types 3 and 4 allow 20 and all others
            // allow 42, so a 21-character student name is rejected with stu_name_regex.
            if (nameType == 3) {
                if (newName.length() > 20 || !StringViewUtil.isValidStudentNumber(newName)) {
                    activity.showToast(R.string.stu_num_regex);
                    return;
                }
            } else if (nameType == 4) {
                if (newName.length() > 20) {
                    activity.showToast(R.string.stu_name_regex);
                    return;
                }
            } else {
                if (newName.length() > 42) {
                    activity.showToast(R.string.sts_15012);
                    return;
                }
            }

            // The event's third value is 5 for type 3, 6 for type 4 and 3 for every other type.
            if (nameType == 3) {
                EventBus.getDefault().post(new ModifyNameEvent(newName, nameType, 5));
            } else if (nameType == 4) {
                EventBus.getDefault().post(new ModifyNameEvent(newName, nameType, 6));
            } else {
                EventBus.getDefault().post(new ModifyNameEvent(newName, nameType, 3));
            }
        } else {
            activity.showNetworkError();
        }
    }

    private boolean onRootTouch(View v, MotionEvent event) {
        // Any touch that reaches the root hides the keyboard and is consumed.
        ClickUtil.hideSoftInput(activity);
        return true;
    }
}
