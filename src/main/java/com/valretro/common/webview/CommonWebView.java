/*
 * Wraps an Android WebView so that one initialize call, given a config and a callback interface
 * (spi), applies settings and installs the chrome, navigation, download, long-press and
 * service-worker hooks. The engine calls these hooks, which check config flags and ask spi to
 * decide on ad blocking, popups, custom schemes and request resolution. They show dialogs on the
 * host Activity and pass page events back to spi. The hooks share state: pageLoaded tracks load
 * progress, customViewCallback marks fullscreen video so canGoBack and goBack leave fullscreen
 * first, and requestMonitor collects requests and is cleared on loadUrl, reload and goBack.
 * initialize must run before any load or navigation, since those methods use config, spi and
 * requestMonitor. The context must be an Activity, and a BaseActivity wherever permissions,
 * geolocation or file picking are used.
 */
package com.valretro.common.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.res2.R;
import app.dialogs.DialogUtils;
import util.FileChooser;
import app.dialogs.FileHelper;
import app.dialogs.FileOpener;
import app.dialogs.KeyboardUtils;
import app.dialogs.LogUtils;
import util.PermissionHelper;
import app.dialogs.UiHelper;

public class CommonWebView extends WebView {
    private static final String TAG = CommonWebView.class.getSimpleName();

    private WebViewSpi spi;
    private WebViewConfig config;
    private WebChromeClient chromeClient;
    private WebViewClient webViewClient;
    private ServiceWorkerClient serviceWorkerClient;
    /**
     * Static, so every instance shares it; it is fetched once by the first initialize call, and
     * each applySettings replaces its service-worker client with the calling instance's client.
     */
    private static ServiceWorkerController serviceWorkerController;

    protected Consumer<JSONObject> jsonConsumer;
    protected Dialog dialog;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Holds the decor view's system UI flags from before fullscreen so hideFullscreenView can put
     * them back.
     */
    private int savedSystemUiVisibility;
    private RequestMonitor requestMonitor;

    /**
     * Volatile so a read on another thread sees the latest write; it is set true at 100% progress,
     * page commit and page finish, and reset only in onPageStarted.
     */
    private volatile boolean pageLoaded;

    /**
     * Only passes through to WebView; nothing works until initialize supplies config and spi.
     */
    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing when the config has no fullscreen container, so customViewCallback stays null
     * and isCustomViewShowing stays false.
     */
    private void showFullscreenView(View view, WebChromeClient.CustomViewCallback callback) {
        Activity context = (Activity) getContext();
        ViewGroup fullscreenContainer = config.getFullscreenContainer();
        if (fullscreenContainer != null) {
            // Hides the page view while the video view takes over the container.
            setVisibility(View.GONE);
            RelativeLayout layout = (RelativeLayout)
                    LayoutInflater.from(context).inflate(R.layout.layout_fullscreen_video, null);
            ImageView switchOrientationButton = layout.findViewById(R.id.orientation_button);
            // Each tap flips the Activity between sensor landscape and unspecified orientation and
            // swaps the button icon.
            switchOrientationButton.setOnClickListener(v -> toggleOrientation(context, switchOrientationButton, v));
            layout.findViewById(R.id.hint_close_button).setOnClickListener(v -> hideHintView(layout, v));

            // Index 0 places the video view below the inflated layout's own children, so the
            // orientation and hint controls draw on top of it.
            layout.addView(view, 0);
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            customViewCallback = callback;
            View decor = context.getWindow().getDecorView();
            // Saved before the immersive flags below overwrite it; hideFullscreenView restores
            // this exact value.
            savedSystemUiVisibility = decor.getSystemUiVisibility();
            int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor.setSystemUiVisibility(ui);
        }
    }

