package com.bravano.vvportal;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages: hands the host to the page when it attaches, and lets a page close itself.
 */
public abstract class BaseFragment extends Fragment {

    protected abstract void onHostAttached(Context context);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onHostAttached(context);
    }

    /**
     * Pops this page off its fragment manager.
     */
    protected void closeSelf() {
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
