/*
 * Checks the log screen opened on a download task's folder. It shows the folder's log file text
 * and copies it to the clipboard with a toast. With no log file it shows a toast and leaves the
 * text view empty.
 */
package app.resolver;

import static app.res2.ScreenTestSupport.clickText;
import static app.res2.ScreenTestSupport.open;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.DownloadTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.res2.DownloadTestSupport;
import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a plan so that a task folder exists, and returns that folder's path. The plan is
     * needed only for its id.
     */
    private String taskDir() {
        long id = DownloadTestSupport.addPlan("file:///v.m3u8", "v.mp4", Uri.EMPTY);
        return DownloadTask.taskDir(app, id);
    }

    @Test
    public void showsTheTaskLogAndCopiesIt() throws Exception {
        String dir = taskDir();
        // The log must exist before the screen opens, because the shown text is checked right
        // after launch.
        Files.write(new File(dir, "log").toPath(), "ffmpeg version 6\nmuxing done\n".getBytes());
        ProxyActivity screen = open(a -> LogActivity.launchWithDownloadDir(a, dir)).get();
        assertEquals("ffmpeg version 6\nmuxing done\n", ((TextView) screen.findViewById(R.id.tv_log)).getText().toString());

        // Copy is checked through the clipboard service and the latest toast, both read back from
        // Robolectric.
        clickText(screen.getWindow().getDecorView(), "Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ffmpeg version 6\nmuxing done\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copy to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tellsWhenTheTaskHasNoLog() {
        String dir = taskDir();
        // No log file is written in this test, so the screen has nothing to read.
        ProxyActivity screen = open(a -> LogActivity.launchWithDownloadDir(a, dir)).get();
        assertEquals("log file not exists", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_log)).getText().toString());
    }
}
