/*
 * Plays one video page whose address comes from the "url" extra that start() sets. onCreate
 * configures the web view with the video container and a client that hides the progress view 100
 * ms after a page loads. The controls overlay is hidden in picture-in-picture and shown again on
 * leaving it. The download button starts a download of the current page's address and title only
 * when the stored "OfferCode" is "tincat". Otherwise it asks whether to send feedback, and a yes
 * opens an email with package, version and CPU details.
 */
package com.renbevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import app.dialogs.AsyncTasks;
import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import app.dialogs.ManifestUtils;
import app.main.AppConfig;
import app.screen.DownloadTaskActivity;
import app.webview.AdBlockWebViewClient;
import app.webview.BaseWebActivity;
import app.webview.ContainerViewHolder;

import app.res2.R;

import com.valretro.common.util.KeyValueUtil;
import com.renbevo.engine.YtWebView;

public final class YtVideoActivity extends BaseWebActivity
{
    /**
     * Found in onCreate, which has to run before any picture-in-picture change reaches
     * onPictureInPictureModeChanged.
     */
    private View overlay;

    //--------------------------------------------------
    // methods
    //--------------------------------------------------
    private void sendFeedback(Boolean result){
        // Declining the offer to mail sends nothing.
        if (!result) {
            return;
        }
        String pkg = this.getPackageName();
        // Concatenating with "" turns the numeric version code into text for the email body.
        String versionCode = "" + ManifestUtils.getVersionCode(this);
        String versionName = ManifestUtils.getVersionName(this);
        String cpu = FileOpener.getCpuInfo();
        FileOpener.sendEmail(this,
                AppConfig.getFeedbackEmail(this),
                "Tincat Tube Feedback",
                "Can't download because of youtube policy\n\n\n\n\n" +
                "Package: " + pkg +
                "\nVersionCode: " + versionCode +
                "\nVersionName: " + versionName +
                "\nCPU: " + cpu);
    }

    //--------------------------------------------------
    // static
    //--------------------------------------------------
    static public void start(Context context, String url){
        Intent intent = new Intent(context, YtVideoActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    //--------------------------------------------------
    // Override Methods
    //--------------------------------------------------
    @Override
    public Rational getPipAspectRatio() {
        // A landscape 16:9 window, the usual video shape.
        return new Rational(16, 9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yt_video);
        // The overlay is looked up here, before any picture-in-picture change can arrive.
        this.overlay = findView(R.id.controls);

        // webview
        webView = findViewAs(R.id.web_view, YtWebView.class);
        // Unlike the shorts screen, this holder gets the video container view.
        webView.configure(new ContainerViewHolder(findView(R.id.video_container)), new AdBlockWebViewClient(webView, false) {
            private void hideProgress(){
                YtVideoActivity.this.findView(R.id.progress).setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(String url) {
                super.onPageFinished(url);
                AsyncTasks.runDelayed(YtVideoActivity.this, 100, this::hideProgress);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // The controls are hidden in the small window and restored when the full screen returns.
        overlay.setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
    }

    //--------------------------------------------------
    // Public Methods
    //--------------------------------------------------
    public void close(View view) {
        // The View argument is unused; the public void method(View) form is what a layout's
        // onClick attribute requires.
        finish();
    }

    public void download(View view){
        // With no stored value the default is null, and calling equals on the literal returns
        // false instead of failing, so the dialog path is taken.
        if("tincat".equals(KeyValueUtil.getString("OfferCode", null))){
            DownloadTaskActivity.startDownload(this, webView.getUrl(), webView.getTitle());
        }
        else {
            // The dialog's answer goes to sendFeedback, which sends nothing on a no.
            DialogUtils.showConfirmDialog(this, "Can't download because of youtube policy. Please contact us with email to help. Send email now?", this::sendFeedback);
        }
    }
}
