/*
 * Robolectric tests that run HLS download tasks end to end against a local TestHttpServer serving
 * generated playlists and segments. Each test adds a plan that targets a picked output folder and
 * starts it through DownloadHelper. It then waits for a final status and checks the server's hit
 * counts, the merged file as probed by HlsMedia, and the task directory. The cases are a resumed
 * VOD download, a fragmented MP4 playlist with byte ranges, a merge failure and a 404 failure, and
 * the refusal of encrypted playlists, which also checks the task list's encryption label and the
 * free download callback.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.deliver;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.ScreenSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.component.TaskListView;
import com.valretro.download.m3u8.M3U8;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.download.DownloadHelper;
import app.res2.HlsMedia;
import app.res2.R;
import app.res2.TestHttpServer;
import app.screen.DownloadTaskActivity;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void vodTaskFetchesMissingSegmentsAndMergesIntoThePickedFolder() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        // Writes a four-segment playlist v.m3u8 with segments v0.ts to v3.ts, the names the later
        // assertions depend on.
        HlsMedia.vod(www, "v", 4, true, true);
        try (TestHttpServer server = new TestHttpServer(www)) {
            // Slowing v1 to v3 keeps their requests open at the same time, so maxActive can record
            // how many downloads run at once.
            for (int i = 1; i < 4; i++) {
                server.slow.put("v" + i + ".ts", 2000);
            }
            String url = server.url("v.m3u8");
            // The plan, its saved playlist and its M3U8 type are all set before the start, so the
            // task begins as an m3u8 task with its playlist already in the task directory.
            long id = addPlan(url, "video.mp4", pickedFolder(out));
            String dir = DownloadTask.taskDir(app, id);
            M3U8 m3u8 = M3U8.parse(url, HlsMedia.read(new File(www, "v.m3u8")));
            M3u8DownloadTask.saveM3U8(dir, url, m3u8);
            Plan.changeType(id, url, Plan.Type_M3U8);
            // a segment left from an earlier run
            Files.copy(new File(www, "v0.ts").toPath(), new File(dir + m3u8.EXT_INF_LIST.get(0).getFileName()).toPath());
            // Because v0.ts is already in the task directory, the hits map below must list only v1
            // to v3, each fetched once.
            DownloadHelper.startTask(app, id);

            // Collects every progress text seen while polling. The loop stops on Finish or Failed,
            // or after 30 s, and deliver is called on each pass before the plan is read again.
            Set<String> progress = new HashSet<>();
            long end = System.currentTimeMillis() + 30000;
            Plan plan = Plan.getPlan(id);
            while (!"Finish".equals(plan.status) && !"Failed".equals(plan.status) && System.currentTimeMillis() < end) {
                deliver();
                plan = Plan.getPlan(id);
                progress.add(plan.progressText);
                Thread.sleep(50);
            }
            assertEquals("Finish", plan.status);
            // At least one sample must read like "3 / 4", done segments out of four; the whole set
            // is printed if none match.
            assertTrue(progress.toString(), progress.stream().anyMatch(text -> text.matches("[1-4] / 4")));
            assertEquals("{v1.ts=1, v2.ts=1, v3.ts=1}", new TreeMap<>(server.hits).toString());
            // At most two requests ran at once, even with three slow segments waiting.
            assertEquals(2, server.maxActive.get());
            // The merged output must decode as h264 and aac with a four-second length.
            assertEquals("h264 aac 4s", HlsMedia.probe(new File(out, "video.mp4")));
            // After a successful merge the task directory is removed.
            assertFalse(new File(dir).exists());
        }
    }

    @Test
    public void byteRangeSegmentsGetTheirMapPrepended() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        // Writes f.m3u8, whose map and segments are byte ranges of the single file f.mp4.
        HlsMedia.fmp4(www, "f");
        try (TestHttpServer server = new TestHttpServer(www)) {
            long id = addPlan(server.url("f.m3u8"), "video.mp4", pickedFolder(out));
            DownloadHelper.startTask(app, id);
            awaitStatus(id, "Finish", 20000);
            // the map once, then each segment's range
            assertEquals(4, (int) server.hits.get("f.mp4"));
            // The merged file can only decode if the map data sits in front of the fragments.
            assertEquals("h264 aac 3s", HlsMedia.probe(new File(out, "video.mp4")));
        }
    }

    @Test
    public void failingMergeEndsFailedAndKeepsTheFfmpegLog() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        // A one-segment playlist whose segment is plain text, so the download succeeds but the
        // merge cannot decode it.
        HlsMedia.write(new File(www, "bad.m3u8"), "#EXTM3U\n#EXTINF:1,\nx.ts\n#EXT-X-ENDLIST\n");
        HlsMedia.write(new File(www, "x.ts"), "not a transport stream");
        try (TestHttpServer server = new TestHttpServer(www)) {
            long id = addPlan(server.url("bad.m3u8"), "video.mp4", pickedFolder(out));
            DownloadHelper.startTask(app, id);
            Plan plan = awaitStatus(id, "Failed", 20000);
            assertEquals(Plan.Type_M3U8, plan.type);
            // The remark starts with a fixed prefix followed by the ffmpeg error code; the full
            // remark is printed if the check fails.
            assertTrue(plan.remark, plan.remark.startsWith("merge m3u8 failed for ffmpeg error code: "));
            // After a failed merge the task directory is kept, and its log file holds the ffmpeg
            // output.
            String log = HlsMedia.read(new File(DownloadTask.taskDir(app, id) + "log"));
            assertTrue(log, log.contains("Invalid data found"));
            // Nothing is written to the picked folder when the merge fails.
            assertEquals(0, out.list().length);

            // a segment the server never has fails the task
            HlsMedia.write(new File(www, "gone.m3u8"), "#EXTM3U\n#EXTINF:1,\ny.ts\n#EXT-X-ENDLIST\n");
            // y.ts is never written to www, so the request for it gets a 404 and the remark
            // reports that.
            id = addPlan(server.url("gone.m3u8"), "gone.mp4", pickedFolder(out));
            DownloadHelper.startTask(app, id);
            assertEquals("file not found 404", awaitStatus(id, "Failed", 10000).remark);
        }
    }

    @Test
    public void encryptedPlaylistsAreRefusedInTheFreeApp() throws Exception {
        File www = tmp.newFolder("www");
        // aes.m3u8 is a VOD playlist using AES-128. sample.m3u8 is live (media sequence 3, no
        // ENDLIST) and uses SAMPLE-AES. Neither the key nor the segment file exists on the server.
        HlsMedia.write(new File(www, "aes.m3u8"), "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:1,\ns0.ts\n#EXT-X-ENDLIST\n");
        HlsMedia.write(new File(www, "sample.m3u8"), "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:3\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k.key\"\n#EXTINF:1,\ns0.ts\n");
        try (TestHttpServer server = new TestHttpServer(www)) {
            Uri folder = pickedFolder(tmp.newFolder("out"));
            long vod = addPlan(server.url("aes.m3u8"), "a.mp4", folder);
            long live = addPlan(server.url("sample.m3u8"), "b.mp4", folder);
            DownloadHelper.startTask(app, vod);
            DownloadHelper.startTask(app, live);
            Plan plan = awaitStatus(vod, "Failed", 10000);
            // The joined string is type, method and remark: the VOD plan ends with type 2 and the
            // live plan with type 3, and each records its encryption method.
            assertEquals("2 AES-128 only pro version allow to download encrypted m3u8", plan.type + " " + plan.m3u8EncryptMethod + " " + plan.remark);
            plan = awaitStatus(live, "Failed", 10000);
            assertEquals("3 SAMPLE-AES unsupport SAMPLE-AES encrypted m3u8", plan.type + " " + plan.m3u8EncryptMethod + " " + plan.remark);
            // Only the two playlists were requested, so no key or segment was ever fetched.
            assertEquals("[aes.m3u8, sample.m3u8]", new TreeMap<>(server.hits).keySet().toString());

            // the task list shows the method
            ActivityController<ProxyActivity> list = Robolectric.buildActivity(ProxyActivity.class,
                    ActivityProxy.createIntent(app, DownloadTaskActivity.class)).setup();
            TaskListView tasks = list.get().findViewById(R.id.task_list);
            tasks.reload();
            JListView rows = tasks.getListView();
            // The live plan was added after the VOD plan, and here it is row 0.
            assertEquals("Encrypted By SAMPLE-AES", find(rows.getAdapter().getView(0, null, rows), "Encrypted").getText().toString());
            assertEquals("Encrypted By AES-128", find(rows.getAdapter().getView(1, null, rows), "Encrypted").getText().toString());
            // Destroys the list activity before the server closes.
            list.destroy();
        }
        // the free strategy neither counts as pro nor decrypts
        assertFalse(DownloadHelper.getCallback().getStatus().success);
        // Given two files, onComplete throws instead of decrypting them.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> DownloadHelper.getCallback().onComplete(tmp.newFile("in"), tmp.newFile("out.ts"), null));
        assertEquals("not pro version", e.getMessage());
    }
}
