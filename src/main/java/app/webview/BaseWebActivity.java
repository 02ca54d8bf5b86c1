package app.webview;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.util.Rational;

import com.renbevo.engine.YtWebView;

import app.base.BaseActivity;
import app.main.TubeApplication;

/**
 * Activity showing a video page in its web view. Back goes back in the page's history (or leaves
 * fullscreen video) before it leaves the screen; leaving the app moves the screen into a
 * picture-in-picture window of getPipAspectRatio(), where the video keeps playing.
 */
public abstract class BaseWebActivity extends BaseActivity<TubeApplication> {
    protected YtWebView webView;

    /**
     * Width to height of the picture-in-picture window.
     */
    public abstract Rational getPipAspectRatio();

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is only requested on devices that report the feature. Elsewhere
        // leaving the app is an ordinary pause, and onPause then pauses the page.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(getPipAspectRatio())
                    .build());
        }
    }

    @Override
    public void onBackPressed() {
        // When the page has no history left, back falls through to the default and leaves the
        // screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In picture-in-picture the page stays running.
        if (webView != null && !isInPictureInPictureMode()) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
