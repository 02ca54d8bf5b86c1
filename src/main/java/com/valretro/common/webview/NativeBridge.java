package com.valretro.common.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The "__native__" object of the pages: common_webview.js reports the links the user clicks to it,
 * so the screen also sees clicks that a page handles in script without loading a new page.
 * Called on the web view's bridge thread.
 */
public class NativeBridge {
    private final CommonWebView webView;

    public NativeBridge(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * @param json the clicked link as a DomInfo
     * @return true when the screen handled the link, so the page must not follow it
     */
    @JavascriptInterface
    public boolean onLinkClick(String json) {
        DomInfo dom = JSON.parseObject(json, DomInfo.class);
        WebViewSpi spi = webView.getSpi();
        // With no href, or no spi set yet, the click is left to the page.
        if (dom == null || StringUtils.isEmpty(dom.href) || spi == null) {
            return false;
        }
        // The link is wrapped as a main-frame GET with a gesture, so handleNavigation treats it
        // like a click the web view reported itself.
        return spi.handleNavigation(new LinkRequest(Uri.parse(dom.href)));
    }

    /**
     * A user's click on a link of the shown page, as a request.
     */
    private static class LinkRequest implements WebResourceRequest {
        private final Uri url;

        LinkRequest(Uri url) {
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            // A click always comes from the shown page, not a frame; it is never a redirect and it
            // carries no headers.
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return true;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
