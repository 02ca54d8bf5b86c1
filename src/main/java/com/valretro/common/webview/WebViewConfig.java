package com.valretro.common.webview;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Settings a CommonWebView is initialized with; they are read again each time the web view resumes.
 */
public interface WebViewConfig {

    /**
     * The view that hosts a page's fullscreen video, or null when fullscreen video is not shown.
     */
    ViewGroup getFullscreenContainer();

    /**
     * False lets videos start without a user's tap.
     */
    boolean isMediaRequiresGesture();

    boolean isRequestMonitorEnabled();

    /**
     * The most requests the RequestMonitor keeps for the current page.
     */
    int getRequestMonitorConfig();

    /**
     * Whether pages are made zoomable even where their viewport forbids it.
     */
    boolean isForceScale();

    boolean isDesktopMode();

    boolean isIgnoreSslErrors();

    /**
     * Whether scripts are kept from opening windows without a user gesture.
     */
    boolean isPopupBlocked();

    /**
     * Text size in percent; 100 is unscaled.
     */
    int getTextZoom();

    boolean isAcceptThirdPartyCookies();

    /**
     * Popup windows use this user agent too.
     */
    String getMobileUserAgent(Context context);

    /**
     * True keeps pages from loading images over the network.
     */
    boolean isBlockNetworkImage();

    /**
     * Private mode keeps no cookies, storage, passwords or form data.
     */
    boolean isPrivateMode();

    boolean isSafeBrowsingEnabled();

    /**
     * Title of the text selection menu item that reports the touched element, or null for no item.
     */
    String getInspectMenuTitle();
}
