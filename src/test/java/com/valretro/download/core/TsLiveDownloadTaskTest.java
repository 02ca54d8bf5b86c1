/*
 * Robolectric test for recording a live MPEG-TS URL. The server replays a generated h264/aac clip
 * as a live stream, and the task appends what it receives to a file named "file" in its task
 * directory. Finishing the task converts that recording into the picked folder. The test checks
 * the live plan type, a progress text given as a size, and an output longer than the source
 * because of reconnects.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.MediaTestSupport.PICTURE_AND_TONE;
import static app.res2.MediaTestSupport.duration;
import static app.res2.MediaTestSupport.make;
import static app.res2.MediaTestSupport.streams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadHelper;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class TsLiveDownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsTheStreamAcrossReconnectsAndConvertsItWhenFinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = tmp.newFolder("picked");
        try (TestHttpServer server = new TestHttpServer(tmp.newFolder("www"))) {
            File source = make(new File(server.root, "a.ts"), PICTURE_AND_TONE, "-c:v", "libx264", "-c:a", "aac");
            // a.ts is served with the MPEG-TS content type and handed to server.live, which sends
            // it as the live source.
            server.types.put("a.ts", "video/mp2t");
            server.live("a.ts", 100);
            long id = addPlan(server.url("a.ts"), "live.mp4", pickedFolder(picked));
            DownloadHelper.startTask(app, id);
            File recording = new File(DownloadTask.taskDir(app, id) + "file");

            // Waits for a nonzero speed and a recording more than twice the source size, which a
            // single pass of the source cannot reach.
            Plan plan = awaitPlan(id, p -> p.speed > 0 && recording.length() > 2 * source.length(), 20000);
            assertEquals(Plan.Type_Ts_Live, plan.type);
            // Live progress is a size ending in KB, not a done-of-total count.
            assertTrue(plan.progressText, plan.progressText.endsWith("KB"));

            // finishTask ends the recording; the Finish status follows once the conversion is
            // done.
            DownloadHelper.finishTask(app, id);
            awaitStatus(id, Plan.Status_Finish, 20000);
            File output = new File(picked, "live.mp4");
            assertEquals("h264,aac", streams(output));
            // every reconnect appended the stream again
            assertTrue(duration(output) > 1.5 * duration(source));
        }
    }
}
