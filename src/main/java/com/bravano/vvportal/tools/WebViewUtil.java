/*
 * Shared helpers for the pages' web views: they turn on JavaScript and DOM storage, show load
 * progress on a bar, and forward pause, resume and destroy.
 */
package com.bravano.vvportal.tools;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravano.vvportal.customview.RoundRectProgressBar;

/**
 * Set-up, progress and teardown of the pages' web views.
 */
public class WebViewUtil {

    public static void initWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    /**
     * The bar shows while the page loads and hides at 100.
     */
    public static void updateProgress(int progress, RoundRectProgressBar bar) {
        bar.setProgress(progress);
        // At 40 the bar shows with 40 filled; at 100 or above it is hidden.
        bar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }

    public static void pauseWebView(WebView webView) {
        if (webView != null) webView.onPause();
    }

    public static void resumeWebView(WebView webView) {
        if (webView != null) webView.onResume();
    }

    public static void destroyWebView(WebView webView) {
        // Detaching from the parent before destroy follows the platform's rule that a WebView be
        // taken out of the view tree first. Unlike pause and resume, this method needs a non-null
        // view.
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        webView.stopLoading();
        webView.destroy();
    }
}
