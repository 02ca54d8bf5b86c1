/*
 * Exercises HLS variant selection from the task list. resolvedTask starts a task on a served
 * master playlist and waits for it to reach the Resolution status. pickFromTaskList opens the task
 * list, presses the row's resolution button, builds the picker from the recorded request, lets the
 * test drive it, and passes the picker's result code and intent back. One test picks a variant,
 * audio and subtitle, then checks the finished file. The other serves a variant playlist with no
 * end tag and checks the task restarts as a live task on the variant's URL.
 */
package app.resolver;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.ScreenSupport.find;
import static app.res2.ScreenSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.component.TaskListView;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadHelper;
import app.res2.HlsMedia;
import app.res2.R;
import app.res2.TestHttpServer;
import app.screen.DownloadTaskActivity;

@RunWith(RobolectricTestRunner.class)
public class ResolutionSelectActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickResolutionFromTaskListDownloadsTheChosenVariant() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        HlsMedia.master(www);
        try (TestHttpServer server = new TestHttpServer(www)) {
            long id = resolvedTask(server, out);
            pickFromTaskList(id, select -> {
                JListView videos = select.findViewById(R.id.videoList);
                JListView audios = select.findViewById(R.id.audioList);
                View screen = select.getWindow().getDecorView();
                // The first variant, 64x48, starts selected, and its audio group lists Deutsch
                // first and selected.
                assertEquals("64x48 avc1.64000a,mp4a.40.2 *, 32x24 avc1.64000a,mp4a.40.2", rows(videos));
                assertEquals("Deutsch de *, English en", rows(audios));
                // another variant lists its own group's audio, and no subtitles
                videos.performItemClick(null, 1, 1);
                assertEquals("Mono *|found 0 subtitles", rows(audios) + "|" + find(screen, "found").getText());
                // Reselecting the first variant brings back its two subtitles, which the dialog
                // below lists.
                videos.performItemClick(null, 0, 0);
                assertEquals("found 2 subtitles", find(screen, "found").getText().toString());

                // The subtitle dialog offers both tracks. Item 1, Francais, is checked, and
                // Confirm leaves a count of one on the button.
                select.findViewById(R.id.btn_select_subtitle).performClick();
                View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                JListView choices = dialog.findViewById(R.id.list_view);
                assertEquals("English en, Francais fr", rows(choices));
                choices.performItemClick(null, 1, 1);
                dialog.findViewById(R.id.confirm_button).performClick();
                assertEquals("Select 1 Subtitles", find(screen, "Select").getText().toString());
                // OK sets the picker's result, which pickFromTaskList then passes to the task
                // list.
                find(screen, "OK").performClick();
            });

            // Waits, with a limit of 30000, for the plan to reach Finish after the download and
            // merge.
            Plan plan = awaitStatus(id, "Finish", 30000);
            M3U8ResolutionInfo info = plan.getExtralM3U8ResolutionInfo();
            // Type 2 and the hi.m3u8 URL show the first variant was kept, with Deutsch audio and
            // Francais as the only saved subtitle.
            assertEquals("2 " + server.url("hi.m3u8") + " 300000 avc1.64000a,mp4a.40.2 Deutsch Francais",
                    plan.type + " " + info.videoUrl + " " + info.videoBANDWIDTH + " " + info.videoCODECS + " "
                            + info.audio.NAME + " " + info.subtitleList.get(0).NAME);
            // The probed output has h264 video, aac audio and a mov_text subtitle, and lasts 3 s.
            assertEquals("h264 aac mov_text 3s", HlsMedia.probe(new File(out, "video.mp4")));
        }
    }

    @Test
    public void liveVariantTurnsTheTaskIntoALiveTask() throws Exception {
        File www = tmp.newFolder("www");
        HlsMedia.master(www);
        // Replaces the variant playlist with one that has a media sequence but no EXT-X-ENDLIST.
        // In HLS such a playlist is still being written, that is, live.
        HlsMedia.write(new File(www, "hi.m3u8"), "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:1.0,\nhi0.ts\n");
        try (TestHttpServer server = new TestHttpServer(www)) {
            long id = resolvedTask(server, tmp.newFolder("out"));
            pickFromTaskList(id, select -> find(select.getWindow().getDecorView(), "OK").performClick());

            // Polls every 20 ms, for at most 10 s, until a started service is recorded. Peek
            // leaves the intent in place for the read below.
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Intent start = shadowOf(app).peekNextStartedService();
            Plan plan = Plan.getPlan(id);
            // Type 3, with the plan URL now the variant instead of the master, marks the task as
            // turned live.
            assertEquals("Start " + id + " 3 " + server.url("hi.m3u8"), start.getStringExtra("action") + " "
                    + start.getLongExtra("taskId", 0) + " " + plan.type + " " + plan.url);
        }
    }

    /** A task on the master playlist, once the type-1 task has saved it and waits for a resolution. */
    private long resolvedTask(TestHttpServer server, File out) throws Exception {
        // pickedFolder turns the output folder into the destination the plan stores.
        long id = addPlan(server.url("master.m3u8"), "video.mp4", pickedFolder(out));
        DownloadHelper.startTask(app, id);
        // Returns only once the task has saved the master and reached Resolution, so its row
        // offers the resolution button.
        awaitStatus(id, "Resolution", 10000);
        return id;
    }

    /** Clicks the task's resolution action in the task list, and hands the picker's result back. */
    private void pickFromTaskList(long id, Consumer<ProxyActivity> choose) {
        ActivityController<ProxyActivity> list = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(app, DownloadTaskActivity.class)).setup();
        TaskListView tasks = list.get().findViewById(R.id.task_list);
        // Reloads from the stored plans so the new task shows as row 0.
        tasks.reload();
        JListView rows = tasks.getListView();
        // Confirms that row 0 is this task before its button is pressed.
        assertEquals(id, rows.getAdapter().getItems().get(0).data.getLongValue("id"));
        // Builds row 0's view from the adapter and clicks its resolution button, which starts the
        // picker for a result.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.resolution).performClick();

        ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
        ActivityController<ProxyActivity> select = Robolectric.buildActivity(ProxyActivity.class, request.intent).setup();
        choose.accept(select.get());
        // Passes on whatever result code and intent the picker was left with, so a picker closed
        // without OK is delivered as it is.
        shadowOf(list.get()).receiveResult(request.intent, shadowOf(select.get()).getResultCode(),
                shadowOf(select.get()).getResultIntent());
        select.destroy();
        list.destroy();
    }
}
