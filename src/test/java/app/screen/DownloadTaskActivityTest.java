/*
 * Tests the download task list screen against real downloads from a local HTTP server and against
 * plans stored directly through Plan. One test checks row contents, their newest-first order, and
 * the refresh that runs while the screen is open but not after it is destroyed. The other test
 * walks the More menu through both delete-all actions and their confirm dialogs. The h1000dp
 * qualifier gives a tall screen, so the rows checked below can be laid out and read by row().
 */
package app.screen;

import static app.res2.ScreenTestSupport.clickText;
import static app.res2.ScreenTestSupport.confirm;
import static app.res2.ScreenTestSupport.dialogText;
import static app.res2.ScreenTestSupport.download;
import static app.res2.ScreenTestSupport.idle;
import static app.res2.ScreenTestSupport.menu;
import static app.res2.ScreenTestSupport.menuTitles;
import static app.res2.ScreenTestSupport.open;
import static app.res2.ScreenTestSupport.row;
import static app.res2.ScreenTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.component.TaskListView;
import com.valretro.download.core.Plan;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.res2.DownloadTestSupport;
import app.res2.R;
import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadTaskActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The screen's TaskListView wraps the ListView whose adapter holds one row per task.
     */
    private static ListView list(ProxyActivity activity) {
        return ((TaskListView) activity.findViewById(R.id.task_list)).getListView();
    }

    /**
     * Polls for up to 4 seconds, 50 ms apart, and runs the main looper each time so the screen's
     * refresh can land. It then asserts the count, so a timeout fails here.
     */
    private static void awaitRows(ListView list, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 4000;
        while (list.getAdapter().getCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void listShowsTasksNewestFirstAndRefreshesWhileOpen() throws Exception {
        File www = tmp.newFolder("www");
        Files.write(new File(www, "a.mp4").toPath(), new byte[5000]);
        Uri folder = DownloadTestSupport.pickedFolder(tmp.newFolder("out"));
        try (TestHttpServer server = new TestHttpServer(www)) {
            // One task finishes and one fails, because the server has no gone.mp4 to serve.
            download(server, "a.mp4", folder, "Finish");
            download(server, "gone.mp4", folder, "Failed");
        }
        // Added without any download. Its progress, encrypt method and remark are set by hand so
        // its row shows a running task.
        long running = DownloadTestSupport.addPlan("http://127.0.0.1:1/b", "b.mp4", folder);
        Plan.updateProgress(running, 2048, 40, "40%");
        Plan.updateM3U8EncryptMethod(running, "AES-128");
        Plan.updateRemark(running, "old remark");

        ActivityController<ProxyActivity> screen = open(DownloadTaskActivity::launch);
        ListView list = list(screen.get());
        // The running row shows the speed, the 40% text and the encryption note set above; the
        // remark is not among the row's texts.
        assertEquals(Arrays.asList("b.mp4", "File", "Downloading", "40%", "0 B", "2 KB / s", "Encrypted By AES-128",
                "Pause", "More"), texts(row(list, 0)));
        assertEquals(Arrays.asList("gone.mp4", "File", "Failed", "0%", "0 B", "file not found 404", "Start", "More"),
                texts(row(list, 1)));
        // 5000 bytes show as 4.88 KB, which is 5000 / 1024 rounded to two decimals.
        assertEquals(Arrays.asList("a.mp4", "File", "Finish", "100%", "4.88 KB", "Open", "More"), texts(row(list, 2)));

        // a task added while the screen is open shows at the next refresh, on top
        DownloadTestSupport.addPlan("http://127.0.0.1:1/c", "c.mp4", folder);
        // The refresh must add the fourth row within the polling window.
        awaitRows(list, 4);
        assertEquals("c.mp4", texts(row(list, 0)).get(0));

        // closed, the screen refreshes no more
        screen.pause().stop().destroy();
        idle();
        DownloadTestSupport.addPlan("http://127.0.0.1:1/d", "d.mp4", folder);
        // After waiting 1.7 seconds the count must still be 4, showing that no refresh ran after
        // destroy.
        Thread.sleep(1700);
        idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void moreMenuDeletesAllTasksAfterConfirmKeepingFilesUnlessAsked() throws Exception {
        File www = tmp.newFolder("www");
        Files.write(new File(www, "a.mp4").toPath(), new byte[100]);
        Files.write(new File(www, "b.mp4").toPath(), new byte[100]);
        File out = tmp.newFolder("out");
        Uri folder = DownloadTestSupport.pickedFolder(out);
        try (TestHttpServer server = new TestHttpServer(www)) {
            download(server, "a.mp4", folder, "Finish");
            ActivityController<ProxyActivity> screen = open(DownloadTaskActivity::launch);
            ListView list = list(screen.get());
            View root = screen.get().getWindow().getDecorView();

            clickText(root, "More");
            // The More menu offers exactly these two delete actions, in this order.
            assertEquals(Arrays.asList("Delete all tasks", "Delete all tasks with files"), menuTitles());
            menu("Delete all tasks");
            assertEquals("Delete all tasks?", dialogText());
            // Declining the confirm leaves the single stored plan in place.
            confirm(false);
            assertEquals(1, Plan.getPlanList().size());

            clickText(root, "More");
            menu("Delete all tasks");
            // A plain delete clears the list and the stored plans but keeps the downloaded file in
            // the picked folder.
            confirm(true);
            assertEquals(0, list.getAdapter().getCount());
            assertTrue(Plan.getPlanList().isEmpty());
            assertTrue(new File(out, "a.mp4").exists());

            download(server, "b.mp4", folder, "Finish");
            // The new task's row appears through the refresh, not through reopening the screen.
            awaitRows(list, 1);
            clickText(root, "More");
            menu("Delete all tasks with files");
            assertEquals("Delete all tasks with files?", dialogText());
            confirm(true);
            assertEquals(0, list.getAdapter().getCount());
            // The with-files variant also removes the downloaded file from the picked folder.
            assertFalse(new File(out, "b.mp4").exists());
            // The screen is closed inside the try, while the server is still running.
            screen.pause().stop().destroy();
        }
    }
}
