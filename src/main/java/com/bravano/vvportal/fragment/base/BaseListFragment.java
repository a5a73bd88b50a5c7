package com.bravano.vvportal.fragment.base;

import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;

/**
 * A list page that remembers its last fully visible row; after recreation restoreScroll asks the
 * first reload to scroll back to it.
 */
public abstract class BaseListFragment extends BaseFragment {
    private static final String KEY_SCROLL_POSITION = "KEY_SCROLL_POSITION";

    protected boolean restoreScroll;
    private int scrollPosition;

    public abstract int getContentHeight();

    public int getScrollPosition() {
        return Math.max(scrollPosition, 0);
    }

    public void saveScrollPosition(int position) {
        scrollPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION);
            restoreScroll = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SCROLL_POSITION, scrollPosition);
    }
}
