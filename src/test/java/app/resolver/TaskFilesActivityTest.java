/*
 * Robolectric tests of the task-files screen, which is opened through ProxyActivity by
 * TaskFilesActivity.launchWithType with a task id and a transcoding mode string. Each test first
 * stores a download plan through DownloadTestSupport. It then reads the views of the opened
 * screen: the file list of the task directory, the audio codec picker, and the Merge button with
 * its loading and result dialogs. The merge test runs a real download against a local HTTP server
 * and needs an ffmpeg binary at /usr/bin/ffmpeg to build its HLS input.
 */
package app.resolver;

import static app.res2.ScreenTestSupport.clickText;
import static app.res2.ScreenTestSupport.confirm;
import static app.res2.ScreenTestSupport.dialogText;
import static app.res2.ScreenTestSupport.idle;
import static app.res2.ScreenTestSupport.open;
import static app.res2.ScreenTestSupport.row;
import static app.res2.ScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.download.DownloadHelper;
import app.res2.DownloadTestSupport;
import app.res2.R;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class TaskFilesActivityTest {
    /**
     * Gives the merge test fresh folders for the served HLS files and for the output, removed
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches from a helper activity through the support open, which replays the started intent
     * into a ProxyActivity; get() returns the running screen.
     */
    private static ProxyActivity screen(long id, String mode) {
        return open(a -> TaskFilesActivity.launchWithType(a, id, mode)).get();
    }

    @Test
    public void listsTheTaskFilesShorterNamesFirstAndOpensOne() throws Exception {
        // The plan has no destination folder, so only its task directory is used in this test.
        long id = DownloadTestSupport.addPlan("file:///v.m3u8", "v.mp4", Uri.EMPTY);
        String dir = DownloadTask.taskDir(app, id);
        // Three files of 300, 2048 and 10 bytes plus a subfolder are created; the list expects
        // three rows, so the subfolder must not be listed.
        Files.write(new File(dir, "segment-0001.ts").toPath(), new byte[300]);
        Files.write(new File(dir, "v.m3u8").toPath(), new byte[2048]);
        Files.write(new File(dir, "log").toPath(), new byte[10]);
        new File(dir, "sub").mkdir();
        ProxyActivity screen = screen(id, "software");
        assertEquals(dir, ((TextView) screen.findViewById(R.id.tv_taskDir)).getText().toString());
        assertEquals("software", ((TextView) screen.findViewById(R.id.tv_type)).getText().toString());

        ListView files = screen.findViewById(R.id.fileList);
        assertEquals(3, files.getAdapter().getCount());
        // Rows are sorted by name length: "log" (3 chars), "v.m3u8" (6), "segment-0001.ts" (15).
        // Each row has a 1-based index and a size, and 2048 bytes show as 2 KB.
        assertEquals(Arrays.asList("1. ", "log", "10 B"), texts(row(files, 0)));
        assertEquals(Arrays.asList("2. ", "v.m3u8", "2 KB"), texts(row(files, 1)));
        assertEquals(Arrays.asList("3. ", "segment-0001.ts", "300 B"), texts(row(files, 2)));

        // Clicking the second row should open that file for viewing through a content URI under
        // the task directory, not through a raw file path.
        files.performItemClick(row(files, 1), 1, 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://app.res2.fileprovider/files/Download/.tasks/" + id + "/v.m3u8", view.getDataString());
    }

    @Test
    public void audioCodecIsChosenExceptWithoutTranscoding() {
        long id = DownloadTestSupport.addPlan("file:///v.m3u8", "v.mp4", Uri.EMPTY);
        ProxyActivity software = screen(id, "software");
        TextView codec = software.findViewById(R.id.codec);
        ((View) codec.getParent()).performClick();
        idle();
        // Row 1 of the dialog's list is expected to hold the aac choice, and picking it writes
        // that text back into the codec view.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(Arrays.asList("aac"), texts(row(items, 1)));
        items.performItemClick(row(items, 1), 1, 1);
        assertEquals("aac", codec.getText().toString());

        ProxyActivity without = screen(id, "without-transcoding");
        // Kept so the check below can show that the without-transcoding mode opens no new dialog
        // and only shows a toast.
        Dialog before = ShadowDialog.getLatestDialog();
        ((View) without.findViewById(R.id.codec).getParent()).performClick();
        idle();
        assertEquals("not support", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /**
     * Polls for up to 20 seconds, 50 ms apart, and runs the main looper each time so posted
     * results reach the UI. It stops once a dialog other than the loading one is the latest, and
     * fails if the loading dialog is still the latest.
     */
    private static void awaitResult(Dialog loading) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == loading && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertNotSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forceMergeEndsInFinishOrOffersTheLog() throws Exception {
        File www = tmp.newFolder("www");
        // Builds a two-second 64x48 test-pattern video as HLS with one-second segments and a full
        // playlist, so the download leaves real segments to merge.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=64x48:rate=10", "-t", "2", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                new File(www, "v.m3u8").getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        File out = tmp.newFolder("out");
        // the name is taken in the folder, so the download's own merge cannot save its file
        Files.write(new File(out, "v.mp4").toPath(), new byte[1]);
        Uri folder = DownloadTestSupport.pickedFolder(out);
        long id;
        try (TestHttpServer server = new TestHttpServer(www)) {
            id = DownloadTestSupport.addPlan(server.url("v.m3u8"), "v.mp4", folder);
            DownloadHelper.startTask(app, id);
            // The download ends Failed because its own merge cannot write over the taken name, and
            // the segments stay in the task directory for the manual merge.
            DownloadTestSupport.awaitStatus(id, "Failed", 20000);
        }
        ProxyActivity screen = screen(id, "hardware");
        View root = screen.getWindow().getDecorView();

        // The first manual merge meets the same taken name, so it ends in the failure dialog.
        clickText(root, "Merge");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("merging", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        awaitResult(loading);
        assertEquals("Merge failed, go to see logs?", dialogText());
        // Accepting the dialog opens the log screen for this task's directory.
        confirm(true);
        Intent log = shadowOf(screen).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getStringExtra("proxyClass"));
        assertEquals(DownloadTask.taskDir(app, id), log.getStringExtra("downloadDir"));

        // With the 1-byte file removed, the same merge can write its output, which must be more
        // than 1000 bytes.
        new File(out, "v.mp4").delete();
        clickText(root, "Merge");
        loading = ShadowDialog.getLatestDialog();
        awaitResult(loading);
        assertEquals(false, loading.isShowing());
        assertEquals("Merge finish", dialogText());
        assertTrue(new File(out, "v.mp4").length() > 1000);
    }
}
