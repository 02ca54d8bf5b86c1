/*
 * Checks that the signed-in flag and the night mode survive a simulated restart. The test sets
 * both, closes the ActiveAndroid database and builds a new application object on the running app's
 * base context. It runs that object's onCreate, then reads both values back. Finally it checks
 * that the stored night mode was reapplied to AppCompatDelegate.
 */
package app.main;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.activeandroid.ActiveAndroid;
import com.renbevo.component.TubeApplicationImpl;
import com.valretro.common.activity.NightModeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void signedInAndNightModeOutlastARestartOfTheApp() {
        assertFalse(AppPrefs.isSignedIn());
        assertEquals(NightModeType.Auto, AppPrefs.getNightMode());
        AppPrefs.setSignedIn(true);
        AppPrefs.setNightMode(NightModeType.Enable);

        // a new application object over the same data folder, after the old database is closed
        ActiveAndroid.getDatabase().close();
        // Resetting the default first means MODE_NIGHT_YES below can only come from the new
        // onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Application restarted = new TubeApplicationImpl();
        // attachBaseContext is protected, so reflection gives the new object the same base context
        // and thus the same data folder.
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();

        assertTrue(AppPrefs.isSignedIn());
        assertEquals(NightModeType.Enable, AppPrefs.getNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Clearing the flag afterwards checks it can also be turned off.
        AppPrefs.setSignedIn(false);
        assertFalse(AppPrefs.isSignedIn());
    }
}
