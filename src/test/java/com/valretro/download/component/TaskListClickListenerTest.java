/*
 * Drives the download task list screen under Robolectric by tapping buttons in single rows and
 * picking entries of each row's More menu. It then checks the stored Plan, the activities and
 * services started, and the toasts and dialogs shown. Each test first stores plans through
 * DownloadTestSupport and only then calls openList. Rows run newest first, so the last plan added
 * is row 0. click idles the main looper after every tap so queued UI work is done before the
 * checks, and close tears the screen down after each test.
 */
package com.valretro.download.component;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.res2.DownloadTestSupport;
import app.res2.R;
import app.res2.TestHttpServer;
import app.resolver.LogActivity;
import app.resolver.MpdResolverActivity;
import app.resolver.ResolutionSelectActivity;
import app.resolver.TranscodeModeActivity;
import app.resolver.YtResolverActivity;
import app.screen.DownloadTaskActivity;

/**
 * The screen is 1000dp tall so that the few rows each test adds are all laid out at once and can
 * be reached by position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TaskListClickListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application, used to read the services started and the clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openList and torn down in close; it stays null in a test that never opens the list.
     */
    private ActivityController<ProxyActivity> screen;
    /**
     * The ListView inside the opened screen's TaskListView; row positions count from its top.
     */
    private ListView list;

    /**
     * Launches DownloadTaskActivity through ProxyActivity and keeps the controller for close and
     * the list for click. It returns the shadow that reports the activities the screen starts.
     */
    private ShadowActivity openList() {
        screen = open(DownloadTaskActivity::launch);
        list = ((TaskListView) screen.get().findViewById(R.id.task_list)).getListView();
        return shadowOf(screen.get());
    }

    @After
    public void close() {
        // The null check covers a test that fails before openList runs.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Taps the child view with id part in the row at position, then idles so the click handler and
     * anything it posted finish before the test checks state.
     */
    private void click(int position, int part) {
        row(list, position).findViewById(part).performClick();
        idle();
    }

    /**
     * Adds a plan for url, saved as v.mp4 into a new picked folder named out.
     * TemporaryFolder.newFolder throws if that folder already exists, so a test may call this at
     * most once.
     */
    private long plan(String url) throws Exception {
        return DownloadTestSupport.addPlan(url, "v.mp4", DownloadTestSupport.pickedFolder(tmp.newFolder("out")));
    }

    @Test
    public void rowOpensStartsPausesAndDeletesAfterConfirm() throws Exception {
        // Only a.mp4 exists in www at first, so the download of b.mp4 ends Failed.
        File www = tmp.newFolder("www");
        Files.write(new File(www, "a.mp4").toPath(), new byte[100]);
        File out = tmp.newFolder("out");
        Uri folder = DownloadTestSupport.pickedFolder(out);
        try (TestHttpServer server = new TestHttpServer(www)) {
            // Plans are added oldest first and shown newest first, so running lands in row 0,
            // failed in row 1 and done in row 2.
            long done = download(server, "a.mp4", folder, "Finish");
            long failed = download(server, "b.mp4", folder, "Failed");
            // No server listens on port 1; addPlan only stores this plan, and its row offers
            // Pause.
            long running = DownloadTestSupport.addPlan("http://127.0.0.1:1/c", "c.mp4", folder);
            ShadowActivity shadow = openList();

            // Open on the finished row starts an ACTION_VIEW intent for the saved file's target
            // URI, with video/mp4 as the type.
            click(2, R.id.open);
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Plan.getPlan(done).targetUri, view.getDataString());
            assertEquals("video/mp4", view.getType());

            // Creating b.mp4 now lets the retry started by Start succeed: the row reads
            // Downloading first and the plan reaches Finish later.
            Files.write(new File(www, "b.mp4").toPath(), new byte[100]);
            click(1, R.id.start);
            assertEquals("Downloading", texts(row(list, 1)).get(2));
            DownloadTestSupport.awaitStatus(failed, "Finish", 10000);

            // Pause on row 0 marks the plan Failed and sends the download service an intent whose
            // action extra is Stop.
            click(0, R.id.pause);
            assertEquals("Failed", Plan.getPlan(running).status);
            assertEquals("Stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        }

        // The finished task's menu has no Transcode entry, unlike the unfinished task's menu in
        // moreMenuCopiesSharesReportsAndOpensTranscodeAndLog.
        click(2, R.id.more);
        assertFalse(menuTitles().contains("Transcode"));
        menu("Delete");
        assertEquals("Delete this task?", dialogText());
        // Cancelling the dialog keeps all three rows.
        confirm(false);
        assertEquals(3, list.getAdapter().getCount());
        click(2, R.id.more);
        menu("Delete");
        // Confirming Delete removes the row but leaves the downloaded a.mp4 in the folder.
        confirm(true);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(new File(out, "a.mp4").exists());

        // Delete with file, on the task that finished after its retry, also removes b.mp4 from the
        // folder.
        click(1, R.id.more);
        menu("Delete with file");
        assertEquals("Delete this task with file?", dialogText());
        confirm(true);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(new File(out, "b.mp4").exists());
    }

    @Test
    public void liveRowSavesAutoEndAndFinishes() throws Exception {
        // Forcing the type to FLV live turns the row into a live row: it shows the type name, an
        // Auto end switch and Finish beside Pause, in the order listed.
        long id = plan("http://127.0.0.1:1/live");
        Plan.changeType(id, "http://127.0.0.1:1/live", Plan.Type_Flv_Live);
        openList();
        assertEquals(Arrays.asList("v.mp4", "FLV Live", "Downloading", "0 / 0", "0 B", "Auto end", "Pause", "Finish",
                "More"), texts(row(list, 0)));

        // Auto end starts at 1 for a new plan, so the first tap stores 0 and the second stores 1
        // again.
        click(0, R.id.live_auto_end);
        assertEquals(0, Plan.getPlan(id).liveAutoEnd);
        click(0, R.id.live_auto_end);
        assertEquals(1, Plan.getPlan(id).liveAutoEnd);

        // Finish marks the plan Merging at once. The task was never started, so once deliver runs
        // the queued work, a toast says so and the status falls back to Failed.
        click(0, R.id.finish);
        assertEquals("Merging", Plan.getPlan(id).status);
        DownloadTestSupport.deliver();
        assertEquals("task not running, run the task first", ShadowToast.getTextOfLatestToast());
        assertEquals("Failed", Plan.getPlan(id).status);
    }

    @Test
    public void resolutionOpensThePickerOfTheTaskType() throws Exception {
        // Each served file is a playlist, manifest or player page whose only choice is 64x48, so
        // each download stops at the Resolution status.
        File www = tmp.newFolder("www");
        Files.write(new File(www, "master.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000,RESOLUTION=64x48\nv.m3u8\n".getBytes());
        Files.write(new File(www, "v.mpd").toPath(), ("<MPD type=\"static\"><Period><AdaptationSet mimeType=\"video/mp4\">"
                + "<Representation id=\"v\" bandwidth=\"1000\" width=\"64\" height=\"48\"><BaseURL>v.mp4</BaseURL>"
                + "<SegmentBase indexRange=\"0-10\"/></Representation></AdaptationSet></Period></MPD>").getBytes());
        Files.write(new File(www, "watch").toPath(), ("<html><script nonce=\"n\">var ytInitialPlayerResponse = {"
                + "\"streamingData\":{\"adaptiveFormats\":[{\"url\":\"http://127.0.0.1:1/v\",\"mimeType\":\"video/mp4; "
                + "codecs=\\\"avc1\\\"\",\"qualityLabel\":\"48p\"}]}};</script>").getBytes());
        Uri folder = DownloadTestSupport.pickedFolder(tmp.newFolder("out"));
        try (TestHttpServer server = new TestHttpServer(www)) {
            // watch has no extension, so its content type is set by hand.
            server.types.put("watch", "text/html");
            // Downloaded in this order, so rows 3, 2 and 1 hold watch, v.mpd and master.m3u8.
            for (String name : new String[]{"watch", "v.mpd", "master.m3u8"}) {
                download(server, name, folder, "Resolution");
            }
        }
        // A plan forced into Resolution whose playlist was never fetched; added last, it is row 0.
        long noPlaylist = DownloadTestSupport.addPlan("file:///none.m3u8", "none.mp4", folder);
        Plan.updateStatus(noPlaylist, "Resolution");
        ShadowActivity shadow = openList();

        // Row i + 1 must open pickers[i] showing choices[i]: row 1 is the m3u8 master, row 2 the
        // mpd and row 3 the watch page.
        String[] pickers = {ResolutionSelectActivity.class.getName(), MpdResolverActivity.class.getName(),
                YtResolverActivity.class.getName()};
        String[] choices = {"64x48", "64x48 1000 ", "48p mp4 avc1"};
        for (int i = 0; i < pickers.length; i++) {
            // A row waiting for its resolution shows 100% for the fetched file.
            assertTrue(texts(row(list, i + 1)).contains("100%"));
            click(i + 1, R.id.resolution);
            // The picker is started for a result through ProxyActivity and named by the proxyClass
            // extra; building a ProxyActivity from that intent shows the picker itself.
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            assertEquals(pickers[i], picker.getStringExtra("proxyClass"));
            ProxyActivity shown = Robolectric.buildActivity(ProxyActivity.class, picker).setup().get();
            // the picker shows the saved choices
            assertTrue(texts(shown.getWindow().getDecorView()).contains(choices[i]));
        }

        // Row 0 has no saved playlist, so the tap only shows a toast and starts nothing.
        click(0, R.id.resolution);
        assertEquals("m3u8 file not exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void moreMenuCopiesSharesReportsAndOpensTranscodeAndLog() throws Exception {
        // A file URL that is never fetched; the plan only has to exist for the menu.
        String url = "file:///v.m3u8";
        long id = plan(url);
        ShadowActivity shadow = openList();

        // An unfinished task's menu lists all eight entries in this order, Transcode included.
        click(0, R.id.more);
        assertEquals(Arrays.asList("Copy URL", "Share URL", "Delete", "Delete with file", "Transcode", "View log",
                "Save location", "Report download error"), menuTitles());
        // Copy URL puts the task URL in the first clip item and confirms with a toast.
        menu("Copy URL");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copy Success", ShadowToast.getTextOfLatestToast());

        click(0, R.id.more);
        menu("Share URL");
        // Share URL starts a chooser; the share intent it wraps under EXTRA_INTENT carries the URL
        // as text.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        click(0, R.id.more);
        menu("Report download error");
        // Report starts a mailto intent whose body begins with the URL and holds the package,
        // version and CPU lines of the test app.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("mailto:feedback@acmelabs.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("download error: " + url));
        assertTrue(body, body.contains("Package: app.res2\nVersionCode: 1\nVersionName: 1.0\nCPU: "));

        click(0, R.id.more);
        menu("Transcode");
        // Transcode and View log both open through ProxyActivity; the task id and the task folder
        // travel as extras.
        Intent transcode = shadow.getNextStartedActivity();
        assertEquals(TranscodeModeActivity.class.getName(), transcode.getStringExtra("proxyClass"));
        assertEquals(id, transcode.getLongExtra("taskId", 0));

        click(0, R.id.more);
        menu("View log");
        Intent log = shadow.getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getStringExtra("proxyClass"));
        assertEquals(DownloadTask.taskDir(app, id), log.getStringExtra("downloadDir"));
    }

    @Test
    public void moreMenuSavesThePickedLocation() throws Exception {
        long id = plan("http://127.0.0.1:1/a.mp4");
        ShadowActivity shadow = openList();
        // A tree URI under the test authority, different from the folder the plan was created
        // with.
        Uri other = DocumentsContract.buildTreeDocumentUri(DownloadTestSupport.AUTHORITY, "root/sub");

        click(0, R.id.more);
        menu("Save location");
        // Save location asks for a folder with ACTION_OPEN_DOCUMENT_TREE; an OK result carrying a
        // tree URI becomes the plan's locationUri.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(other));
        idle();
        assertEquals(other.toString(), Plan.getPlan(id).locationUri);

        click(0, R.id.more);
        menu("Save location");
        // A cancelled pick without data shows a toast and leaves the saved location as it was.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("failed to access dir", ShadowToast.getTextOfLatestToast());
        assertEquals(other.toString(), Plan.getPlan(id).locationUri);

        // a row of a task deleted since the last refresh ignores the tap
        Plan.delete(id);
        // No assertion follows: the test passes if this tap throws nothing.
        click(0, R.id.more);
    }
}
