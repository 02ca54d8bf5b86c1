package app.dialogs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class ManifestUtils {

    public static int getVersionCode(Context context) {
        // Reads the int versionCode field of PackageInfo.
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Reads a value of the application's <meta-data>; def when the key (or any meta-data) is
     * absent.
     */
    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // getString(key, def) also returns def when the value is stored with another type,
            // such as a number.
            return metaData == null ? def : metaData.getString(key, def);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is not expected. It is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * The app's own external files dir of the given type (e.g. Environment.DIRECTORY_DOWNLOADS).
     */
    public static File getExternalDir(Context context, String type) {
        // This can return null when shared storage is not available.
        return context.getExternalFilesDir(type);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
