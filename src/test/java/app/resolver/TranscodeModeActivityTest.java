/*
 * Tests that each transcoding choice on TranscodeModeActivity starts the task-files screen with
 * the matching mode string and the same task id. It also checks that the without-transcoding
 * choice is refused for an Mpd-type task. Before the screen opens, a plan is stored for an
 * unreachable local address and its type is set with Plan.changeType.
 */
package app.resolver;

import static app.res2.ScreenTestSupport.clickText;
import static app.res2.ScreenTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TranscodeModeActivityTest {

    private static ProxyActivity screen(int type) {
        // Port 1 on loopback is not expected to serve anything, because only the stored plan and
        // its type matter here.
        long id = DownloadTestSupport.addPlan("http://127.0.0.1:1/v", "v.mp4", Uri.EMPTY);
        Plan.changeType(id, "http://127.0.0.1:1/v", type);
        return open(a -> TranscodeModeActivity.launchWithTaskId(a, id)).get();
    }

    private static void assertOpensFiles(ProxyActivity activity, String button, String mode) {
        clickText(activity.getWindow().getDecorView(), button);
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskFilesActivity.class.getName(), files.getStringExtra("proxyClass"));
        // The two defaults differ (0 and -1), so a missing extra on either side cannot pass by
        // both sides defaulting.
        assertEquals(activity.getIntent().getLongExtra("taskId", 0), files.getLongExtra("taskId", -1));
        assertEquals(mode, files.getStringExtra("type"));
    }

    @Test
    public void eachModeOpensTheFilesScreenWithIt() {
        ProxyActivity activity = screen(Plan.Type_M3U8);
        assertOpensFiles(activity, "Hardware transcoding", "hardware");
        assertOpensFiles(activity, "Software transcoding", "software");
        assertOpensFiles(activity, "Without transcoding", "without-transcoding");
    }

    @Test
    public void withoutTranscodingIsOfferedForM3u8TasksOnly() {
        // A live M3U8 task is still offered the without-transcoding choice.
        assertOpensFiles(screen(Plan.Type_M3U8_Live), "Without transcoding", "without-transcoding");

        ProxyActivity mpd = screen(Plan.Type_Mpd);
        View root = mpd.getWindow().getDecorView();
        clickText(root, "Without transcoding");
        assertEquals("mpd not support", ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts no activity.
        assertNull(shadowOf(mpd).getNextStartedActivity());
    }
}
