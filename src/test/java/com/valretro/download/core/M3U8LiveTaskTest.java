/*
 * Records an HLS live playlist from a local TestHttpServer and checks the M3U8_Live task. Segments
 * are fetched as they appear, a stop and restart keeps what was recorded, and a missing segment is
 * requested repeatedly. Finish, or a playlist that keeps failing past the live timeout, merges the
 * recording into the picked folder. serve swaps in a new playlist at once, segments counts .ts
 * files in the task folder, and await polls with deliver until a condition holds.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.deliver;
import static app.res2.DownloadTestSupport.pickedFolder;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valretro.common.util.KeyValueUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadHelper;
import app.res2.HlsMedia;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class M3U8LiveTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void liveTaskRecordsNewSegmentsAndMergesThemWhenFinished() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        // Builds the media under www; the tests name its segments l0.ts to l2.ts.
        HlsMedia.vod(www, "l", 3, true, true);
        try (TestHttpServer server = new TestHttpServer(www)) {
            // Media sequence 5 gives l0 number 5 and l1 number 6.
            serve(www, 5, "l0.ts", "l1.ts");
            long id = addPlan(server.url("live.m3u8"), "live.mp4", pickedFolder(out));
            DownloadHelper.startTask(app, id);
            String dir = DownloadTask.taskDir(app, id);
            // Two .ts files in the task folder mean both listed segments were recorded.
            await(() -> segments(dir) == 2);

            // paused and started again: the resume log keeps what was recorded
            DownloadHelper.stopTask(app, id);
            deliver();
            DownloadHelper.startTask(app, id);
            // The new playlist starts at 6, so l1 keeps number 6 and is already recorded, gone.ts
            // gets 7 with no file behind it, and l2 gets 8.
            serve(www, 6, "l1.ts", "gone.ts", "l2.ts");
            // Waits for the third recorded segment and for six requests of the missing gone.ts.
            await(() -> segments(dir) == 3 && server.hits.getOrDefault("gone.ts", 0) == 6);

            DownloadHelper.finishTask(app, id);
            Plan plan = awaitStatus(id, "Finish", 20000);
            assertEquals(Plan.Type_M3U8_Live, plan.type);
            // Each real segment was fetched once across the restart; only the missing one was
            // requested six times.
            assertEquals("1 1 1 6", server.hits.get("l0.ts") + " " + server.hits.get("l1.ts") + " "
                    + server.hits.get("l2.ts") + " " + server.hits.get("gone.ts"));
            // The merged file has H.264 and AAC and lasts 3 s, one second for each recorded
            // segment.
            assertEquals("h264 aac 3s", HlsMedia.probe(new File(out, "live.mp4")));
        }
    }

    @Test
    public void liveAutoEndFinishesATaskWhosePlaylistKeepsFailing() throws Exception {
        // With a 1 ms live timeout, the playlist failing after its deletion ends the task by
        // itself.
        KeyValueUtil.put("Live_Timeout_Millis", 1L);
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        HlsMedia.vod(www, "l", 3, true, true);
        try (TestHttpServer server = new TestHttpServer(www)) {
            serve(www, 5, "l0.ts", "l1.ts", "l2.ts");
            long id = addPlan(server.url("live.m3u8"), "live.mp4", pickedFolder(out));
            DownloadHelper.startTask(app, id);
            String dir = DownloadTask.taskDir(app, id);
            await(() -> segments(dir) == 3);
            new File(www, "live.m3u8").delete();

            awaitStatus(id, "Finish", 20000);
            assertEquals("h264 aac 3s", HlsMedia.probe(new File(out, "live.mp4")));
        }
    }

    /** Replaces live.m3u8 at once with a playlist without ENDLIST. */
    private static void serve(File www, int sequence, String... segments) throws Exception {
        // No ENDLIST is written, so the playlist reads as live; every entry lasts 1 second.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (String s : segments) {
            sb.append("#EXTINF:1.0,\n").append(s).append('\n');
        }
        // Writing to next and then moving it over live.m3u8 atomically means a request never reads
        // a half-written playlist.
        File next = new File(www, "next");
        HlsMedia.write(next, sb.toString());
        Files.move(next.toPath(), new File(www, "live.m3u8").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static int segments(String dir) {
        String[] names = new File(dir).list((d, name) -> name.endsWith(".ts"));
        // list returns null while the task folder does not exist yet, which counts as 0.
        return names == null ? 0 : names.length;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, running queued work through deliver each round.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            deliver();
            Thread.sleep(50);
        }
    }
}
