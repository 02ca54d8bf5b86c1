package app.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.valretro.common.webview.WebViewConfig;

/**
 * The app's web view settings: the mobile site with its own user agent, cookies kept (the sign-in
 * lives in them), windows only on a user's tap, videos that start without a tap. It holds the view
 * a page's fullscreen video is shown in; without one (null) fullscreen video is not shown.
 */
public class ContainerViewHolder implements WebViewConfig {
    private final ViewGroup container;

    public ContainerViewHolder(View container) {
        // The view must be a ViewGroup or this cast throws. A null view passes through and means
        // no fullscreen video.
        this.container = (ViewGroup) container;
    }

    @Override
    public ViewGroup getFullscreenContainer() {
        return container;
    }

    @Override
    public boolean isMediaRequiresGesture() {
        return false;
    }

    @Override
    public boolean isRequestMonitorEnabled() {
        return false;
    }

    @Override
    public int getRequestMonitorConfig() {
        // At most 200 requests per page would be kept, but the monitor itself is turned off above.
        return 200;
    }

    @Override
    public boolean isForceScale() {
        return false;
    }

    @Override
    public boolean isDesktopMode() {
        return false;
    }

    @Override
    public boolean isIgnoreSslErrors() {
        return false;
    }

    @Override
    public boolean isPopupBlocked() {
        return true;
    }

    @Override
    public int getTextZoom() {
        return 100;
    }

    @Override
    public boolean isAcceptThirdPartyCookies() {
        return true;
    }

    @Override
    public String getMobileUserAgent(Context context) {
        // The platform's default user agent is the mobile one, which fits isDesktopMode returning
        // false.
        return WebSettings.getDefaultUserAgent(context);
    }

    @Override
    public boolean isBlockNetworkImage() {
        return false;
    }

    @Override
    public boolean isPrivateMode() {
        return false;
    }

    @Override
    public boolean isSafeBrowsingEnabled() {
        return true;
    }

    @Override
    public String getInspectMenuTitle() {
        return null;
    }
}
