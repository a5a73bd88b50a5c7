package com.bravano.vvportal.anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * List rows fade in and out; moves and changes stay quick.
 */
public class FadeItemAnimator extends DefaultItemAnimator {
    public FadeItemAnimator() {
        setAddDuration(200);
        setRemoveDuration(200);
        setMoveDuration(150);
        setChangeDuration(0);
    }
}
