package app.webview;

import androidx.fragment.app.Fragment;

import com.renbevo.engine.YtWebView;

/**
 * A page of the main screen's pager showing one feed of the site in its web view; the web view is
 * there from onCreateView until the fragment's view is destroyed (null otherwise).
 */
public abstract class WebFragment extends Fragment {
    public YtWebView webView;

    /**
     * Loads the fragment's feed again from its start.
     */
    public abstract void setup();

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            // Cleared so onResume and onPause never reach the destroyed web view; onCreateView
            // sets a new one.
            webView = null;
        }
        super.onDestroyView();
    }
}
