/*
 * Opens the mobile YouTube results page in a YtWebView with an ad-blocking client, and hides a
 * loading view once a page finishes loading. webView is a field inherited from YoutubeWebActivity
 * and is assigned here before it is configured and loaded.
 */
package app.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.proxy.ActivityProxy;
import com.renbevo.engine.YtWebView;

import app.res2.R.id;
import app.res2.R.layout;

import app.webview.AdBlockWebViewClient;
import app.webview.ContainerViewHolder;
import app.webview.YoutubeWebActivity;

public final class SearchActivity extends YoutubeWebActivity {

    // 打开搜索界面
    public static void openSearch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(layout.activity_search);

        webView = findViewTyped(id.web_view, YtWebView.class);
        webView.configure(new ContainerViewHolder(null), new AdBlockWebViewClient(webView, true) {
            @Override
            public void onPageFinished(String url) {
                // The parent's handling runs first. The loading view is hidden on every finished
                // page and stays hidden after the first.
                super.onPageFinished(url);
                getView(id.loading_view).setVisibility(View.GONE);
            }
        });
        String url = "https://m.youtube.com/results";
        webView.loadUrl(url);
    }

    /**
     * Back goes back in the results page's history first, and leaves the screen when there is
     * none.
     */
    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

}
