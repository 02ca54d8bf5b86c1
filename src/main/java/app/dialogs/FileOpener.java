package app.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;

/**
 * Hands files, links and text to other apps, and a few device facts used in feedback mails.
 */
public class FileOpener {

    /**
     * Opens the content in an app that views the given mime type.
     */
    public static void openFile(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // This lets the receiving app read a content Uri it has no access to otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!start(context, intent)) {
            Toast.makeText(context, "no app to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a file of the app's own storage; it is handed out through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        // The authority must match a provider declared in the manifest, and the file must lie
        // under one of its paths. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        openFile(context, uri, FileHelper.getMimeType(file.getName()));
    }

    /**
     * The CPU ABIs the device supports, best first, e.g. "arm64-v8a,armeabi-v7a,armeabi".
     */
    public static String getCpuInfo() {
        // SUPPORTED_ABIS is ordered by preference, so the first entry is the primary ABI.
        return String.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * Shows the package in the store app; without one, its store page opens in the browser.
     */
    public static void openMarket(Context context, String packageName) {
        // The market scheme is handled by a store app. With none installed, start returns false
        // and the web page opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        if (!start(context, intent)) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Opens the link in the browser.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits matching to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        if (!start(context, intent)) {
            Toast.makeText(context, "no browser to open the link", Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Offers the text to the apps that take shared text, in a chooser with the given title.
     */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // The result is ignored, so no toast appears when no app takes shared text.
        start(context, Intent.createChooser(intent, title));
    }

    /**
     * Opens a new mail to the address with the subject and body filled in.
     */
    public static void sendEmail(Context context, String email, String subject, String body) {
        // SENDTO with a mailto Uri matches mail apps only. EXTRA_EMAIL repeats the address for
        // apps that read the extra rather than the Uri.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if (!start(context, intent)) {
            Toast.makeText(context, "no email app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * light true draws dark status bar icons (for a light bar), false light icons.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        // Only the icon appearance changes; the bar colour stays as it is.
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    public static boolean isDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Starts the intent (in a new task when the context is not an activity); false when no app
     * handles it.
     */
    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // A non-activity context has no task to start into, and startActivity throws without
            // this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
