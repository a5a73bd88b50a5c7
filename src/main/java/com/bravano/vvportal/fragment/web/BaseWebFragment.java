package com.bravano.vvportal.fragment.web;

import com.bravano.vvportal.BaseFragment;

/**
 * A page holding a web view, paused and resumed with the page.
 */
public abstract class BaseWebFragment extends BaseFragment {

    protected abstract void onFragmentResume();

    protected abstract void onFragmentPause();

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    @Override
    public void onPause() {
        onFragmentPause();
        super.onPause();
    }
}
