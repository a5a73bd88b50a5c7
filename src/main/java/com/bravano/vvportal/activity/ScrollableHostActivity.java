package com.bravano.vvportal.activity;

import android.view.View;

/**
 * A host whose header gives way when a list is slid up and comes back when it is slid down.
 */
public abstract class ScrollableHostActivity extends HostActivity {
    protected View header;

    @Override
    public boolean canHandleTouchLayer() {
        return true;
    }

    public void onTouchLayerSlideUp() {
        header.setVisibility(View.GONE);
    }

    public void onTouchLayerSlideDown() {
        header.setVisibility(View.VISIBLE);
    }
}
