/*
 * Exercises DownloadHelper's start, stop, finish and remove calls against a local test server. The
 * intents those calls send are handed to DownloadService by hand through deliver(). Each test
 * serves files into the server's root and adds plans that save into the picked folder. It then
 * checks plan statuses in the database, the ongoing notification's text, the server's request
 * counts and the files left behind. A held file keeps its download open until its latch is
 * released, so a test can act on a task while it is still running.
 */
package app.download;

import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.valretro.download.component.DownloadService;
import com.valretro.download.core.Plan;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest extends DownloadTestSupport.Case {
    /** Serves a file named name holding its name; with hold, the answer waits for the returned latch. */
    private CountDownLatch serve(String name, boolean hold) throws Exception {
        // The body is the name's own bytes, so every served file is non-empty and distinct.
        Files.write(new File(server.root, name).toPath(), name.getBytes());
        CountDownLatch latch = new CountDownLatch(1);
        // Only held files are registered with the server; for the others the returned latch is
        // never awaited.
        if (hold) server.holds.put(name, latch);
        return latch;
    }

    private long start(String name) {
        long id = DownloadTestSupport.addPlan(server.url(name), name, tree);
        DownloadHelper.startTask(app, id);
        // The status is already Downloading before any intent is delivered, so startTask sets it
        // without waiting for the service.
        assertEquals(Plan.Status_Downloading, Plan.getPlan(id).status);
        return id;
    }

    private void awaitHit(String name) throws InterruptedException {
        // Polls for up to 10 s; each round delivers pending intents, because the request is only
        // made once the service runs the task.
        long end = System.currentTimeMillis() + 10_000;
        while (!server.hits.containsKey(name) && System.currentTimeMillis() < end) {
            deliver();
            Thread.sleep(20);
        }
        assertTrue(name + " not requested", server.hits.containsKey(name));
    }

    private String ongoingText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(nm).getNotification(12580);
        // The big text lists the running tasks numbered in start order, e.g. "1. file …a.bin".
        return ongoing.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void startStopAndFinishThroughTheService() throws Exception {
        serve("a.bin", true);
        serve("b.bin", true);
        long a = start("a.bin");
        long b = start("b.bin");
        awaitHit("a.bin");
        awaitHit("b.bin");
        String ongoing = ongoingText();
        // Both files are held, so both tasks are still running and listed.
        assertTrue(ongoing, ongoing.matches("1\\. file .*a\\.bin\n2\\. file .*b\\.bin"));

        DownloadHelper.stopTask(app, a);
        // stopTask marks the plan Failed at once, before the service sees the stop intent.
        assertEquals(Plan.Status_Failed, Plan.getPlan(a).status);
        // The service is kept so that, after the last task stops, the test can check it stopped
        // itself.
        DownloadService service = deliver();
        assertTrue(ongoingText(), ongoingText().matches("1\\. file .*b\\.bin"));
        DownloadHelper.stopTask(app, b);
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());

        DownloadHelper.finishTask(app, a);
        // finishTask sets Merging synchronously; the service then finds the task not running, puts
        // it back to Failed and shows the toast.
        assertEquals(Plan.Status_Merging, Plan.getPlan(a).status);
        deliver();
        assertEquals(Plan.Status_Failed, Plan.getPlan(a).status);
        assertEquals("task not running, run the task first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondStartOfARunningTaskFetchesNothingMore() throws Exception {
        CountDownLatch release = serve("a.bin", true);
        long a = start("a.bin");
        awaitHit("a.bin");
        DownloadHelper.startTask(app, a);
        // a + 1 has no plan; neither this start nor the repeated one may make the service stop
        // itself.
        DownloadHelper.startTask(app, a + 1); // no such task
        assertFalse(shadowOf(deliver()).isStoppedBySelf());
        release.countDown();

        awaitStatus(a, Plan.Status_Finish, 10_000);
        // One hit proves the second start of a running task made no further request.
        assertEquals(1, (int) server.hits.get("a.bin"));
    }

    @Test
    public void removingATaskKeepsOrDeletesItsFile() throws Exception {
        serve("a.bin", false);
        serve("b.bin", false);
        long a = start("a.bin");
        long b = start("b.bin");
        awaitStatus(a, Plan.Status_Finish, 10_000);
        awaitStatus(b, Plan.Status_Finish, 10_000);

        DownloadHelper.removeTask(app, a, false);
        DownloadHelper.removeTask(app, b, true);
        // Delivers whatever the remove calls sent before the database and folder are checked.
        deliver();
        assertNull(Plan.getPlan(a));
        assertNull(Plan.getPlan(b));
        assertTrue(new File(folder, "a.bin").exists());
        assertFalse(new File(folder, "b.bin").exists());
    }
}
