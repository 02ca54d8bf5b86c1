/*
 * Checks recovery of a DASH task whose merge failed. The first init segment is served corrupt, so
 * ffmpeg fails and the plan turns Failed. Then the good bytes are put back into the task folder
 * and the transcode screen merges again. Without transcoding is refused for an mpd task with a
 * toast. Hardware and software transcoding each run a merge, and their logs and the probed output
 * are checked.
 */
package app.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.res2.DashMedia;
import app.res2.DownloadTestSupport;
import app.res2.R;
import app.res2.TestHttpServer;
import app.res2.ViewFinder;

@RunWith(RobolectricTestRunner.class)
public class TaskFilesActivityDashTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Picks a mode on the transcode screen, presses Merge on the files screen and returns ffmpeg's log once "Merge finish" shows. */
    private static String merge(Activity transcode, String mode, String taskDir) throws Exception {
        // Clears the recorded dialogs so the wait below sees only the dialog this merge opens.
        ShadowDialog.reset();
        ViewFinder.click(transcode, mode);
        // The mode click starts the files screen, which is built from the recorded intent, and
        // Merge is clicked on it.
        ViewFinder.click(Robolectric.buildActivity(ProxyActivity.class, shadowOf(transcode).getNextStartedActivity()).setup().get(), "Merge");
        // Waits until the latest dialog holds a message view, which the merge result shows.
        DashMedia.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message_text) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text);
        assertEquals("Merge finish\t", message.getText().toString());
        return FileUtils.readFileToString(new File(taskDir, "log"), "utf-8");
    }

    @Test
    public void failedMergeIsMergedAgainWithHardwareOrSoftwareButNotWithoutTranscoding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = tmp.newFolder("picked");
        byte[] good;
        long id;
        try (TestHttpServer server = DashMedia.served(tmp.newFolder("media"))) {
            // Keeps the real init bytes, then serves text in their place so the download completes
            // but ffmpeg cannot read the stream.
            File init = new File(server.root, "init-stream1.m4s");
            good = FileUtils.readFileToByteArray(init);
            FileUtils.writeStringToFile(init, "not an mp4", "utf-8");
            // Starts the task with representations 1 and 2, the video and audio ids the DASH
            // picker offers.
            id = DashMedia.start(DashMedia.resolved(server.url("out.mpd"), "video.mp4", picked), "1", "2");
            Plan plan = DownloadTestSupport.awaitStatus(id, Plan.Status_Failed, 60000);
            assertTrue(plan.remark, plan.remark.startsWith("merge mpd failed for ffmpeg error code: "));
        }
        String taskDir = DownloadTask.taskDir(app, id);
        // ffmpeg's log names the manifest input it found invalid.
        assertTrue(FileUtils.readFileToString(new File(taskDir, "log"), "utf-8").contains("video.mpd: Invalid"));
        // Puts the good init bytes back under the task folder's name, video_0.m4s, so a second
        // merge can succeed.
        FileUtils.writeByteArrayToFile(new File(taskDir, "video_0.m4s"), good);

        // the screen the task list's "Transcode" item opens (TranscodeModeActivity.launchWithTaskId)
        Activity transcode = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(app, TranscodeModeActivity.class).putExtra("taskId", id)).setup().get();
        ViewFinder.click(transcode, "Without transcoding");
        assertEquals("mpd not support", ShadowToast.getTextOfLatestToast());
        // No screen is started, because the mode is refused before the files screen opens.
        assertNull(shadowOf(transcode).getNextStartedActivity());

        // The hardware merge's log shows the dash manifest as its first input.
        assertTrue(merge(transcode, "Hardware transcoding", taskDir).contains("Input #0, dash"));
        File out = new File(picked, "video.mp4");
        assertTrue(DashMedia.probe(out).matches("video,64,3\\.0+ audio,3\\.\\d+"));
        // Deletes the output so the software merge must write a fresh file for the second probe.
        assertTrue(out.delete());
        // The software merge's log shows an mp4 as its second input.
        assertTrue(merge(transcode, "Software transcoding", taskDir).contains("Input #1, mov,mp4"));
        assertTrue(DashMedia.probe(out).matches("video,64,3\\.0+ audio,3\\.\\d+"));
    }
}
