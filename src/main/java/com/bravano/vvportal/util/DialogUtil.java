package com.bravano.vvportal.util;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Window settings shared by the dialogs.
 */
public class DialogUtil {

    /**
     * A transparent window that a tap outside closes when cancelable.
     */
    public static void initDialogFragment(DialogFragment fragment, boolean cancelable) {
        Dialog dialog = fragment.getDialog();
        if (dialog == null) return;
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * On a phone the dialog fills the screen.
     */
    public static void setPhoneWindow(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * On a pad the dialog takes half the screen width per size step (1 is half, 2 the whole).
     */
    public static void setPadWindow(Dialog dialog, Resources resources, int size) {
        if (dialog == null || dialog.getWindow() == null) return;
        int width = resources.getDisplayMetrics().widthPixels * Math.min(size, 2) / 2;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
