package com.renbevo.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import utils.ConsentHelper;
import app.dialogs.DialogUtils;
import utils.FileHelper;
import app.main.AppPrefs;
import base.BaseActivity;
import app.screen.DownloadTaskActivity;
import app.screen.SettingsActivity;
import app.screen.SignInActivity;
import app.screen.WebViewActivity;

import com.valretro.juicer.view.JViewPager;

import java.io.File;

import np.dcc.protect.EntryPoint;

public final class MainActivity extends BaseActivity
{
    private JViewPager pager;
    private LinearLayout contentLayout;

    //--------------------------------------------------
    // Override: methods for MainActivity
    //--------------------------------------------------
    @Override
    public native void onBackPressed();

    @Override
    protected native void onNewIntent(Intent intent);

    static public native void u(Context context);

    /**
     * Discards the consent dialog outcome.
     */
    private static void ignoreResult(Boolean result){
    }

    public static void openSiteSelect(MainActivity activity) {
        activity.openSelectSite();
    }

    /**
     * Static accessors let other classes in this package reach private members.
     */
    static LinearLayout getContentLayout(MainActivity activity) {
        return activity.contentLayout;
    }

    public static void openHistory(MainActivity activity) {
        activity.openTabs();
    }

    public static void openFeedback(MainActivity activity) {
        activity.openHelp();
    }

    public static void showPolicyFrom(MainActivity activity) {
        activity.showPolicy();
    }

    public static void confirmSignOut(MainActivity activity) {
        activity.showSignOutConfirm();
    }

    public static void checkConsentFrom(MainActivity activity) {
        activity.checkConsent();
    }

    private void checkConsent(){
        ConsentHelper.showConsent(this, MainActivity::ignoreResult);
        // t() runs right after the consent dialog is shown, not after it is answered.
        t();
    }

    private void showPolicy(){
        SettingsActivity.launch(this);
    }

    private void openHelp(){
        DownloadTaskActivity.launch(this);
    }

    /**
     * The history action opens sign-in.
     */
    private void openTabs(){
        SignInActivity.openSignIn(this);
    }

    private void openSelectSite(){
        WebViewActivity.openUrl(this, "https://m.youtube.com/select_site");
    }

    private void confirmSignOutResult(Boolean result){
        if(result){
            // A throwaway WebView is created only to reach the per-instance clear methods and is
            // destroyed at the end.
            WebView webView = new WebView(this);
            webView.clearHistory();
            // Cookies and web storage are process-wide, so clearing them here affects every
            // WebView in the app.
            CookieManager.getInstance().removeAllCookies(null);
            webView.clearFormData();
            WebStorage.getInstance().deleteAllData();
            webView.clearCache(true);
            try {
                // Service worker caches are removed by path under the app's "webview" directory;
                // failures are logged and sign-out continues.
                File dir = getDir("webview", 0);
                String path = dir.getAbsolutePath();
                FileHelper.deleteRecursively(new File(path + "/Default/Service Worker/ScriptCache"));
                FileHelper.deleteRecursively(new File(path + "/Default/Service Worker/CacheStorage"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.destroy();
            Toast.makeText(this.appBase, "signout success", Toast.LENGTH_SHORT).show();
            // The signed-in flag is cleared only after browser data is wiped, and D() runs last.
            AppPrefs.setSignedIn(false);
            D();
        }
    }
    private void showSignOutConfirm() {
        DialogUtils.showConfirmDialog(this, "Are you sure to signout?", this::confirmSignOutResult);
    }

    public native void home(View view);
    public native void search(View view);
    public native void tab(View view);
    public native void pro(View view);
    public native void more(View view);
    @Override
    public native void onCreate(Bundle savedInstanceState);

    private native void t();

    private native void D();

    static {
        // The stub index must match the one the native side registers for this class.
        EntryPoint.stub(23);
    }
}
