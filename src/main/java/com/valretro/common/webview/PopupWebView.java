package com.valretro.common.webview;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialogs.DialogUtils;

/**
 * A dialog window a page opens (window.open with dialog features): a web view in a dialog,
 * shown by prepare(), dismissed when the page closes it or the user backs out, destroyed with it.
 */
public class PopupWebView {
    private final Context context;
    private final WebViewConfig config;
    private Dialog dialog;
    private WebView webView;

    public PopupWebView(Context context, WebViewConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Creates the web view with the opener's settings and shows it in a dialog.
     */
    public void prepare() {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage follows the opener: it is off in private mode.
        settings.setDomStorageEnabled(!config.isPrivateMode());
        settings.setUserAgentString(config.getMobileUserAgent(context));
        settings.setTextZoom(config.getTextZoom());
        settings.setBlockNetworkImage(config.isBlockNetworkImage());
        // Links followed in the dialog stay in it.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // Closing only dismisses the dialog; the dismiss listener below is the one place
                // the web view is destroyed.
                DialogUtils.dismiss(dialog);
            }
        });

        // A dialog theme without an action bar, filled by the web view.
        dialog = new Dialog(context, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This runs on every dismissal, by the page or by back; getWebView then returns a
        // destroyed view.
        dialog.setOnDismissListener(d -> webView.destroy());
        DialogUtils.showSafely(dialog);
    }

    /**
     * Null until prepare() runs.
     */
    public WebView getWebView() {
        return webView;
    }
}
