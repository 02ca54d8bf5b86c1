package app.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbevo.activity.YtShortsActivity;
import com.renbevo.activity.YtVideoActivity;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.DomInfo;
import com.valretro.common.webview.WebViewSpi;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import app.screen.DownloadTaskActivity;

/**
 * The app's web view behaviour: requests to ad servers and ad paths get an empty answer and pages
 * on them are not opened; with openVideoPages, a tapped video or short of the site opens in its own
 * screen instead of the current page. Screens override onPageFinished, shouldOverrideUrlLoading and
 * shouldInterceptRequest.
 */
public class AdBlockWebViewClient implements WebViewSpi {
    /**
     * Matched against the lowercased host, exactly or as a parent domain. ads.doubleclick.net
     * matches, but notdoubleclick.net does not.
     */
    private static final String[] AD_HOSTS = {
            "doubleclick.net", "googleadservices.com", "googlesyndication.com", "adservice.google.com"
    };
    /**
     * These are prefix matches on the path of any host, so a page of the site under these paths is
     * blocked too.
     */
    private static final String[] AD_PATHS = {
            "/pagead/", "/api/stats/ads", "/ptracking", "/get_midroll_info"
    };

    protected final CommonWebView webView;
    private final boolean openVideoPages;

    public AdBlockWebViewClient(CommonWebView webView, boolean openVideoPages) {
        this.webView = webView;
        this.openVideoPages = openVideoPages;
    }

    /**
     * A link the user clicked; true when it was opened elsewhere and the web view must not load it.
     */
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        // Without openVideoPages, every link loads in place.
        if (!openVideoPages) {
            return false;
        }
        Uri uri = request.getUrl();
        String host = uri.getHost();
        String path = uri.getPath();
        // Only youtube.com and its subdomains qualify, for example m.youtube.com.
        if (host == null || path == null
                || !(host.equals("youtube.com") || host.endsWith(".youtube.com"))) {
            return false;
        }
        Context context = webView.getContext();
        if (path.startsWith("/shorts/")) {
            YtShortsActivity.start(context, uri.toString());
            return true;
        }
        // Only an exact /watch path matches. The video id is in the query, so the full address is
        // passed on.
        if (path.equals("/watch")) {
            YtVideoActivity.start(context, uri.toString());
            return true;
        }
        // Other pages of the site, such as home or channels, load in this web view.
        return false;
    }

    /**
     * Called on a background thread; ad requests get an empty answer, the rest load as usual (null).
     */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        if (isAdUrl(request.getUrl().toString())) {
            // This is an empty body rather than null, because null lets the request load normally.
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }

    @Override
    public boolean isAdUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
            for (String adHost : AD_HOSTS) {
                if (host.equals(adHost) || host.endsWith("." + adHost)) {
                    return true;
                }
            }
        }
        String path = uri.getPath();
        if (path != null) {
            for (String adPath : AD_PATHS) {
                if (path.startsWith(adPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean handleNavigation(WebResourceRequest request) {
        // Routes the WebViewSpi call to the overridable method, so a screen that overrides it
        // changes this path too.
        return shouldOverrideUrlLoading(request);
    }

    @Override
    public WebResourceResponse resolveRequest(WebResourceRequest request) {
        // Routes the WebViewSpi call to the overridable method, so a screen that overrides it
        // changes this path too.
        return shouldInterceptRequest(request);
    }

    /**
     * A page's new window is loaded in this web view, in place of the page (ads are stopped by its
     * loadUrl); the window's own web view is dropped once it knows the address.
     */
    @Override
    public WebView createWebView() {
        WebView window = new WebView(webView.getContext());
        window.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The window is destroyed on a later main-loop pass, not inside its own callback.
                new Handler(Looper.getMainLooper()).post(view::destroy);
                webView.loadUrl(request.getUrl().toString());
                // Returning true keeps the throwaway window from loading the address itself.
                return true;
            }
        });
        return window;
    }

    @Override
    public boolean isPopupAllowed(String url) {
        // Popups are checked against the same host and path lists.
        return !isAdUrl(url);
    }

    /**
     * Windows open in place, so closing one goes back to its opener; with nothing to go back to the
     * screen closes, unless it is the app's first screen.
     */
    @Override
    public void onWindowClosed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeScreen();
        }
    }

    /**
     * A screen opened only for a page that turned out to be an ad has nothing to show and closes.
     */
    @Override
    public void onAdBlocked() {
        // A null URL means this web view has not loaded any page.
        if (webView.getUrl() == null) {
            closeScreen();
        }
    }

    private void closeScreen() {
        // The web view's context must be an Activity.
        Activity activity = (Activity) webView.getContext();
        if (!activity.isTaskRoot()) {
            activity.finish();
        }
    }

    /**
     * Other schemes (mail, phone, app links) go to the app that handles them.
     */
    @Override
    public void onCustomScheme(WebResourceRequest request) {
        FileOpener.openUrl(webView.getContext(), request.getUrl().toString());
    }

    /**
     * A file the page offers for download becomes a download task, named after the page.
     */
    @Override
    public void onDownload(String url, String userAgent, String mimeType, long contentLength) {
        // The context must be a BaseActivity. The page title names the download.
        DownloadTaskActivity.startDownload((BaseActivity<?>) webView.getContext(), url, webView.getTitle());
    }

    /**
     * A long-pressed link or image shows its address, with a button to copy it.
     */
    @Override
    public void onDomTouched(DomInfo dom) {
        if (dom == null) {
            return;
        }
        // A link's href wins over an image's src; nothing is shown when both are empty.
        String address = StringUtils.isNotEmpty(dom.href) ? dom.href : dom.src;
        if (StringUtils.isNotEmpty(address)) {
            DialogUtils.showTextDialog((Activity) webView.getContext(), address);
        }
    }

    @Override
    public int onWindowVisibility(int visibility) {
        // Visibility is passed through unchanged.
        return visibility;
    }

    // Page events the screens hook into (they override these); nothing to do for them here.

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageVisible(String url) {
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onTitleReceived(String title) {
    }

    @Override
    public void onIconReceived(Bitmap icon) {
    }
}
