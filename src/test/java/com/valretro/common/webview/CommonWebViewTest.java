/*
 * Drives CommonWebView through the clients the video screen installs, without loading a real page.
 * The shadow hands back the web view client, the chrome client and the download listener, and the
 * test calls their callbacks directly. @Before opens a fresh video screen for each test and keeps
 * the view and clients in fields. Answers are collected in the order the page receivers and
 * handler stubs get them. tap clicks a button on the latest dialog and drains the main looper so
 * that posted results arrive.
 */
package com.valretro.common.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renbevo.activity.YtVideoActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.res2.R;
import app.res2.TestWebRequest;

/** The shared web view as the video screen sets it up, driven through the clients it installs. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebViewTest {
    private static final String URL = "https://m.youtube.com/watch?v=a";

    private YtVideoActivity activity;
    private CommonWebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Gets one string per answer from the receivers and stubs, in call order, for a single
     * comparison at the end.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void openVideoScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YtVideoActivity.class).putExtra("url", URL);
        activity = Robolectric.buildActivity(YtVideoActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web_view);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Always acts on the most recently shown dialog, so each page callback needs its tap before
     * the next dialog opens.
     */
    private static Dialog tap(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pageDialogsAskTheUserAndAnswerThePage() {
        // Robolectric's JsResult notes a cancel; a confirm reaches the page's receiver.
        JsResult alert = new JsResult(r -> answers.add("alert"));
        chrome.onJsAlert(webView, URL, "hello", alert);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && shadowOf(alert).wasCancelled());
        // Confirm on this dialog reaches the receiver with result true, recorded as confirm true.
        chrome.onJsConfirm(webView, URL, "sure?", new JsResult(r -> answers.add("confirm " + r.getResult())));
        tap(R.id.confirm_button);
        // Cancel marks this result cancelled, and, as the final list shows, no confirm false entry
        // is recorded.
        JsResult no = new JsResult(r -> answers.add("confirm " + r.getResult()));
        chrome.onJsConfirm(webView, URL, "sure?", no);
        tap(R.id.cancel_button);
        assertTrue(shadowOf(no).wasCancelled());
        // The prompt's default text bob is replaced with alice in the dialog's input before
        // confirming, so the receiver gets alice.
        chrome.onJsPrompt(webView, URL, "name?", "bob",
                new JsPromptResult(r -> answers.add("prompt " + ((JsPromptResult) r).getStringResult())));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_text)).setText("alice");
        tap(R.id.confirm_button);

        // The handler stub records proceed as username:password and cancel as auth cancel.
        HttpAuthHandler auth = new HttpAuthHandler() {
            @Override public void proceed(String username, String password) { answers.add(username + ":" + password); }
            @Override public void cancel() { answers.add("auth cancel"); }
        };
        // ok_button sends the typed credentials; the second request is then cancelled from a new
        // login dialog.
        client.onReceivedHttpAuthRequest(webView, auth, "127.0.0.1", "realm");
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username_input)).setText("user");
        ((EditText) login.findViewById(R.id.password_input)).setText("secret");
        tap(R.id.ok_button);
        client.onReceivedHttpAuthRequest(webView, auth, "127.0.0.1", "realm");
        tap(R.id.cancel_button);

        // The stub records proceed and cancel; the error is an untrusted certificate with no
        // certificate attached.
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override public void proceed() { answers.add("ssl proceed"); }
            @Override public void cancel() { answers.add("ssl cancel"); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://127.0.0.1/");
        client.onReceivedSslError(webView, ssl, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Shown again, the negative button cancels; the looper is drained before the list is
        // compared.
        client.onReceivedSslError(webView, ssl, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert and the declined confirm are absent, so only answers that reach a receiver or
        // handler are counted.
        assertEquals(List.of("confirm true", "prompt alice", "user:secret", "auth cancel", "ssl proceed", "ssl cancel"),
                answers);
    }

    @Test
    public void adAddressesAreNotLoaded() {
        // loadUrl on an ad address is refused: the last loaded address stays the screen's own, and
        // a toast says the page was blocked.
        webView.loadUrl("https://googleads.g.doubleclick.net/pagead/ads");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("page blocked by adblocker", ShadowToast.getTextOfLatestToast());
        // A tapped ad link is taken as handled and shows a second toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("https://www.googleadservices.com/x")));
        assertEquals(2, ShadowToast.shownToastCount());
        // A page's ad requests get an empty answer; the rest go to the network.
        assertNotNull(client.shouldInterceptRequest(webView, TestWebRequest.tap("https://m.youtube.com/api/stats/ads")));
        assertNull(client.shouldInterceptRequest(webView, TestWebRequest.tap("https://m.youtube.com/s/player.js")));
    }

    @Test
    public void schemesScriptsAndFullscreenVideo() throws Exception {
        // Pages opened from file URLs may not read other files or other origins.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // A download of unknown length still goes on to the folder choice.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://127.0.0.1/v.mp4", "", "", "video/mp4", -1);
        // With an empty user agent and disposition as well, the listener still reaches the folder
        // choice, shown by its toast.
        assertEquals("select folder to save file", ShadowToast.getTextOfLatestToast());
        // A mailto link is handed to another app through a started intent, and the call returns
        // true.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestWebRequest.tap("mailto:someone@127.0.0.1")));
        assertEquals("mailto:someone@127.0.0.1", shadowOf(activity).getNextStartedActivity().getDataString());

        // Finishing a page injects the common_webview.js asset, so the evaluated script must equal
        // the file read as UTF-8 with its newlines removed.
        client.onPageFinished(webView, URL);
        try (InputStream in = activity.getAssets().open("common_webview.js")) {
            assertEquals(IOUtils.toString(in, StandardCharsets.UTF_8).replace("\n", ""),
                    shadowOf(webView).getLastEvaluatedJavascript());
        }

        View video = new View(activity);
        boolean[] hidden = {false};
        // The full-screen view is placed inside a wrapper within video_container, hence the two
        // getParent calls, and the web view is hidden while it shows.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup container = activity.findViewById(R.id.video_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(container, video.getParent().getParent());
        assertEquals(View.GONE, webView.getVisibility());
        // Back leaves the fullscreen video first, not the screen.
        activity.onBackPressed();
        // The hide callback has run, the container is hidden, the web view is visible again, and
        // the activity keeps running.
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
