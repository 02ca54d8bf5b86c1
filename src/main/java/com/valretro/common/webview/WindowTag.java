package com.valretro.common.webview;

/**
 * Tag put on a web view that was opened as a new window by a page; CommonWebView reads it to know
 * whether a blocked ad was loading in such a window.
 */
public class WindowTag {
    /**
     * Defaults to false, so an untagged web view reads as an ordinary window.
     */
    public boolean isPopup;
}
