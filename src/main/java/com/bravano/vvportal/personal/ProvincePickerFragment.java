/*
 * Dialog that lists provinces from the R.array.province string array. Tapping a row only updates
 * the selected-province text; tapping the title posts a ProvinceSelectedEvent with that text and
 * the picker type passed to newInstance, then dismisses. The initial selection comes from saved
 * state, else from the user's stored province number used as a 1-based index into the array, else
 * from the first entry. A click on the root view dismisses without posting.
 */
package com.bravano.vvportal.personal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.anim.FadeItemAnimator;
import com.bravano.vvportal.personal.event.ProvinceSelectedEvent;
import com.bravano.vvportal.recyclerview.adapter.ProvinceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ProvinceViewHolder;
import com.bravano.vvportal.util.DialogUtil;
import com.bravano.vvportal.util.StringViewUtil;
import com.bravano.vvportal.util.ClickUtil;

import org.greenrobot.eventbus.EventBus;

public class ProvincePickerFragment extends BaseDialogFragment implements View.OnClickListener, ProvinceViewHolder.ProvinceSelectListener {
    /**
     * Argument key for the picker type, read in onCreate; pickerType stays 0 if there are no
     * arguments.
     */
    private static final String KEY_TYPE = "KEY_TYPE";

    private TextView titleView;
    private TextView selectedProvinceView;
    private RecyclerView provinceList;

    private Activity activity;

    /**
     * Returned unchanged inside the ProvinceSelectedEvent.
     */
    private int pickerType;
    /**
     * The same array the adapter shows; scrollToProvince searches it by name.
     */
    private String[] provinces;

    public static ProvincePickerFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        ProvincePickerFragment fragment = new ProvincePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View rootView) {
        titleView = rootView.findViewById(R.id.tv_province_picker_title);
        selectedProvinceView = rootView.findViewById(R.id.tv_province_picker_province);
        provinceList = rootView.findViewById(R.id.rv_province_picker);
    }

    private void setupClickListeners() {
        titleView.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed name, not an index, under "data"; setupRecycler reads it back when
        // the fragment is recreated.
        outState.putString("data", selectedProvinceView.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The phone window layout is applied on every device, pads included.
        DialogUtil.setPhoneWindow(getDialog());
    }

    @Override
    protected void onHostAttached(Context context) {
        activity = getActivity();
    }

    @Override
    public void onProvinceSelected(String province, String provinceCode) {
        // The code is ignored; only the name is shown, and that name is later posted.
        StringViewUtil.setText(selectedProvinceView, province);
    }

    @Override
    public void onClick(View view) {
        if (ClickUtil.isFastClick()) return;
        // Posts whatever text is shown, which is the initial selection if the user never tapped a
        // row.
        EventBus.getDefault().post(new ProvinceSelectedEvent(selectedProvinceView.getText().toString(), pickerType));
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
        Bundle args = getArguments();
        if (args != null)
            pickerType = args.getInt(KEY_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DialogUtil.initDialogFragment(this, true);
        View view = inflater.inflate(R.layout.dialog_province_picker, container, false);
        bindViews(view);
        setupRecycler(savedInstanceState);
        setupClickListeners();
        view.setOnClickListener(v -> onBackgroundClick(v));
        return view;
    }

    private void onBackgroundClick(View view) {
        dismiss();
    }

    private void setupRecycler(Bundle savedInstanceState) {
        provinceList.setHasFixedSize(true);
        // Uses the activity captured in onHostAttached as the layout manager's context.
        provinceList.setLayoutManager(new LinearLayoutManager(activity));
        String[] provinceList = getResources().getStringArray(R.array.province);
        this.provinces = provinceList;
        ProvinceAdapter adapter = new ProvinceAdapter(activity, provinceList, this, false);
        this.provinceList.setItemAnimator(new FadeItemAnimator());
        this.provinceList.setAdapter(adapter);

        String initialProvince;
        if (savedInstanceState != null) {
            initialProvince = savedInstanceState.getString("data");
        } else if (BaseApplication.instance.getUserInfo().province - 1 >= 0 && BaseApplication.instance.getUserInfo().province - 1 < provinceList.length) {
            initialProvince = provinceList[BaseApplication.instance.getUserInfo().province - 1];
        } else {
            initialProvince = provinceList[0];
        }
        // A saved value may be null or empty; in that case the text view is left as it is.
        if (!TextUtils.isEmpty(initialProvince)) {
            StringViewUtil.setText(selectedProvinceView, initialProvince);
        }
        // The scroll is posted so it runs after the newly attached adapter has been laid out.
        this.provinceList.post(() -> scrollToProvince(initialProvince));
    }

    private void scrollToProvince(String province) {
        // Compares every entry and scrolls to the position one past each match, so with duplicate
        // names the last match wins, and with no match nothing scrolls.
        for (int i = 0; i < this.provinces.length; i++) {
            if (this.provinces[i].equals(province)) {
                this.provinceList.scrollToPosition(i + 1);
            }
        }
    }
}
