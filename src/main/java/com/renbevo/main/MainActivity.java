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

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;

import utils.ConsentHelper;
import app.dialogs.DialogUtils;
import app.dialogs.FileHelper;
import app.dialogs.FileOpener;
import app.main.AppConfig;
import app.main.AppPrefs;
import app.base.BaseActivity;
import app.res2.R;
import app.screen.DownloadTaskActivity;
import app.screen.SearchActivity;
import app.screen.SettingsActivity;
import app.screen.SignInActivity;
import app.screen.WebViewActivity;
import app.webview.WebFragment;

import com.valretro.juicer.view.JPageAdapter;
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
    /**
     * Goes back in the shown page's web history before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        WebFragment page = pageFragment(pager.getCurrentItem());
        if (page != null && page.webView != null && page.webView.canGoBack()) {
            page.webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDownloadsIfAsked(intent);
    }

    /**
     * Brings the main screen up, closing the screens above it.
     */
    static public void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * A download notification's intent carries the action "DownloadContent" and opens the task list.
     */
    private void openDownloadsIfAsked(Intent intent) {
        if ("DownloadContent".equals(intent.getAction())) {
            DownloadTaskActivity.launch(this);
        }
    }

    /**
     * The fragment shown at index; the pager's adapter tags each page's fragment by its index.
     */
    private WebFragment pageFragment(int index) {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + index);
        return fragment instanceof WebFragment ? (WebFragment) fragment : null;
    }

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

    public static void openSignInFrom(MainActivity activity) {
        activity.openSignIn();
    }

    public static void openDownloadsFrom(MainActivity activity) {
        activity.openDownloads();
    }

    public static void openSettingsFrom(MainActivity activity) {
        activity.openSettings();
    }

    public static void confirmSignOut(MainActivity activity) {
        activity.showSignOutConfirm();
    }

    public static void checkConsentFrom(MainActivity activity) {
        activity.checkConsent();
    }

    private void checkConsent(){
        ConsentHelper.showConsent(this, MainActivity::ignoreResult);
        // showNotice() runs right after the consent dialog is shown, not after it is answered.
        showNotice();
    }

    private void openSettings(){
        SettingsActivity.launch(this);
    }

    private void openDownloads(){
        DownloadTaskActivity.launch(this);
    }

    private void openSignIn(){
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
                File dir = getDir("webview", Context.MODE_PRIVATE);
                String path = dir.getAbsolutePath();
                FileHelper.deleteRecursively(new File(path + "/Default/Service Worker/ScriptCache"));
                FileHelper.deleteRecursively(new File(path + "/Default/Service Worker/CacheStorage"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.destroy();
            Toast.makeText(this.appBase, "signout success", Toast.LENGTH_SHORT).show();
            // The signed-in flag is cleared only after browser data is wiped, and reloadPages() runs last.
            AppPrefs.setSignedIn(false);
            reloadPages();
        }
    }
    private void showSignOutConfirm() {
        DialogUtils.showConfirmDialog(this, "Are you sure to signout?", this::confirmSignOutResult);
    }

    /**
     * Shows the home page; on the home page already, it goes back to its start.
     */
    public void home(View view) {
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0);
            return;
        }
        WebFragment page = pageFragment(0);
        if (page != null) {
            page.setup();
        }
    }

    public void search(View view) {
        SearchActivity.openSearch(this);
    }

    /**
     * Lists the pages by title; the chosen one is shown.
     */
    public void tab(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(this, view);
        JPageAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            menu.addItem(adapter.getPageTitle(i).toString(), () -> pager.setCurrentItem(index));
        }
        menu.show();
    }

    /**
     * Opens the store page of the pro version.
     */
    public void pro(View view) {
        FileOpener.openMarket(this, "com.valretro.tube.pro");
    }

    public void more(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(this, view);
        menu.addItem(getString(R.string.main_select_site), () -> openSiteSelect(this));
        // Sign in is offered while signed out, sign out while signed in.
        if (AppPrefs.isSignedIn()) {
            menu.addItem(getString(R.string.main_sign_out), () -> confirmSignOut(this));
        } else {
            menu.addItem(getString(R.string.main_sign_in), () -> openSignInFrom(this));
        }
        menu.addItem(getString(R.string.main_downloads), () -> openDownloadsFrom(this));
        menu.addItem(getString(R.string.main_settings), () -> openSettingsFrom(this));
        menu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contentLayout = findViewById(R.id.content);
        pager = findViewById(R.id.pager);

        // All three pages stay alive, so each keeps its place while another is shown; pages are
        // changed from the bottom bar, not by swiping across the web pages.
        pager.setOffscreenPageLimit(3);
        pager.setDisableScroll(true);
        pager.addPage(new TabPageSpec(this, getString(R.string.main_home)), false);
        pager.addPage(new TabPageSpec(this, getString(R.string.main_subscriptions)), false);
        pager.addPage(new TabPageSpec(this, getString(R.string.main_library)), true);
        pager.addOnPageChangeListener(new PageChangeListener(this));

        // A recreated screen (rotation, night mode) does not ask again.
        if (savedInstanceState == null) {
            // Posted so that the dialogs are sized from the laid-out window, not its zero width.
            getWindow().getDecorView().post(() -> checkConsentFrom(this));
            openDownloadsIfAsked(getIntent());
        }
    }

    /**
     * Hands the config's notice, when there is one, to the confirm-and-open step.
     */
    private void showNotice() {
        JSONObject notice = AppConfig.getConfigObject(this, "notice");
        if (notice != null) {
            new UrlOpenCallback(this, this).onResponse(notice, 0);
        }
    }

    /**
     * After sign-out every page loads its start again, now signed out.
     */
    private void reloadPages() {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            WebFragment page = pageFragment(i);
            if (page != null) {
                page.setup();
            }
        }
    }

    static {
        EntryPoint.stub(23);
    }
}
