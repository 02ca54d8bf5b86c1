/*
 * Checks the video screen's web activity under Robolectric: the finished page hides the progress
 * view, leaving the app enters picture-in-picture and toggles the controls, download offers a mail
 * instead, and close finishes. The ActivityController is kept so that userLeaving reaches the same
 * activity instance later in the test.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.renbevo.activity.YtVideoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class BaseWebActivityTest {
    private static final String URL = "https://m.youtube.com/watch?v=a";

    @Test
    public void videoScreenPlaysInPictureAndOffersMailInsteadOfDownload() {
        ActivityController<YtVideoActivity> controller = Robolectric.buildActivity(YtVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YtVideoActivity.class).putExtra("url", URL)).setup();
        YtVideoActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The page is reported finished by calling the installed client directly, and the looper
        // is advanced 100 ms so the progress view can hide.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Leaving the app moves the video into a picture-in-picture window, without its controls.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The feature flag is switched on before userLeaving, so the platform reports
        // picture-in-picture as available when the leave hint arrives.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The mode-change callback is called directly with each state, so the controls are checked
        // both on entering and on leaving the mode.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());

        // Without the offer code the page is not downloaded: a mail to the maintainers is offered.
        activity.download(null);
        // Cancel starts nothing; a fresh download call then opens a new dialog for the confirm
        // path.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.download(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Confirm starts a mail intent; its body is matched by substring for package, version name
        // and the first supported ABI, so other lines in it may vary.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:feedback@acmelabs.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Package: app.res2") && body.contains("VersionName: 1.0")
                && body.contains("CPU: " + Build.SUPPORTED_ABIS[0]));

        // close is called like a click handler with no view, and it finishes the activity.
        activity.close(null);
        assertTrue(activity.isFinishing());
    }
}
