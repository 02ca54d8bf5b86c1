/*
 * Runs real downloads against a local TestHttpServer under Robolectric and checks what each URL
 * turns into. Plain files are copied into the picked folder, and playlists, manifests and player
 * pages stop at the Resolution step. Streams sent without a length are handed to live task types.
 * Each test serves content through serve or the server root, starts plans with start, then polls
 * with await or awaitStatus, which run queued work through deliver each round. server, folder,
 * tree and app come from DownloadTestSupport.Case.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.awaitStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valretro.download.component.DownloadNotificationReceiver;
import com.valretro.download.mpd.Mpd;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadHelper;
import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest extends DownloadTestSupport.Case {
    /**
     * Writes text as UTF-8 under the server root; a null type leaves the content type to the
     * server.
     */
    private void serve(String path, String type, String text) throws Exception {
        Files.write(new File(server.root, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (type != null) server.types.put(path, type);
    }

    /**
     * Stores a plan that saves name into the picked tree and starts it at once.
     */
    private long start(String url, String name) {
        long id = DownloadTestSupport.addPlan(url, name, tree);
        DownloadHelper.startTask(app, id);
        return id;
    }

    /** The task's own notification, posted just after its status is set. */
    private Notification notification(long id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id counts down from Integer.MAX_VALUE by task id: task 3 uses
        // 2147483644.
        int nid = Integer.MAX_VALUE - (int) id;
        await("notification", () -> shadowOf(nm).getNotification(nid) != null);
        return shadowOf(nm).getNotification(nid);
    }

    /**
     * Polls done every 20 ms for up to 10 seconds, running queued work through deliver each round.
     * Once the deadline passes, assertTrue fails with what as its message.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            DownloadTestSupport.deliver();
            Thread.sleep(20);
        }
    }

    @Test
    public void plainFileIsSavedIntoThePickedFolder() throws Exception {
        // 300,000 bytes from a Random seeded with 1, so the content is the same on every run and
        // any lost or reordered byte fails the comparison.
        byte[] data = new byte[300_000];
        new Random(1).nextBytes(data);
        Files.write(new File(server.root, "a.bin").toPath(), data);
        long id = start(server.url("a.bin"), "a.bin");
        String taskDir = DownloadTask.taskDir(app, id);

        Plan plan = awaitStatus(id, Plan.Status_Finish, 10_000);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "a.bin").toPath()));
        assertEquals(data.length, plan.fileSize);
        assertEquals("100%", plan.progressText);
        // The request carried the server root URL as its referer.
        assertEquals(server.url(""), server.lastHeaders.get("referer"));
        Notification done = notification(id);
        // taskDir was read at start; after Finish that temporary folder is deleted.
        await("temp folder removed", () -> !new File(taskDir).exists());
        assertEquals("a.bin", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent, handed to DownloadNotificationReceiver, opens the
        // saved file.
        new DownloadNotificationReceiver().onReceive(app, shadowOf(done.contentIntent).getSavedIntent());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(plan.targetUri, view.getData().toString());
    }

    @Test
    public void failuresEndFailedWithTheReason() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long missing = start(server.url("missing.bin"), "m.bin");
        long refused = start("http://127.0.0.1:" + closedPort + "/x.bin", "x.bin");

        assertEquals("file not found 404", awaitStatus(missing, Plan.Status_Failed, 10_000).remark);
        assertTrue(awaitStatus(refused, Plan.Status_Failed, 10_000).remark.contains("refused"));
        // Neither failure leaves a file in the picked folder.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void masterPlaylistWaitsForTheResolutionStep() throws Exception {
        // A master playlist with one variant and no content type; the task parses it and waits for
        // a choice.
        serve("master.m3u8", null, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n");
        String url = server.url("master.m3u8");
        long id = start(url, "v.mp4");

        Plan plan = awaitStatus(id, Plan.Status_Resolution, 10_000);
        assertEquals(Plan.Type_M3U8, plan.type);
        // The playlist is saved in the task folder and loads back as a master.
        assertTrue(M3u8DownloadTask.loadM3U8(DownloadTask.taskDir(app, id), url).isMaster());
        assertEquals("Select Resolution", notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void manifestsAndPlayerPagesAreKeptForTheResolutionStep() throws Exception {
        // %s takes static or dynamic, so one manifest text yields both a VOD and a live manifest.
        String mpd = "<?xml version=\"1.0\"?><MPD type=\"%s\" mediaPresentationDuration=\"PT2S\"><Period>"
                + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\"><Representation id=\"v1\" "
                + "bandwidth=\"1000\" height=\"48\"><BaseURL>v.mp4</BaseURL><SegmentBase indexRange=\"0-10\"/>"
                + "</Representation></AdaptationSet></Period></MPD>";
        serve("vod.mpd", null, String.format(mpd, "static"));
        serve("live.mpd", null, String.format(mpd, "dynamic"));
        // A page holding the player response script, served as HTML, becomes a Type_Yt task.
        String page = "<html><script nonce=\"n\">var ytInitialPlayerResponse = {\"streamingData\":{}};</script></html>";
        serve("watch", "text/html; charset=utf-8", page);
        long vod = start(server.url("vod.mpd"), "a.mp4");
        long live = start(server.url("live.mpd"), "b.mp4");
        long watch = start(server.url("watch"), "c.mp4");

        Plan plan = awaitStatus(vod, Plan.Status_Resolution, 10_000);
        assertEquals(Plan.Type_Mpd, plan.type);
        assertEquals(Mpd.Type_Static, Mpd.readMpdFromFile(DownloadTask.taskDir(app, vod), plan.url).type);
        plan = awaitStatus(live, Plan.Status_Resolution, 10_000);
        assertEquals(Plan.Type_Mpd_Live, plan.type);
        assertNotNull(Mpd.readMpdFromFile(DownloadTask.taskDir(app, live), plan.url));
        assertEquals(Plan.Type_Yt, awaitStatus(watch, Plan.Status_Resolution, 10_000).type);
        // The page is saved unchanged as taskDir + "file", and none of the three tasks writes
        // anything to the picked folder.
        assertEquals(page, new String(Files.readAllBytes(new File(DownloadTask.taskDir(app, watch) + "file").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void mediaPlaylistsAndLiveStreamsAreHandedOn() throws Exception {
        // vod.m3u8 ends with ENDLIST and live.m3u8 does not; the two stream files are then sent
        // without a length.
        serve("vod.m3u8", null, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXT-X-ENDLIST\n");
        serve("live.m3u8", null, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:2,\nlive7.ts\n");
        serve("cam.flv", "video/x-flv", "FLV stream");
        serve("cam.ts", "video/mp2t", "TS stream");
        server.noLength("cam.flv");
        server.noLength("cam.ts");
        server.holds.put("seg0.ts", new CountDownLatch(1)); // held: a missing segment ends the task
        long vod = start(server.url("vod.m3u8"), "a.mp4");
        long live = start(server.url("live.m3u8"), "b.mp4");
        long flv = start(server.url("cam.flv"), "c.mp4");
        long ts = start(server.url("cam.ts"), "d.mp4");
        try {
            // The flv and ts streams must be requested at least twice: the detecting request plus
            // at least one more after they are handed on.
            awaitHits("seg0.ts", 1);
            awaitHits("live7.ts", 1);
            awaitHits("cam.flv", 2);
            awaitHits("cam.ts", 2);
            assertEquals(Plan.Type_M3U8, Plan.getPlan(vod).type);
            assertFalse(M3u8DownloadTask.loadM3U8(DownloadTask.taskDir(app, vod), server.url("vod.m3u8")).isMaster());
            assertEquals(Plan.Type_M3U8_Live, Plan.getPlan(live).type);
            assertEquals(Plan.Type_Flv_Live, Plan.getPlan(flv).type);
            assertEquals(Plan.Type_Ts_Live, Plan.getPlan(ts).type);
            for (long id : new long[]{vod, live, flv, ts}) {
                assertEquals(Plan.Status_Downloading, Plan.getPlan(id).status);
            }
        } finally {
            // Stops every task and runs the queued stop work, even when an assertion above failed.
            for (long id : new long[]{vod, live, flv, ts}) {
                DownloadHelper.stopTask(app, id);
            }
            DownloadTestSupport.deliver();
        }
    }

    @Test
    public void otherPagesAndStreamsStayPlainFiles() throws Exception {
        serve("page.html", "text/html", "<html>no player here</html>");
        serve("clip.mp4", "video/mp4", "not a live stream");
        // clip.mp4 also comes without a length, yet it stays a plain file and finishes.
        server.noLength("clip.mp4");
        long page = start(server.url("page.html"), "page.html");
        long clip = start(server.url("clip.mp4"), "clip.mp4");

        assertEquals(Plan.Type_Common, awaitStatus(page, Plan.Status_Finish, 10_000).type);
        assertEquals(Plan.Type_Common, awaitStatus(clip, Plan.Status_Finish, 10_000).type);
        // the older complete notification still opens its file
        assertFalse(shadowOf(notification(page).contentIntent).isCanceled() || shadowOf(notification(clip).contentIntent).isCanceled());
        assertEquals("not a live stream", new String(Files.readAllBytes(new File(folder, "clip.mp4").toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Waits until the server has counted at least count requests for path.
     */
    private void awaitHits(String path, int count) throws InterruptedException {
        await(path, () -> server.hits.getOrDefault(path, 0) >= count);
    }
}
