/*
 * Shows the library feed of mobile YouTube in a YtWebView. onCreateView inflates the layout,
 * applies the web view's default setup and loads the feed. setup reloads the same address after
 * stopping any load in progress, and skips when the view does not exist yet.
 */
package fragments;

import app.view.binding.DataBinder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renbevo.engine.YtWebView;

import app.res2.R;

import app.webview.WebFragment;

public class LibraryFragment extends WebFragment
{

    public static LibraryFragment newInstance()
    {
        LibraryFragment fragment = new LibraryFragment();
        Bundle parameter = new Bundle();
        fragment.setArguments(parameter);
        return fragment;
    }

    @Override
    public void setup()
    {
        WebView webView = this.webView;

        if (webView != null)
        {
            webView.stopLoading();
            webView.loadUrl("https://m.youtube.com/feed/library");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        DataBinder dataBinder = new DataBinder(inflater.getContext(), R.layout.fragment_library);
        dataBinder.setTarget(this);

        // Assigned to the inherited field so setup can reach it later.
        this.webView = dataBinder.findViewTyped(R.id.web_view, YtWebView.class);

        this.webView.setupDefault();

        this.webView.loadUrl("https://m.youtube.com/feed/library");

        return dataBinder.getRoot();
    }

}