    /**
     * Order matters: the UI flags are restored and the views removed before the engine is told the
     * custom view is gone. The callback is then nulled so isCustomViewShowing returns false.
     */
    private void hideFullscreenView() {
        Activity context = (Activity) getContext();
        ViewGroup fullscreenContainer = config.getFullscreenContainer();
        if (fullscreenContainer != null) {
            context.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            savedSystemUiVisibility = 0;
            fullscreenContainer.setVisibility(View.GONE);
            fullscreenContainer.removeAllViews();
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            // Undoes any landscape lock that toggleOrientation set while the video was showing.
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings here are fixed for the view's lifetime; values that can change at runtime are set
     * in applySettings, which runs at the end and on every onResume.
     */
    @SuppressWarnings("all")
    public void initialize(WebViewConfig config, WebViewSpi spi) {
        // Only the first instance to initialize sets up the shared service-worker settings.
        if (serviceWorkerController == null) {
            serviceWorkerController = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings serviceWorkerSettings = serviceWorkerController.getServiceWorkerWebSettings();
            serviceWorkerSettings.setAllowContentAccess(true);
            serviceWorkerSettings.setAllowFileAccess(true);
        }

        this.config = config;
        this.spi = spi;

        // Sets the initial page scale to 25 percent.
        setInitialScale(25);
        WebSettings settings = getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // File URL pages get no access to other file URLs or to other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(config.isMediaRequiresGesture());
        // With this on, window.open and target=_blank links go to onCreateWindow instead of
        // loading in this view.
        settings.setSupportMultipleWindows(true);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(16);

        chromeClient = new WebChromeClient() {
            // Invokes the callback only on allow, with retain set to false so the grant is not
            // remembered. On deny the callback is not invoked.
            private void grantGeolocation(GeolocationPermissions.Callback callback, String origin, Boolean allow) {
                if (allow) {
                    callback.invoke(origin, true, false);
                }
            }

            private void confirmOrCancel(JsResult result, Boolean confirm) {
                if (confirm) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }

            // On allow, grants every resource the page asked for, not only the ones mapped to
            // permissions below.
            private void grantPermission(PermissionRequest request, Boolean allow) {
                if (allow) {
                    request.grant(request.getResources());
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                spi.onWindowClosed();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtils.error(TAG, "WebView日志: " + consoleMessage.message() + "  "
                            + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                } else {
                    LogUtils.debug(TAG, "WebView日志: " + consoleMessage.message());
                }
                // Returning true tells WebView the client handled the message.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false tells the engine that no window was created, so script-initiated
                // popups and popups rejected by spi for the opener URL do not open.
                if (!isUserGesture) {
                    return false;
                }
                if (!spi.isPopupAllowed(view.getUrl())) {
                    return false;
                }

                WebView newWindow;
                // Dialog windows get a PopupWebView built from the same config. Other windows come
                // from spi and are tagged isPopup, so shouldOverrideUrlLoading in that view
                // reports blocked ad navigations.
                if (isDialog) {
                    PopupWebView popupWebView = new PopupWebView(getContext(), config);
                    popupWebView.prepare();
                    newWindow = popupWebView.getWebView();
                } else {
                    newWindow = spi.createWebView();
                    WindowTag windowTag = new WindowTag();
                    windowTag.isPopup = true;
                    newWindow.setTag(windowTag);
                }
                ((WebViewTransport) resultMsg.obj).setWebView(newWindow);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                // The user's answer arrives later and goes through grantGeolocation.
                PermissionHelper.showGeolocationPrompt((BaseActivity<?>) getContext(),
                        allow -> grantGeolocation(callback, origin, allow));
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                hideFullscreenView();
            }

            @Override
            public boolean onJsAlert(WebView webView, String s, String message, JsResult jsResult) {
                // The result is cancelled at once, so the page script resumes without waiting for
                // the dialog to close.
                DialogUtils.showTextDialog((Activity) getContext(), message);
                jsResult.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView webView, String s, String message, JsResult jsResult) {
                // Returning true keeps the page's confirm() waiting until the dialog callback
                // confirms or cancels the result.
                DialogUtils.showConfirmDialog((Activity) getContext(), message,
                        confirm -> confirmOrCancel(jsResult, confirm));
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView webView, String s, String message, String value, JsPromptResult jsResult) {
                // On confirm the typed text goes back to the page's prompt(); on cancel the page
                // receives null.
                DialogUtils.showInputDialog((Activity) getContext(), message, value,
                        new DialogUtils.TextInputCallback() {
                            @Override
                            public void onResult(boolean confirm, String text) {
                                if (confirm) {
                                    jsResult.confirm(text);
                                } else {
                                    jsResult.cancel();
                                }
                            }
                        });

                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                BaseActivity<?> activity = (BaseActivity<?>) getContext();
                // Maps resource ids to Android permissions; only ids that contain AUDIO_CAPTURE
                // add one. Example: resources AUDIO_CAPTURE and VIDEO_CAPTURE give the array
                // [RECORD_AUDIO], and if it is granted both resources are granted.
                Set<String> permissionSet = new HashSet<>();
                for (String resource : request.getResources()) {
                    if (resource.contains("AUDIO_CAPTURE")) {
                        permissionSet.add(Manifest.permission.RECORD_AUDIO);
                    }
                }
                String[] permissions = permissionSet.toArray(new String[permissionSet.size()]);
                activity.requestPermissionsThen(permissions, granted -> grantPermission(request, granted));
            }

            @Override
            public void onProgressChanged(WebView webView, int percent) {
                // A value of 100 counts as loaded; every value, including 100, is still passed on
                // to spi.
                if (percent >= 100) {
                    pageLoaded = true;
                }
                spi.onProgress(percent);
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap icon) {
                spi.onIconReceived(icon);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                spi.onTitleReceived(title);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                CommonWebView.this.showFullscreenView(view, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // fileChooserParams is not passed on, and at most one Uri is returned. Passing
                // null on cancel resolves the callback, which the engine needs before it will open
                // another chooser.
                FileChooser.open((BaseActivity<?>) getContext(), null, new FileChooser.Callback() {
                    @Override
                    public void onFileSelected(Uri uri, String mimeType, long size) {
                        callback.onReceiveValue(new Uri[]{uri});
                    }

                    @Override
                    public void onCancel() {
                        callback.onReceiveValue(null);
                    }
                });
                // True tells the engine this client owns the callback and will resolve it.
                return true;
            }
        };
        setWebChromeClient(chromeClient);

        // Kept in a field so the service-worker client can send its requests through the same
        // interception.
        setWebViewClient(webViewClient = new WebViewClient() {
            private void cancelAuth(Dialog dialog, HttpAuthHandler httpAuthHandler, View v) {
                DialogUtils.dismiss(dialog);
                httpAuthHandler.cancel();
            }

            private void submitAuth(EditText usernameInput, EditText passwordInput,
                                           Dialog dialog, HttpAuthHandler httpAuthHandler, View v) {
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Both fields must be non-empty. Otherwise the dialog stays open and the handler
                // stays pending, and since the dialog is not cancelable only these buttons can end
                // it.
                if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                    DialogUtils.dismiss(dialog);
                    httpAuthHandler.proceed(username, password);
                }
            }

            private void reportRequest(WebResourceRequest request) {
                // Records the request against the URL this view is currently showing.
                requestMonitor.onNavigation(CommonWebView.this.getUrl(), request);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                pageLoaded = false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
                Dialog dialog = DialogUtils.createDialog((Activity) getContext(), R.layout.dialog_auth);
                // Not cancelable, so the handler ends only through the cancel or OK buttons.
                dialog.setCancelable(false);
                View dialogView = dialog.getWindow().getDecorView().getRootView();
                EditText usernameInput = dialogView.findViewById(R.id.username_input);
                EditText passwordInput = dialogView.findViewById(R.id.password_input);
                dialogView.findViewById(R.id.cancel_button).setOnClickListener(v -> cancelAuth(dialog, httpAuthHandler, v));
                dialogView.findViewById(R.id.ok_button).setOnClickListener(v -> submitAuth(usernameInput, passwordInput, dialog, httpAuthHandler, v));
                DialogUtils.showSafely(dialog);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String urlStr = request.getUrl().toString();

                JSONObject debugObj = new JSONObject();
                debugObj.put("url", urlStr);
                debugObj.put("isRedirect", request.isRedirect());
                debugObj.put("hasGesture", request.hasGesture());
                debugObj.put("isForMainFrame", request.isForMainFrame());
                debugObj.put("method", request.getMethod());
                debugObj.put("headers", request.getRequestHeaders());
                // Logs the full request as indented JSON at debug level.
                Log.d(TAG, "拦截资源请求:\n" + JSON.toJSONString(debugObj, true));

                if (spi.isAdUrl(urlStr)) {
                    if (config.isRequestMonitorEnabled()) {
                        requestMonitor.onRequest(request);
                    }
                    // An empty HTML body stands in for the blocked resource, so nothing is fetched
                    // from the network.
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream("".getBytes()));
                }
                if (config.isRequestMonitorEnabled()) {
                    UiHelper.postToUi((Activity) getContext(), () -> reportRequest(request));
                }
                // spi can supply its own response; null falls through to the default.
                WebResourceResponse response = spi.resolveRequest(request);
                if (response != null) {
                    return response;
                }
                // The default returns null, so WebView loads the resource itself.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String s) {
                // Runs when the new page first becomes visible. It builds a script bundle in a
                // fixed order (base, then force-scale, then desktop), runs it through the
                // newline-stripping evaluateJavascript below, and then notifies spi.
                pageLoaded = true;

                String js = FileHelper.readAssetText(getContext(), "common_webview.js");
                if (config.isForceScale()) {
                    js += FileHelper.readAssetText(getContext(), "common_webview_forcescale.js");
                }
                if (config.isDesktopMode()) {
                    js += FileHelper.readAssetText(getContext(), "common_webview_desktop.js");
                }
                CommonWebView.this.evaluateJavascript(js, null);
                spi.onPageVisible(s);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                // Builds and runs the same bundle as onPageCommitVisible, then notifies spi that
                // loading finished.
                pageLoaded = true;

                String js = FileHelper.readAssetText(getContext(), "common_webview.js");
                if (config.isForceScale()) {
                    js += FileHelper.readAssetText(getContext(), "common_webview_forcescale.js");
                }
                if (config.isDesktopMode()) {
                    js += FileHelper.readAssetText(getContext(), "common_webview_desktop.js");
                }
                CommonWebView.this.evaluateJavascript(js, null);
                spi.onPageFinished(s);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // With the config flag set, the load goes on with no prompt; otherwise the user's
                // choice in the dialog decides.
                if (config.isIgnoreSslErrors()) {
                    handler.proceed();
                } else {
                    final Activity activity = (Activity) getContext();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    builder.setMessage("SSL Certificate error. Do you want to continue anyway?");
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    // Each button resolves the handler, so the load stays paused until one is
                    // tapped.
                    DialogUtils.showSafely(builder.create());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                JSONObject decode = new JSONObject();
                decode.put("url", request.getUrl().toString());
                decode.put("isRedirect", request.isRedirect());
                decode.put("hasGesture", request.hasGesture());
                decode.put("isForMainFrame", request.isForMainFrame());
                decode.put("getMethod", request.getMethod());
                decode.put("getRequestHeaders", request.getRequestHeaders());
                Log.d(TAG, "拦截页面跳转:\n" + JSON.toJSONString(decode, true));
                String urlStr = request.getUrl().toString();
                // view-source URLs load as they are, before the custom-scheme check would catch
                // them.
                if (urlStr.startsWith("view-source:")) {
                    return false;
                }
                // 处理非http/https自定义scheme协议
                if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")
                        && !urlStr.startsWith("file://")) {
                    spi.onCustomScheme(request);
                    return true;
                }

                // A blocked URL is never loaded, and the user is told by a toast. spi is also
                // notified when the navigation is a redirect or when this view was tagged as a
                // popup.
                if (spi.isAdUrl(urlStr)) {
                    if (request.isRedirect()) {
                        spi.onAdBlocked();
                    }
                    // This calls the enclosing view's getTag, which reads the WindowTag that
                    // onCreateWindow sets on non-dialog popups.
                    WindowTag windowTag = (WindowTag) getTag();
                    if (windowTag != null && windowTag.isPopup) {
                        spi.onAdBlocked();
                    }
                    Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Navigating to the URL already shown loads normally and skips the monitor and
                // spi.
                if (StringUtils.equals(urlStr, CommonWebView.this.getUrl())) {
                    return false;
                }

                if (config.isRequestMonitorEnabled()) {
                    requestMonitor.onNavigation(CommonWebView.this.getUrl(), request);
                }

                // Redirects load in place without asking spi.
                if (request.isRedirect()) {
                    return false;
                }

                // 点击链接
                if (request.hasGesture()) {
                    KeyboardUtils.hideKeyboard((Activity) getContext(), null);
                    // For a tapped link spi decides; its return value becomes this method's
                    // result, so true cancels the load here.
                    return spi.handleNavigation(request);
                }

                // Script-driven navigations with no gesture and no redirect load in place.
                return false;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Only URLs that start with "http" (which covers https) reach spi; blob:, data:
                // and null URLs are dropped.
                if (downloadUrl == null || !downloadUrl.startsWith("http")) {
                    return;
                }
                spi.onDownload(downloadUrl, userAgent, mimeType, contentLength);
            }
        });

        setOnLongClickListener(CommonWebView.this::handleLongPress);

        serviceWorkerClient = new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                Log.d(TAG, "拦截sw请求: " + request.getUrl().toString());
                // Service-worker fetches get the same ad blocking, monitoring and spi resolution
                // as page requests, with this view passed as the WebView.
                return webViewClient.shouldInterceptRequest(CommonWebView.this, request);
            }
        };

        // Created after the clients are installed but before any load; loadUrl, reload and goBack
        // all call clear on it.
        requestMonitor = new RequestMonitor(config.getRequestMonitorConfig());
        // Makes the bridge object reachable from page scripts as window.__native__.
        addJavascriptInterface(new NativeBridge(this), "__native__");
        applySettings();
    }

    /**
     * Holds settings that follow the current config. It runs from initialize and again on each
     * onResume, so config changes apply when the view resumes.
     */
    private void applySettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(!config.isPopupBlocked());
        settings.setTextZoom(config.getTextZoom());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Set from config here, but the private-mode block below runs later and overrides it.
        cookieManager.setAcceptThirdPartyCookies(CommonWebView.this, config.isAcceptThirdPartyCookies());

        // Desktop mode sends a fixed desktop user agent; otherwise config supplies the mobile one
        // for this context.
        String userAgent = config.isDesktopMode() ?
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36" :
                config.getMobileUserAgent(getContext());
        settings.setUserAgentString(userAgent);
        settings.setBlockNetworkImage(config.isBlockNetworkImage());
        // Dark rendering follows the app's dark mode, and only on WebView builds that support the
        // feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(settings, FileOpener.isDarkMode(getContext())
                    ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
        }

