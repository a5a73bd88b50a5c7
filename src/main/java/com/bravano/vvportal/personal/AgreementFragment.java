/*
 * Shows one of four web pages, picked by an integer type from 1 to 4 that is mapped to a URL in
 * the app info, with a matching title. onCreate reads the type and the transparent-title flag from
 * the arguments, and onCreateView builds a WebView in code and loads the page into the container.
 * Page progress drives the progress bar, and fragment pause and resume are passed on to the
 * WebView. The WebView is destroyed in both onDestroyView and onDestroy. Pressing return does not
 * close the page here; it posts an AgreementCloseEvent on the EventBus default bus.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.touchv.aLKlFr.R;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.RoundRectProgressBar;
import com.bravano.vvportal.fragment.web.BaseWebFragment;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.tools.WebViewUtil;

import io.reactivex.disposables.CompositeDisposable;

public class AgreementFragment extends BaseWebFragment {
    private Activity activity;
    private ViewGroup webContainer;
    private WebView webView;
    private String pageUrl;
    private int pageType;
    private boolean transparentTitle;
    private PopupFragmentTitle titleBar;
    private RoundRectProgressBar progressBar;
    private CompositeDisposable disposable;

    /**
     * Can run twice, from onDestroyView and again from onDestroy, because the reference is set to
     * null after the first destroy.
     */
    private void releaseWebView() {
        if (webView != null) {
            WebViewUtil.destroyWebView(webView);
            webView = null;
        }
    }

    public static AgreementFragment newInstance(int type) {
        return newInstance(type, false);
    }

    public static AgreementFragment newInstance(int type, boolean isTransparentTitle) {
        Bundle b = new Bundle();
        // The keys "1" and "2" must match the ones onCreate reads.
        b.putInt("1", type);
        b.putBoolean("2", isTransparentTitle);
        AgreementFragment f = new AgreementFragment();
        f.setArguments(b);
        return f;
    }

    private void initTitleBar() {
        // Theme styling is applied only when the host is a MicroLibActivity; other hosts keep the
        // layout's default title style.
        if (activity instanceof MicroLibActivity) {
            int style = ((MicroLibActivity) activity).getThemeStyle();
            titleBar.initStyle(true, style);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        // Type 1 is the agreement, 2 privacy, 3 the VIP agreement and 4 the dictionary manual; any
        // other type leaves pageUrl and the title as they were.
        if (pageType == 1) {
            pageUrl = BaseApplication.instance.appInfo.agreementUrl;
        } else if (pageType == 2) {
            pageUrl = BaseApplication.instance.appInfo.privacyUrl;
        } else if (pageType == 3) {
            pageUrl = BaseApplication.instance.appInfo.vipAgreementUrl;
        } else if (pageType == 4) {
            pageUrl = BaseApplication.instance.appInfo.dictManualUrl;
        }

        // A transparent title shows empty text on a white background and skips initTitleBar's
        // theme styling.
        if (transparentTitle) {
            titleBar.setTitle("");
            titleBar.setBackgroundColor(Color.WHITE);
        } else {
            if (pageType == 1) {
                titleBar.setTitle(R.string.sts_15032);
            } else if (pageType == 2) {
                titleBar.setTitle(R.string.privacy);
            } else if (pageType == 3) {
                titleBar.setTitle(R.string.vip_agreement);
            } else if (pageType == 4) {
                titleBar.setTitle(R.string.dict_manual_title);
            }
            initTitleBar();
        }

        titleBar.setPTFReturnCallback(() -> {
            // Listeners of this event do the closing.
            org.greenrobot.eventbus.EventBus.getDefault().post(new AgreementCloseEvent());
        });
        // Built in code and added to fill the container, so it can be destroyed and dropped in
        // releaseWebView.
        webView = new WebView(getActivity());
        webContainer.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebViewUtil.initWebView(webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Each progress value from the page is passed to the progress bar.
                WebViewUtil.updateProgress(newProgress, progressBar);
            }
        });
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onHostAttached(Context context) {
        activity = getActivity();
    }

    @Override
    protected void onFragmentPause() {
        // Pause and resume are passed on to the WebView.
        WebViewUtil.pauseWebView(webView);
    }

    @Override
    protected void onFragmentResume() {
        WebViewUtil.resumeWebView(webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if(b != null) {
            pageType = b.getInt("1");
            transparentTitle = b.getBoolean("2");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_agreement, container, false);
        // Created with each view and disposed in onDestroy.
        disposable = new CompositeDisposable();
        webContainer = v.findViewById(R.id.container_webview_agreement);
        progressBar = v.findViewById(R.id.rrpb_agreement);
        titleBar = v.findViewById(R.id.pft_agreement);
        loadPage();
        // consume touches so they do not reach the views below
        v.setOnTouchListener((v1, event) -> true);
        return v;
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        releaseWebView();
        super.onDestroy();
    }

    /**
     * Marker event with no data, posted when the user returns from the page.
     */
    public static class AgreementCloseEvent {

    }

    /**
     * Public mutable holder for a single int.
     */
    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }
}
