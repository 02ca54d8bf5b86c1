/*
 * Robolectric tests for DASH downloads. DashMedia serves a generated manifest with its segments,
 * resolves a plan for it into a picked folder, and starts the plan with two chosen representation
 * ids. Each test then waits on the plan status and probes the merged file. One test checks a
 * normal merge and the cleanup afterwards; the other checks that a missing segment is requested
 * again while the task keeps downloading.
 */
package com.valretro.download.core;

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

import app.res2.DashMedia;
import app.res2.DownloadTestSupport;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class SegmentDownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsChosenRepresentationsAndMergesThemIntoThePickedFolder() throws Exception {
        File picked = tmp.newFolder("picked");
        try (TestHttpServer server = DashMedia.served(tmp.newFolder("media"))) {
            Plan plan = DashMedia.resolved(server.url("out.mpd"), "video.mp4", picked);
            assertEquals(Plan.Type_Mpd, plan.type);
            // Representation ids "0" and "2" are chosen for this run.
            long id = DashMedia.start(plan, "0", "2");
            DownloadTestSupport.awaitStatus(id, Plan.Status_Finish, 60000);
            // every segment of each timeline (r repeats after the first), the 32x24 video and the audio
            assertTrue(DashMedia.probe(new File(picked, "video.mp4")).matches("video,32,3\\.0+ audio,3\\.\\d+"));
            // With this choice, init-stream1.m4s is never requested.
            assertEquals(null, server.hits.get("init-stream1.m4s"));
            // The task directory still exists after the merge, but it is empty.
            assertEquals(0, new File(DownloadTask.taskDir(app, id)).list().length);
        }
    }

    @Test
    public void failedSegmentIsTriedAgainWhileProgressCountsDoneOfTotal() throws Exception {
        File picked = tmp.newFolder("picked");
        try (TestHttpServer server = DashMedia.served(tmp.newFolder("media"))) {
            // Moving chunk-stream2-00004.m4s away makes every request for it fail until it is
            // moved back.
            File segment = new File(server.root, "chunk-stream2-00004.m4s");
            File away = new File(tmp.getRoot(), "away.m4s");
            assertTrue(segment.renameTo(away));
            long id = DashMedia.start(DashMedia.resolved(server.url("out.mpd"), "video.mp4", picked), "1", "2");
            // Waits until the progress reads like "5 / 9" and the missing segment has been asked
            // for more than once, which shows a retry while the task is still downloading.
            DashMedia.until(() -> Plan.getPlan(id).progressText.matches("\\d / 9") && server.hits.getOrDefault(segment.getName(), 0) > 1);
            assertEquals(Plan.Status_Downloading, Plan.getPlan(id).status);
            assertTrue(away.renameTo(segment));
            DownloadTestSupport.awaitStatus(id, Plan.Status_Finish, 60000);
            // The width here is 64, not 32 as in the other test, because ids "1" and "2" were
            // chosen.
            assertTrue(DashMedia.probe(new File(picked, "video.mp4")).matches("video,64,3\\.0+ audio,3\\.\\d+"));
        }
    }
}
