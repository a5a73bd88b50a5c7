/*
 * Shows a date picker in a dialog fragment. newInstance puts the date and type in the fragment
 * arguments, which survive recreation; onCreate reads the type and onCreateView the start date. A
 * click on the title confirms the pick: it posts a DatePickedEvent and dismisses the dialog.
 */
package com.bravano.vvportal.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.personal.event.DatePickedEvent;
import com.bravano.vvportal.util.ClickUtil;
import com.bravano.vvportal.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;

/**
 * Birthday picker. It starts on the given date (today when 0); a tap on its title posts a
 * DatePickedEvent with the picked day's millis and the type passed to newInstance.
 */
public class DatePickerDialog extends BaseDialogFragment implements View.OnClickListener {
    private DatePicker datePicker;
    /**
     * Copied from the arguments in onCreate and sent back in the event, so the receiver knows
     * which request the date answers.
     */
    private int dialogType;

    public static DatePickerDialog newInstance(long birthday, int type) {
        Bundle bundle = new Bundle();
        bundle.putLong("KEY_DATE", birthday);
        bundle.putInt("KEY_TYPE", type);
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Nothing to hook here, because the result goes out through EventBus and not through the host.
     */
    @Override
    protected void onHostAttached(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
        dialogType = requireArguments().getInt("KEY_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogUtil.initDialogFragment(this, true);
        View v = inflater.inflate(R.layout.dialog_date_picker, container, false);
        datePicker = v.findViewById(R.id.dp_date_picker);
        Calendar c = Calendar.getInstance();
        long date = requireArguments().getLong("KEY_DATE");
        // 0 means no date, so the calendar stays at today.
        if (date != 0) c.setTimeInMillis(date);
        // With a null listener nothing reacts to scrolling; the picker's values are read only on
        // click.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        v.findViewById(R.id.tv_date_picker_title).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are ignored, so the event is not posted twice.
        if (ClickUtil.isFastClick()) return;
        Calendar c = Calendar.getInstance();
        // clear zeroes the time fields, so the millis are local midnight of the picked day and are
        // the same whatever time it is now.
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        EventBus.getDefault().post(new DatePickedEvent(c.getTimeInMillis(), dialogType));
        dismiss();
    }
}
