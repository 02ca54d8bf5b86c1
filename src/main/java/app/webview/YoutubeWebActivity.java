package app.webview;

import com.renbevo.engine.YtWebView;
import com.valretro.common.proxy.ActivityProxy;

/**
 * Screen (run in ProxyActivity) showing a page of the site in its web view. Back goes back in the
 * page's history (or leaves fullscreen video) before it leaves the screen.
 */
public abstract class YoutubeWebActivity extends ActivityProxy {
    protected YtWebView webView;

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // False keeps the screen open after going back in the page; true lets back leave it.
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
    }
}
