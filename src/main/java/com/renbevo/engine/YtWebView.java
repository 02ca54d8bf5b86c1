/*
 * Web view whose configure() runs the base initialize and then turns off zoom and its controls and
 * makes loads prefer the cache. setupDefault configures it with no container and an ad-blocking
 * client.
 */
package com.renbevo.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import app.webview.AdBlockWebViewClient;
import app.webview.ContainerViewHolder;

import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.WebViewConfig;
import com.valretro.common.webview.WebViewSpi;

public class YtWebView extends CommonWebView
{
    public YtWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupDefault() {
        configure(new ContainerViewHolder(null), new AdBlockWebViewClient(this, true));
    }

    public void configure(WebViewConfig config, WebViewSpi spi) {
        initialize(config, spi);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
}
