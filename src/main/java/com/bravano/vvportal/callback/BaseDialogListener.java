package com.bravano.vvportal.callback;

import android.view.View;

/**
 * Answers the confirm button of a dialog.
 */
public abstract class BaseDialogListener {
    public abstract void onConfirm(String tag, View view);
}
