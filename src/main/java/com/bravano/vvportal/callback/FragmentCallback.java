package com.bravano.vvportal.callback;

/**
 * The host side of a page: the page asks to be closed.
 */
public interface FragmentCallback {
    void onReturn();
}
