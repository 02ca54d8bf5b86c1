/*
 * Tests DownloadTaskActivity.startDownload from a plain BaseActivity. The method asks for a folder
 * through the document-tree picker and then queues a plan that downloads into the picked folder.
 * The base Case supplies the local server along with the tree URI and folder used below. A picker
 * answer is given by replaying a result into the activity.
 */
package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valretro.download.core.Plan;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.base.BaseActivity;
import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartDownloadTest extends DownloadTestSupport.Case {
    private BaseActivity<?> page;

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** Answers the folder picker that startDownload opened. */
    private void answerPicker(int resultCode, Uri folderUri) {
        // Fails if startDownload did not open a picker with ACTION_OPEN_DOCUMENT_TREE.
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The reply carries the folder URI as its data, or null for a cancel.
        shadowOf(page).receiveResult(pick.intent, resultCode, new Intent().setData(folderUri));
    }

    @Test
    public void pageDownloadIsQueuedIntoThePickedFolder() throws Exception {
        byte[] data = "video bytes".getBytes();
        Files.write(new File(server.root, "v.mp4").toPath(), data);

        DownloadTaskActivity.startDownload(page, server.url("v.mp4"), "clip");
        answerPicker(Activity.RESULT_OK, tree);

        assertEquals("add download task success", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(DownloadTaskActivity.class.getName(), opened.getStringExtra("proxyClass"));
        long id = Plan.getPlanList().get(0).getId();
        // The title becomes the file name with .mp4 added, and the download must finish within 10
        // seconds.
        assertEquals("clip.mp4", DownloadTestSupport.awaitStatus(id, Plan.Status_Finish, 10_000).fileName);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
    }

    @Test
    public void noUrlOrNoFolderQueuesNothingAndNoTitleNamesVideo() {
        // An empty url is refused before any picker opens.
        DownloadTaskActivity.startDownload(page, "", "clip");
        assertEquals("wait page load finish", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        DownloadTaskActivity.startDownload(page, server.url("v.mp4"), null);
        // Cancelling the picker queues nothing.
        answerPicker(Activity.RESULT_CANCELED, null);
        assertEquals("failed to access dir", ShadowToast.getTextOfLatestToast());
        assertTrue(Plan.getPlanList().isEmpty());

        DownloadTaskActivity.startDownload(page, server.url("v.mp4"), null);
        answerPicker(Activity.RESULT_OK, tree);
        // Without a title, the file is named video.mp4.
        assertEquals("video.mp4", Plan.getPlanList().get(0).fileName);
    }
}
