/*
 * Builds a horizontal title bar from a layout and lets its owner set the text, the back action and
 * a light or dark style.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.touchv.aLKlFr.R;

/**
 * The title bar of a page: a back button and the title.
 */
public class PopupFragmentTitle extends LinearLayout {
    private final TextView titleText;
    private ReturnCallback returnCallback;

    public PopupFragmentTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot is true, so the layout's views become children of this bar and can be found
        // by id right after.
        LayoutInflater.from(context).inflate(R.layout.view_popup_fragment_title, this, true);
        titleText = findViewById(R.id.tv_ptf_title);
        findViewById(R.id.btn_ptf_return).setOnClickListener(v -> {
            // With no callback set, a click on the back button does nothing.
            if (returnCallback != null) returnCallback.onPTFReturn();
        });
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setPTFReturnCallback(ReturnCallback callback) {
        returnCallback = callback;
    }

    /**
     * Inside the micro library the bar takes the host's style: 1 dark, anything else light.
     */
    public void initStyle(boolean microLib, int style) {
        // Dark needs both conditions: microLib true with style 1 is dark, while microLib false
        // with style 1 stays light.
        boolean dark = microLib && style == 1;
        setBackgroundColor(dark ? Color.parseColor("#2F4F6F") : Color.parseColor("#F2F2F2"));
        titleText.setTextColor(dark ? Color.WHITE : Color.parseColor("#222222"));
    }

    public interface ReturnCallback {
        void onPTFReturn();
    }
}
