/*
 * Records FLV live streams from a local TestHttpServer and checks how the Flv_Live task ends. It
 * may end through Finish, through a failure before any data, or by itself under live auto end once
 * the stream stops answering. setUp serves an FLV with H.264 video and AAC audio built by
 * MediaTestSupport. Plans are stored with addPlan, forced to Flv_Live where detection is skipped,
 * started through DownloadHelper, and polled with awaitPlan and awaitStatus.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.deliver;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.MediaTestSupport.PICTURE_AND_TONE;
import static app.res2.MediaTestSupport.make;
import static app.res2.MediaTestSupport.streams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valretro.common.util.KeyValueUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadHelper;
import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FlvLiveDownloadTaskTest extends DownloadTestSupport.Case {
    /**
     * The served a.flv, whose length the first test compares with the recording.
     */
    private File source;

    @Before
    public void setUp() throws Exception {
        source = make(new File(server.root, "a.flv"), PICTURE_AND_TONE, "-c:v", "libx264", "-c:a", "aac");
        server.types.put("a.flv", "video/x-flv");
    }

    @Test
    public void recordsTheStreamAcrossReconnectsAndConvertsItWhenFinished() throws Exception {
        server.live("a.flv", 100);
        long id = addPlan(server.url("a.flv"), "live.mp4", tree);
        DownloadHelper.startTask(app, id);
        // The live task appends the stream to taskDir + "file".
        File recording = new File(DownloadTask.taskDir(app, id) + "file");

        // A recording more than twice the source file's size means the stream was received more
        // than once, and a speed above 0 shows the task is measured as running.
        Plan plan = awaitPlan(id, p -> p.speed > 0 && recording.length() > 2 * source.length(), 20000);
        assertEquals(Plan.Type_Flv_Live, plan.type);
        // A live task shows its progress as a size, here in KB, not as a percent.
        assertTrue(plan.progressText, plan.progressText.endsWith("KB"));

        // Finish converts the recording into live.mp4 in the picked folder, keeping both streams.
        DownloadHelper.finishTask(app, id);
        awaitStatus(id, Plan.Status_Finish, 20000);
        assertEquals("h264,aac", streams(new File(folder, "live.mp4")));
    }

    @Test
    public void aStreamFailingBeforeAnyDataFails() throws Exception {
        // missing.flv is never written, so the first request gets a 404.
        long id = addPlan(server.url("missing.flv"), "live.mp4", tree);
        Plan.changeType(id, server.url("missing.flv"), Plan.Type_Flv_Live);
        DownloadHelper.startTask(app, id);

        assertEquals("file not found 404", awaitStatus(id, Plan.Status_Failed, 10000).remark);
    }

    @Test
    public void withLiveAutoEndAStreamFailingPastTheTimeoutIsFinishedByItself() throws Exception {
        // With a 100 ms live timeout, a task whose stream keeps failing past it ends by itself
        // while live auto end is on.
        KeyValueUtil.put("Live_Timeout_Millis", 100L);
        make(new File(server.root, "b.flv"), PICTURE_AND_TONE, "-c:v", "libx264", "-c:a", "aac");
        long auto = addPlan(server.url("a.flv"), "auto.mp4", tree);
        long manual = addPlan(server.url("b.flv"), "manual.mp4", tree);
        Plan.changeType(auto, server.url("a.flv"), Plan.Type_Flv_Live);
        Plan.changeType(manual, server.url("b.flv"), Plan.Type_Flv_Live);
        // each stream is served once, then answers 404; the manual one has live auto end switched off
        server.maxHits.put("a.flv", 1);
        server.maxHits.put("b.flv", 1);
        // Only manual has auto end turned off; auto keeps the default.
        Plan.updateLiveAutoEnd(manual, false);
        DownloadHelper.startTask(app, auto);
        DownloadHelper.startTask(app, manual);

        awaitStatus(auto, Plan.Status_Finish, 20000);
        assertEquals("h264,aac", streams(new File(folder, "auto.mp4")));
        // Three or more requests to b.flv show the manual task kept retrying after the 404s
        // instead of finishing.
        awaitPlan(manual, p -> server.hits.get("b.flv") >= 3, 5000);
        assertEquals(Plan.Status_Downloading, Plan.getPlan(manual).status);
        // The manual task does not end by itself, so the test stops it and delivers the stop.
        DownloadHelper.stopTask(app, manual);
        deliver();
    }

    @Test
    public void withLiveAutoEndAStreamEndingInEmptyAnswersIsFinishedByItself() throws Exception {
        KeyValueUtil.put("Live_Timeout_Millis", 100L);
        long id = addPlan(server.url("a.flv"), "end.mp4", tree);
        Plan.changeType(id, server.url("a.flv"), Plan.Type_Flv_Live);
        DownloadHelper.startTask(app, id);
        // Once data has arrived, the source is emptied so later reconnects get empty answers, and
        // the task finishes under auto end.
        awaitPlan(id, p -> new File(DownloadTask.taskDir(app, id) + "file").length() > 0, 5000);
        Files.write(source.toPath(), new byte[0]);
        awaitStatus(id, Plan.Status_Finish, 20000);
    }
}
