/*
 * Shows the mobile YouTube home page in a YtWebView inflated through DataBinder. onCreateView
 * builds the view, configures the web view with a client that hides a loading overlay after a page
 * finishes, and starts the first load. setup restarts that load later and does nothing if
 * onCreateView has not yet set the web view.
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

import app.webview.AdBlockWebViewClient;
import app.webview.ContainerViewHolder;
import app.webview.WebFragment;

import app.dialogs.AsyncTasks;

public class HomeFragment extends WebFragment
{

    public static HomeFragment newInstance()
    {

        HomeFragment fragment = new HomeFragment();
        Bundle parameter = new Bundle();
        fragment.setArguments(parameter);
        return fragment;
    }

    @Override
    public void setup()
    {

        // The inherited field is checked for null because setup can run before onCreateView has
        // created the view.
        WebView webView = this.webView;

        if (webView != null)
        {
           // Stops any load in progress so the home page request replaces it.
           webView.stopLoading();
           webView.loadUrl("https://m.youtube.com");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        DataBinder dataBinder = new DataBinder(inflater.getContext(), R.layout.fragment_home);
        dataBinder.setTarget(this);
        // Assigned to the inherited field that setup reads.
        webView = dataBinder.findViewTyped(R.id.web_view, YtWebView.class);
        webView.configure(new ContainerViewHolder(null), new AdBlockWebViewClient(webView,true)
        {

            // The DataBinder captured in onCreateView is passed in, so the overlay looked up is
            // the one in this fragment's own layout.
            private void hideLoadingView(DataBinder dataBinder)
            {
                dataBinder.findView(R.id.loading_view).setVisibility(View.GONE);
            }
            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                // Hide the loading view shortly after the page has finished
                AsyncTasks.runDelayed(HomeFragment.this.getActivity(), 100, () -> hideLoadingView(dataBinder));
            }
        });
        webView.loadUrl("https://m.youtube.com");

        return dataBinder.getRoot();
    }

}
