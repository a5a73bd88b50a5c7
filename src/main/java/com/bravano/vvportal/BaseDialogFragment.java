package com.bravano.vvportal;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the dialogs: hands the host to the dialog when it attaches.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract void onHostAttached(Context context);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onHostAttached(context);
    }
}
