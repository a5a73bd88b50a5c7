/*
 * Bottom dialog offering camera, photo album or cancel for changing the user's avatar. A camera or
 * photo tap goes to the HeadPickListener, and then every tap dismisses the dialog.
 */
package com.bravano.vvportal.personal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.util.DialogUtil;
import com.bravano.vvportal.util.ClickUtil;

public class ChangeHeaderDialog extends BaseDialogFragment implements View.OnClickListener {

    private View cameraButton, photoButton, cancelButton;
    private HeadPickListener headPickListener;

    private void bindViews(View v) {
        cameraButton = v.findViewById(R.id.btn_head_dialog_camera);
        photoButton = v.findViewById(R.id.btn_head_dialog_photo);
        cancelButton = v.findViewById(R.id.btn_head_dialog_cancel);
    }

    public static ChangeHeaderDialog newInstance() {
        return new ChangeHeaderDialog();
    }

    private void setButtonsClickable(boolean clickable) {
        cameraButton.setClickable(clickable);
        photoButton.setClickable(clickable);
        cancelButton.setClickable(clickable);
    }

    private void setListeners() {
        cameraButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The buttons are made clickable again after their listeners are set.
        setButtonsClickable(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onHostAttached(Context context) {
    }

    public void setHeadPickListener(HeadPickListener headPickListener) {
        this.headPickListener = headPickListener;
    }

    @Override
    public void onStop() {
        super.onStop();
        // DialogUtil is given the dialog each time the fragment stops.
        DialogUtil.setPhoneWindow(getDialog());
    }

    @Override
    public void onClick(View v) {
        // A tap that comes too quickly after the last one is ignored, and the dialog stays open.
        if (ClickUtil.isFastClick())
            return;
        int id = v.getId();
        if (id == R.id.btn_head_dialog_camera) {
            // A listener must be set before a camera or photo tap, or this throws
            // NullPointerException.
            headPickListener.onCameraClick();

        } else if (id == R.id.btn_head_dialog_photo) {
            headPickListener.onPhotoClick();
        }
        // Cancel, and any other view with this listener, only dismisses.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dialog_fragment_theme_no_full_screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dialog setup runs before the layout is inflated.
        DialogUtil.initDialogFragment(this, true);
        View v = inflater.inflate(R.layout.dialog_change_header, container, false);
        bindViews(v);
        setListeners();
        // swallow clicks on the dialog background
        v.setOnClickListener(view -> {});
        return v;
    }

    public interface HeadPickListener {
        void onCameraClick();

        void onPhotoClick();
    }
}
