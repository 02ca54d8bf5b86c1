/*
 * Checks merging of an HLS task whose files are already in place. downloadedMasterTask fills the
 * task folder by hand from the www files. openTaskFiles reaches the files screen through the
 * transcode screen's mode button, and merge presses Merge and waits for a new finish dialog.
 * Software mode re-encodes audio to aac, and without transcoding saves the joined video .ts
 * unchanged.
 */
package app.resolver;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.deliver;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.ScreenSupport.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3u8DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.res2.HlsMedia;
import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class TaskFilesActivityHlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void softwareAndWithoutTranscodingMergesSaveIntoTheFolder() throws Exception {
        File www = tmp.newFolder("www");
        File out = tmp.newFolder("out");
        HlsMedia.master(www);
        // Builds the task without a server, copying into the task folder everything the merge
        // reads.
        long id = downloadedMasterTask(www, out);

        // software: segments joined, then ffmpeg with the audio re-encoded to aac
        ProxyActivity files = openTaskFiles(id, "Software transcoding");
        ((View) find(files.getWindow().getDecorView(), "Audio codec").getParent()).performClick();
        ((JListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).performItemClick(null, 1, 1);
        assertEquals("aac", ((TextView) files.findViewById(R.id.codec)).getText().toString());
        merge(files);
        // The probed output has h264 video and aac audio, and lasts 3 s.
        assertEquals("h264 aac 3s", HlsMedia.probe(new File(out, "video.mp4")));
        // Moves the first result aside so the next merge writes video.mp4 afresh.
        new File(out, "video.mp4").renameTo(new File(out, "soft.mp4"));

        // without transcoding: the joined video .ts saved as is, with no codec choice
        files = openTaskFiles(id, "Without transcoding");
        ((View) find(files.getWindow().getDecorView(), "Audio codec").getParent()).performClick();
        // In this mode the codec row only answers with a toast.
        assertEquals("not support", ShadowToast.getTextOfLatestToast());
        merge(files);
        assertEquals("h264 3s", HlsMedia.probe(new File(out, "video.mp4")));
        // The output is the same size as the joined video.ts in the task folder. Here the folder
        // path and file name are joined by plain concatenation, as in downloadedMasterTask.
        assertEquals(new File(DownloadTask.taskDir(app, id) + "video.ts").length(), new File(out, "video.mp4").length());
    }

    /** A type-2 task whose master, chosen variant and audio playlists and segments are all in its folder. */
    private long downloadedMasterTask(File www, File out) throws Exception {
        String url = "http://127.0.0.1:9/master.m3u8";
        long id = addPlan(url, "video.mp4", pickedFolder(out));
        String dir = DownloadTask.taskDir(app, id);
        M3U8 master = M3U8.parse(url, HlsMedia.read(new File(www, "master.m3u8")));
        // Saves the master into the folder, as the task does after fetching it.
        M3u8DownloadTask.saveM3U8(dir, url, master);
        // Variant 0 and the first entry of its audio group are the default picks the picker shows.
        ExtXStreamInf hi = master.EXT_X_STREAM_INF_LIST.get(0);
        M3U8ResolutionInfo info = new M3U8ResolutionInfo();
        info.videoUrl = hi.url;
        info.videoBANDWIDTH = hi.BANDWIDTH;
        info.videoCODECS = hi.CODECS;
        info.audio = master.getGroupExtXMedia("AUDIO", hi.AUDIO).get(0);
        // For the variant and audio playlists, the playlist is read from the www file of the same
        // name and saved. Each of its segments is copied to the file name the task uses, so the
        // folder looks like a finished download.
        for (String media : new String[]{info.videoUrl, info.audio.URI}) {
            M3U8 m3u8 = M3U8.parse(media, HlsMedia.read(new File(www, new File(media).getName())));
            M3u8DownloadTask.saveM3U8(dir, media, m3u8);
            for (ExtInf seg : m3u8.EXT_INF_LIST) {
                Files.copy(new File(www, new File(seg.url).getName()).toPath(), new File(dir + seg.getFileName()).toPath());
            }
        }
        // Stores the choice in the plan's extral and saves that before the type changes.
        Plan plan = Plan.getPlan(id);
        plan.setExtralM3U8ResolutionInfo(info);
        Plan.updateExtral(id, plan.extral);
        // Switches the plan to the M3U8 type, so the screens treat it as a resolved HLS task.
        Plan.changeType(id, url, Plan.Type_M3U8);
        return id;
    }

    /** The task's transcode screen, where the button named mode opens the task's files. */
    private ProxyActivity openTaskFiles(long id, String mode) {
        ProxyActivity transcode = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(app, TranscodeModeActivity.class).putExtra("taskId", id)).setup().get();
        // The mode button starts the files screen. Robolectric records the intent, and the screen
        // is built from it.
        find(transcode.getWindow().getDecorView(), mode).performClick();
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(transcode).getNextStartedActivity()).setup().get();
    }

    /** Presses Merge and waits for the "Merge finish" dialog. */
    private void merge(ProxyActivity files) throws Exception {
        // Remembers the dialog already shown, so an earlier finish dialog is not taken for this
        // merge's.
        Dialog before = ShadowDialog.getLatestDialog();
        find(files.getWindow().getDecorView(), "Merge").performClick();
        long end = System.currentTimeMillis() + 20000;
        TextView message = null;
        while (message == null && System.currentTimeMillis() < end) {
            // deliver is called on each pass. The loop ends after 20 s or once a new dialog with a
            // message view appears.
            deliver();
            Dialog dialog = ShadowDialog.getLatestDialog();
            message = dialog == before ? null : dialog.findViewById(R.id.message_text);
            Thread.sleep(50);
        }
        assertEquals("Merge finish\t", message.getText().toString());
        // Dismissed so the next merge waits on a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
    }
}
