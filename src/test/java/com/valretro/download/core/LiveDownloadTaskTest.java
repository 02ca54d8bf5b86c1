/*
 * Records a DASH live manifest served by a local TestHttpServer and checks the Mpd_Live task. The
 * task re-reads the dynamic manifest, fetches only segments it has not seen, and keeps a line for
 * each in live_segments.json. It merges them into the picked folder on Finish, or when the
 * manifest fails past the live timeout. startLive builds the media with DashMedia, serves a
 * shortened manifest and waits for the first fetches; the tests then swap or delete live.mpd and
 * wait for Finish.
 */
package com.valretro.download.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valretro.common.util.KeyValueUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadHelper;
import app.res2.DashMedia;
import app.res2.DownloadTestSupport;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created inside startLive, which close relies on every test having called.
     */
    private TestHttpServer server;
    private File picked;
    /**
     * The full dynamic manifest, kept so a test can later serve it in place of the shortened one.
     */
    private String live;

    @After
    public void close() {
        server.close();
    }

    /** Serves ffmpeg's manifest as live.mpd, dynamic (re-read every second) with its video cut to 2 segments, and starts the task on video "1". */
    private long startLive() throws Exception {
        File media = tmp.newFolder("media");
        picked = tmp.newFolder("picked");
        // static becomes dynamic with a one-second minimum update period, so the task keeps
        // re-reading the manifest.
        live = FileUtils.readFileToString(DashMedia.make(media), "utf-8").replace("type=\"static\"", "type=\"dynamic\" minimumUpdatePeriod=\"PT1S\"");
        serve(live.replace("r=\"2\"", "r=\"1\""));
        // The manifest is on disk before the server starts serving the media folder.
        server = new TestHttpServer(media);
        Plan plan = DashMedia.resolved(server.url("live.mpd"), "live.mp4", picked);
        assertEquals(Plan.Type_Mpd_Live, plan.type);
        long id = DashMedia.start(plan, "1", null);
        // Three .m4s files: the initialization segment and two media segments.
        awaitSegments(id, 3);
        return id;
    }

    private void serve(String manifest) throws Exception {
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "media/live.mpd"), manifest, "utf-8");
    }

    /** Waits until the task folder holds count fetched segments (initialization included). */
    private void awaitSegments(long id, int count) throws Exception {
        File dir = new File(DownloadTask.taskDir(app, id));
        DashMedia.until(() -> dir.list((d, name) -> name.endsWith(".m4s")).length >= count);
    }

    @Test
    public void fetchesOnlyNewSegmentsOfTheReReadManifestAndMergesThemOnFinish() throws Exception {
        long id = startLive();
        // Segment 3 is not in the shortened manifest, so nothing has fetched it yet.
        assertEquals(null, server.hits.get("chunk-stream1-00003.m4s"));
        // Serving the full manifest adds one segment, which a later re-read picks up.
        serve(live);
        awaitSegments(id, 4);
        // live_segments.json holds one line per recorded segment, four here.
        assertEquals(4, FileUtils.readLines(new File(DownloadTask.taskDir(app, id), "live_segments.json"), "utf-8").size());
        DownloadHelper.finishTask(app, id);
        DownloadTestSupport.awaitStatus(id, Plan.Status_Finish, 60000);
        // Segment 1 was fetched only once across several manifest reads, so segments already seen
        // are skipped.
        assertEquals(1, (int) server.hits.get("chunk-stream1-00001.m4s"));
        assertTrue(server.hits.get("live.mpd") > 2);
        // The merged file probes as 3.0 here and 2.0 in the timeout test, which only ever had the
        // first two media segments.
        assertTrue(DashMedia.probe(new File(picked, "live.mp4")).matches("video,64,3\\.0+"));
    }

    @Test
    public void manifestFailingLongerThanTheLiveTimeoutEndsTheTaskByItself() throws Exception {
        KeyValueUtil.put("Live_Timeout_Millis", 100L);
        long id = startLive();
        // Deleting the manifest makes every re-read fail, and with a 100 ms timeout the task
        // finishes by itself with what it recorded.
        assertTrue(new File(server.root, "live.mpd").delete());
        DownloadTestSupport.awaitStatus(id, Plan.Status_Finish, 60000);
        assertTrue(DashMedia.probe(new File(picked, "live.mp4")).matches("video,64,2\\.0+"));
    }
}
