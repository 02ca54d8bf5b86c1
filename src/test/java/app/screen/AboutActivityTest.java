package app.screen;

import static app.screen.ProxyScreens.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text as a plain String for comparison.
     */
    private static String text(ProxyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAppVersionCpuDeviceAndCopyright() {
        ProxyActivity activity = ProxyScreens.open(AboutActivity::launch);
        assertEquals("Tincat Tube", text(activity, R.id.about_app_name));
        assertEquals("Version 1.0", text(activity, R.id.about_version));
        // The ABIs are joined with commas and no spaces.
        assertEquals(String.join(",", Build.SUPPORTED_ABIS), text(activity, R.id.about_cpu));
        // The manufacturer is upper-cased and followed by the model and the Android release, all
        // separated by single spaces.
        assertEquals(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE,
                text(activity, R.id.about_device));
        assertTrue(text(activity, R.id.about_copyright).startsWith("© " + Calendar.getInstance().get(Calendar.YEAR) + " "));
    }

    @Test
    public void feedbackPrivacyAndShareOpenTheirIntents() {
        ProxyActivity activity = ProxyScreens.open(AboutActivity::launch);

        click(activity, "feedback");
        // Each click's intent is taken from the application shadow, in the order the clicks
        // happen.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@acmelabs.example"), mail.getData());
        // The mail body must end with the package, version code, version name and CPU list, each
        // on its own line after a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nPackage: app.res2\nVersionCode: 1\nVersionName: 1.0\nCPU: "
                + String.join(",", Build.SUPPORTED_ABIS)));

        click(activity, "privacy");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.acmelabs.example/app/tube/policy.html", page.getDataString());

        click(activity, "share");
        // Share goes through a chooser whose EXTRA_INTENT carries the actual send intent with the
        // share text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Tincat Tube", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Watch and download videos with this app: https://www.acmelabs.example/app/tube/",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
