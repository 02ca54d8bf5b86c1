/*
 * Hosts a web sign-in flow in a YtWebView and treats reaching the mobile YouTube site as a
 * finished sign-in. openSignIn builds the account-chooser URL with an encoded continue target, and
 * openWithUrl passes a caller's URL. Both put it in the "url" extra that onCreate loads. When a
 * URL matches, SignInWebClient marks AppPrefs as signed in, posts a toast to the UI thread and
 * launches MainActivity.
 */
package app.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.renbevo.engine.YtWebView;
import com.renbevo.main.MainActivity;

import app.res2.R.id;
import app.res2.R.layout;

import app.dialogs.UiHelper;
import app.main.AppPrefs;
import app.webview.AdBlockWebViewClient;
import app.webview.ContainerViewHolder;
import app.webview.YoutubeWebActivity;

import java.net.URLEncoder;

public final class SignInActivity extends YoutubeWebActivity {

    // 登录界面
    public static void openSignIn(Context context) {
        Intent intent = ActivityProxy.createIntent(context, SignInActivity.class);
        String url = "https://accounts.google.com/InteractiveLogin/signinchooser?continue=";
        // The single-argument URLEncoder.encode uses the platform default charset. Here it gives
        // "https%3A%2F%2Fm.youtube.com".
        url += URLEncoder.encode("https://m.youtube.com");
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openWithUrl(Context context, String url) {
        Intent intent = ActivityProxy.createIntent(context, SignInActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(layout.activity_sign_in);

        webView = findViewTyped(id.web_view, YtWebView.class);
        webView.configure(new ContainerViewHolder(null), new SignInWebClient(webView));
        // The URL comes from the "url" extra that both launch methods set.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private static class SignInWebClient extends AdBlockWebViewClient {
        public SignInWebClient(YtWebView webView) {
            super(webView, true);
        }

        // 跳转到 m.youtube.com 即视为登录完成
        @Override
        public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
            String url = request.getUrl().toString();
            String prefix = "https://m.youtube.com/";

            if (url.startsWith(prefix)) {
                AppPrefs.setSignedIn(true);
                // The cast requires the WebView's context to be an Activity.
                UiHelper.postToUi((Activity) webView.getContext(), SignInWebClient.this::showSignInToast);
                MainActivity.launch(webView.getContext());
                return true;
            } else {
                Log.d("aa", "访问未知地址: " + url);
            }

            // Returning false lets the WebView load every URL that did not match.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
            String url = request.getUrl().toString();
            String prefix = "https://m.youtube.com/";

            // WebView calls shouldInterceptRequest on a background thread, hence the postToUi.
            // Unlike the method above, a match does not block the request, and the parent's
            // response is still returned.
            if (url.startsWith(prefix)) {
                AppPrefs.setSignedIn(true);
                UiHelper.postToUi((Activity) webView.getContext(), SignInWebClient.this::showSignInToastOnResponse);
                MainActivity.launch(webView.getContext());
            }

            // This logs every request, matched ones included.
            Log.d("aa", "登录访问未知地址: " + url);
            return super.shouldInterceptRequest(request);
        }

        private void showSignInToast() {
            Toast.makeText(webView.getContext(), "signin success", Toast.LENGTH_SHORT).show();
        }

        private void showSignInToastOnResponse() {
            Toast.makeText(webView.getContext(), "signin success", Toast.LENGTH_SHORT).show();
        }
    }

}
