/*
 * A dialog with a two-button radio group for choosing male (1) or female (2), preselected from the
 * baby's gender for type 2 and from the user's gender otherwise. Checking a button only updates
 * selectedGender, while tapping the title posts a GenderPickedEvent with that value and the type,
 * then closes the dialog. Tapping the background closes it without posting anything.
 */
package com.bravano.vvportal.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.baby.entity.BabyInfo;
import com.bravano.vvportal.personal.event.GenderPickedEvent;
import com.bravano.vvportal.util.ClickUtil;
import com.bravano.vvportal.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;

public class GenderPickerDialog extends BaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView genderTitleText;
    private RadioGroup genderRadio;

    /**
     * 0 when no arguments were set; any value other than 2 makes initGender read the user's
     * gender.
     */
    private int dialogType;

    /**
     * Holds 1 or 2 once initGender has run; it is what the posted event carries.
     */
    private int selectedGender;

    public static GenderPickerDialog newInstance(int type) {
        GenderPickerDialog fragmentGenderPicker = new GenderPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TYPE", type);
        fragmentGenderPicker.setArguments(bundle);
        return fragmentGenderPicker;
    }

    @Override
    protected void onHostAttached(Context context) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);

        Bundle bundle = getArguments();
        if (bundle != null) {
            dialogType = bundle.getInt("KEY_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DialogUtil.initDialogFragment(this, true);
        View v = inflater.inflate(R.layout.dialog_gender_picker, container, false);

        bindViews(v);
        // Runs before setListeners, so the check calls in initGender do not reach
        // onCheckedChanged; initGender sets selectedGender itself for that reason.
        initGender();
        setListeners();

        // A tap on the background dismisses without posting, so no change is saved.
        v.setOnClickListener(this::onBackgroundClick);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        DialogUtil.setPhoneWindow(getDialog());
    }

    private void bindViews(View v) {
        genderTitleText = v.findViewById(R.id.tv_gender_picker_title);
        genderRadio = v.findViewById(R.id.gender_radio);
    }

    private void initGender() {
        boolean male = false;
        // A missing baby, or any gender other than 1, including unset, preselects female, so
        // confirming without a change sends 2.
        if (dialogType == 2) {
            BabyInfo baby = BaseApplication.instance.baby;
            if (baby != null && baby.gender == 1) {
                male = true;
            }
        } else {
            male = BaseApplication.instance.getUserInfo().gender == 1;
        }

        if (male) {
            genderRadio.check(R.id.gender_male);
            selectMale();
        } else {
            genderRadio.check(R.id.gender_female);
            selectFemale();
        }
    }

    private void selectMale() {
        selectedGender = 1;
    }

    private void selectFemale() {
        selectedGender = 2;
    }

    private void onBackgroundClick(View v) {
        dismiss();
    }

    private void setListeners() {
        genderRadio.setOnCheckedChangeListener(this);
        genderTitleText.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves selectedGender unchanged.
        switch (checkedId) {
            case R.id.gender_male:
                selectMale();
                break;

            case R.id.gender_female:
                selectFemale();
                break;

        }
    }

    /**
     * The title text is the only view sending clicks here. Every click, apart from a fast repeat,
     * posts the current selection and then calls dismiss.
     */
    @Override
    public void onClick(View view) {
        if (ClickUtil.isFastClick()) return;

        switch (view.getId()) {
            default:
                EventBus.getDefault().post(new GenderPickedEvent(selectedGender, dialogType));
                dismiss();
                break;
        }
    }
}
