package app.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import androidx.appcompat.app.AppCompatDelegate;

import com.valretro.common.activity.NightModeType;

import app.dialogs.AppInitializer;
import app.download.DownloadHelper;

/**
 * Application base: opens the database, notes whether this is the app's main process and applies
 * the saved night mode.
 */
public class TubeApplication extends Application {
    /**
     * True in the process named after the package (not in a ":sub" process).
     */
    protected boolean isMainProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        // The database opens first, because the night mode below is read through KeyValueUtil, one
        // of the registered models.
        AppInitializer.init(this);
        // A null process name counts as not the main process.
        isMainProcess = getPackageName().equals(currentProcessName());
        applyNightMode(AppPrefs.getNightMode());
    }

    private String currentProcessName() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which gives a null name.
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static TubeApplication get(Context context) {
        // This works only while the manifest names this class, or a subclass, as the application.
        return (TubeApplication) context.getApplicationContext();
    }

    /**
     * Answered by the download callback's status: the free strategy reports no pro.
     */
    public boolean isPro() {
        return DownloadHelper.getCallback().getStatus().success;
    }

    public void applyNightMode(NightModeType type) {
        switch (type) {
            case Enable:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case Disable:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                // Auto, and any other value, follows the system setting.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