        // Private mode turns off saved passwords and form data, database and DOM storage, and all
        // cookies. CookieManager is process-wide, so the cookie change affects every WebView until
        // another instance's applySettings turns cookies back on.
        settings.setSavePassword(!config.isPrivateMode());
        settings.setSaveFormData(!config.isPrivateMode());
        settings.setDatabaseEnabled(!config.isPrivateMode());
        settings.setDomStorageEnabled(!config.isPrivateMode());
        if (config.isPrivateMode()) {
            cookieManager.setAcceptCookie(false);
            cookieManager.setAcceptThirdPartyCookies(CommonWebView.this, false);
        }
        settings.setSafeBrowsingEnabled(config.isSafeBrowsingEnabled());

        // Registers this instance's client on the shared controller, so the instance that last ran
        // applySettings receives all service-worker requests.
        serviceWorkerController.setServiceWorkerClient(serviceWorkerClient);
    }

    private boolean isCustomViewShowing() {
        // Non-null only between showFullscreenView storing the callback and hideFullscreenView
        // clearing it.
        return customViewCallback != null;
    }

    @Override
    public boolean canGoBack() {
        // Reports true during fullscreen so a caller's back handling reaches goBack, which leaves
        // fullscreen instead of navigating.
        if (isCustomViewShowing()) {
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void destroy() {
        // In private mode, clears session cookies for the whole process before the view is
        // destroyed.
        if (config.isPrivateMode()) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookies(null);
        }
        super.destroy();
    }

    @Override
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> callback) {
        if (script == null) {
            return;
        }
        // All newlines are removed, so scripts passed here must not depend on line breaks; for
        // example, a // comment would then hide the rest of the script.
        script = script.replace("\n", "");
        super.evaluateJavascript(script, callback);
    }

    public int getPageHeight() {
        // Returns the scroll range, which is the full content height in pixels rather than the
        // visible height.
        return computeVerticalScrollRange();
    }

    public int getPageWidth() {
        return computeHorizontalScrollRange();
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected WebViewSpi getSpi() {
        return spi;
    }

    @Override
    public void goBack() {
        // Leaving fullscreen uses up the back action; history is not changed.
        if (isCustomViewShowing()) {
            hideFullscreenView();
            return;
        }
        // Monitored requests belong to the current page, so they are dropped before going back.
        requestMonitor.clear();
        super.goBack();
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (spi.isAdUrl(url)) {
            spi.onAdBlocked();
            Toast.makeText(getContext(), "page blocked by adblocker", Toast.LENGTH_SHORT).show();
            return;
        }
        requestMonitor.clear();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * The new icon shows the next action: the landscape icon after returning to unspecified
     * orientation, and the restore icon after locking to landscape.
     */
    private static void toggleOrientation(Activity context, ImageView button, View v) {
        int resId;
        if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            resId = R.drawable.ic_orientation_landscape;
        } else {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            resId = R.drawable.ic_orientation_restore;
        }
        button.setImageResource(resId);
    }

    private static void hideHintView(RelativeLayout layout, View v) {
        layout.findViewById(R.id.hint_view).setVisibility(View.GONE);
    }

    /**
     * Runs DOM inspection unless the hit type is unknown, an edit field, email, geo or phone.
     * Example: long-pressing an image gives IMAGE_TYPE, which is not in the list, so
     * fetchTouchedDom runs; long-pressing a text input gives EDIT_TEXT_TYPE and skips it.
     */
    private boolean handleLongPress(View view) {
        WebView.HitTestResult hitTestResult = getHitTestResult();
        int[] resultTypes = new int[]{
                WebView.HitTestResult.UNKNOWN_TYPE,
                WebView.HitTestResult.EDIT_TEXT_TYPE,
                WebView.HitTestResult.EMAIL_TYPE,
                WebView.HitTestResult.GEO_TYPE,
                WebView.HitTestResult.PHONE_TYPE
        };

        boolean resolved = true;
        for (int resultType : resultTypes) {
            if (hitTestResult.getType() == resultType) {
                resolved = false;
                break;
            }
        }
        if (resolved) {
            fetchTouchedDom();
        }
        // never consume the long press, so the default handling still runs
        return false;
    }

    @Override
    public void reload() {
        requestMonitor.clear();
        super.reload();
    }

    /**
     * Turns an evaluateJavascript result into a plain string. Empty input or the literal "null"
     * gives null, and only one outer pair of double quotes is removed. Example: "\"abc\"" becomes
     * abc, while {"tag":"IMG"} passes through unchanged.
     */
    private String unquoteJsString(String s) {
        if (StringUtils.isEmpty(s)) {
            return null;
        }

        if ("null".equals(s)) {
            return null;
        }

        if (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies config-driven settings and re-registers this view's service-worker client.
        applySettings();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Both overloads add the inspect item to the text-selection menu that WebView creates.
        return addInspectMenuItem(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return addInspectMenuItem(super.startActionMode(callback, type));
    }

    /**
     * The item is added only when an ActionMode exists and the config gives a title.
     */
    private ActionMode addInspectMenuItem(ActionMode actionMode) {
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            String inspectMenuTitle = config.getInspectMenuTitle();
            if (inspectMenuTitle != null) {
                menu.add(inspectMenuTitle)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                fetchTouchedDom();
                                // Returning false leaves the click unconsumed after the DOM fetch
                                // starts.
                                return false;
                            }
                        });
            }
        }
        return actionMode;
    }

    private void fetchTouchedDom() {
        // Asks the page for the DOM node last touched; the result arrives in the callback as a
        // JSON-encoded value.
        String script = "window.__webview__.getTouchDom();";
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A failure while parsing or in spi is caught and printed, so spi.onDomTouched is
                // not called for a result that fails to parse.
                try {
                    String json = unquoteJsString(value);
                    DomInfo domNode = JSON.parseObject(json, DomInfo.class);
                    Log.d(TAG, "选中Dom:" + JSON.toJSONString(domNode, true));
                    spi.onDomTouched(domNode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (spi != null) {
            visibility = spi.onWindowVisibility(visibility);
        }
        super.onWindowVisibilityChanged(visibility);
    }

}
