package com.valretro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * What a screen decides for its CommonWebView: which addresses are ads, how links, windows,
 * downloads and other schemes are handled, and what it does with the page's events.
 */
public interface WebViewSpi {

    /**
     * The page asked to close its window (window.close()).
     */
    void onWindowClosed();

    /**
     * Whether the page at this address may open a new window.
     */
    boolean isPopupAllowed(String url);

    /**
     * The web view a page's new window is loaded in.
     */
    WebView createWebView();

    /**
     * Load progress of the current page in percent.
     */
    void onProgress(int percent);

    void onIconReceived(Bitmap icon);

    void onTitleReceived(String title);

    /**
     * Called from the web view's background threads too.
     */
    boolean isAdUrl(String url);

    /**
     * Answers a resource request itself, or returns null to let the web view load it. Called on a
     * background thread.
     */
    WebResourceResponse resolveRequest(WebResourceRequest request);

    void onPageVisible(String url);

    void onPageFinished(String url);

    /**
     * A link with a scheme other than http, https and file.
     */
    void onCustomScheme(WebResourceRequest request);

    /**
     * A page load was stopped because it was an ad.
     */
    void onAdBlocked();

    /**
     * A link the user clicked; true when the screen handled it and the web view must not load it.
     */
    boolean handleNavigation(WebResourceRequest request);

    /**
     * A response the page hands over as a download instead of showing it.
     */
    void onDownload(String url, String userAgent, String mimeType, long contentLength);

    /**
     * The element the user long-pressed (or inspected), null when the page could not tell.
     */
    void onDomTouched(DomInfo dom);

    /**
     * Returns the window visibility the web view is told about.
     */
    int onWindowVisibility(int visibility);
}
