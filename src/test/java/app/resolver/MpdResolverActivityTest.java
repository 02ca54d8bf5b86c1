/*
 * Drives DASH representation picking from start to end. A local server hosts the manifest and a
 * plan is resolved against it. The task list's Resolution action starts the picker for a result,
 * and the picker's result is handed back to the task list. The plan then holds the chosen
 * representation ids and is Downloading, with a Start service intent sent for it.
 */
package app.resolver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.core.Plan;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.res2.DashMedia;
import app.res2.R;
import app.res2.TestHttpServer;
import app.res2.ViewFinder;
import app.screen.DownloadTaskActivity;

@RunWith(RobolectricTestRunner.class)
public class MpdResolverActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lists a JListView's adapter items as their ids, each followed by * when its selected flag is
     * set, for example [1*, 0].
     */
    private static List<String> rows(Activity activity, int list) {
        List<String> rows = new ArrayList<>();
        for (JListView.ListItem item : ((JListView) activity.findViewById(list)).getAdapter().getItems()) {
            rows.add(item.data.getString("id") + (item.data.getBooleanValue("selected") ? "*" : ""));
        }
        return rows;
    }

    @Test
    public void listsRepresentationsWithTheFirstSelectedAndOkStartsTheTask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (TestHttpServer server = DashMedia.served(tmp.newFolder("media"))) {
            // Only the plan id is kept, so the plan can be reread after the result comes back.
            long id = DashMedia.resolved(server.url("out.mpd"), "video.mp4", tmp.newFolder("picked")).getId();
            ActivityController<ProxyActivity> tasks = Robolectric.buildActivity(ProxyActivity.class,
                    ActivityProxy.createIntent(app, DownloadTaskActivity.class)).setup();
            // The click starts the picker for a result. Robolectric records that request instead
            // of launching it, so the picker is built from the recorded intent.
            ViewFinder.click(tasks.get(), "Resolution");
            ShadowActivity.IntentForResult request = shadowOf(tasks.get()).getNextStartedActivityForResult();
            Activity resolver = Robolectric.buildActivity(ProxyActivity.class, request.intent).setup().get();
            // representations sorted by height, the first of each list selected
            assertEquals("[1*, 0]", rows(resolver, R.id.videoList).toString());
            assertEquals("[2*]", rows(resolver, R.id.audioList).toString());

            ViewFinder.click(resolver, "OK");
            assertEquals(Activity.RESULT_OK, shadowOf(resolver).getResultCode());
            // Hands the picker's result intent to the task list, as the system would on return, so
            // the task list can store the choice.
            shadowOf(tasks.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(resolver).getResultIntent());
            MPDResolutionInfo info = Plan.getPlan(id).getExtralMPDResolutionInfo();
            assertEquals("1 2 Downloading", info.videoRepresentationId + " " + info.audioRepresentationId + " " + Plan.getPlan(id).status);
            // The next started service intent must carry action Start and this task's id.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals("Start " + id, start.getStringExtra("action") + " " + start.getLongExtra("taskId", 0));
            // Ends the task-list activity's lifecycle before the server closes.
            tasks.pause().stop().destroy();
        }
    }
}
