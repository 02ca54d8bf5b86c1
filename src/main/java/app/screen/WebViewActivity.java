/*
 * Loads the URL passed in the "url" extra into a YtWebView with an ad-blocking client, and hides
 * the loading view when a page finishes. openUrl is the entry point that puts the URL into the
 * intent.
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

public final class WebViewActivity extends YoutubeWebActivity {

    // 打开网页
    public static void openUrl(Context context, String url) {
        Intent intent = ActivityProxy.createIntent(context, WebViewActivity.class);
        // The key must match the getStringExtra("url") call in onCreate.
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(layout.activity_web_view);

        webView = findViewTyped(id.web_view, YtWebView.class);
        webView.configure(new ContainerViewHolder(null), new AdBlockWebViewClient(webView, true) {
            @Override
            public void onPageFinished(String url) {
                // The parent runs first; the loading view is hidden on every finished page and
                // stays hidden after the first.
                super.onPageFinished(url);
                getView(id.loading_view).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

}
