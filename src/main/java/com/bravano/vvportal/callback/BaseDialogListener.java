package com.bravano.vvportal.callback;

import android.view.View;

/**
 * Answers a confirm dialog; cancelling does nothing unless overridden.
 */
public abstract class BaseDialogListener {
    public abstract void onConfirm(String tag, View view);

    public void onCancel(String tag, View view) {
    }
}
