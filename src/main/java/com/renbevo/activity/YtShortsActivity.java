/*
 * Shows one web page full screen, with its address passed in the intent's "url" extra by start()
 * and read back in onCreate once the web view is configured. The loading view is hidden 200 ms
 * after a page finishes loading, and picture-in-picture uses a tall window.
 */
package com.renbevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import androidx.annotation.NonNull;

import app.dialogs.AsyncTasks;
import app.dialogs.FileOpener;
import app.webview.AdBlockWebViewClient;
import app.webview.BaseWebActivity;
import app.webview.ContainerViewHolder;

import app.res2.R;

import com.renbevo.engine.YtWebView;

public final class YtShortsActivity extends BaseWebActivity
{
    //--------------------------------------------------
    // static
    //--------------------------------------------------
    static public void start(Context context, String url){
        Intent intent = new Intent(context, YtShortsActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    //--------------------------------------------------
    // Override Methods
    //--------------------------------------------------
    @Override
    public Rational getPipAspectRatio() {
        // 8:16 is a portrait ratio of 1:2, so the window's width is half its height.
        return new Rational(8, 16);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yt_shorts);
        getWindow().setStatusBarColor(Color.parseColor("#000000"));
        FileOpener.setLightStatusBar(this, false);

        // webview
        webView = findViewAs(R.id.web_view, YtWebView.class);
        // A holder built with null gets no container view, unlike the video screen, which passes
        // its video container.
        webView.configure(new ContainerViewHolder(null), new AdBlockWebViewClient(webView, false) {
            private void hideProgress(){
                YtShortsActivity.this.findView(R.id.loading_view).setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                // Runs after every finished load; the delay keeps the loading view up briefly
                // after the page reports that it is done.
                AsyncTasks.runDelayed(YtShortsActivity.this, 200, this::hideProgress);
            }
        });
        // Loading starts only after configure, so the custom client is in place when the first
        // page finishes.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Entering or leaving picture-in-picture leaves the layout as it is.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {

    }
}
