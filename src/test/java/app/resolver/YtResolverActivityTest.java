/*
 * Checks that YtResolverActivity, given a saved HTML page through the htmlFile extra, leaves its
 * video and audio lists empty and shows the load-failure view. The page holds only an initial-data
 * script and no player response. The activity is built directly from ActivityProxy.createIntent,
 * without going through a launcher.
 */
package app.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res2.R;

@RunWith(RobolectricTestRunner.class)
public class YtResolverActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPageWithoutThePlayerResponseLeavesTheListsEmpty() throws Exception {
        // The page is written to a temporary file because the screen reads it by path.
        File page = tmp.newFile("file");
        Files.write(page.toPath(), "<html><body><script nonce=\"n\">var ytInitialData = {};</script></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(RuntimeEnvironment.getApplication(), YtResolverActivity.class)
                        .putExtra("htmlFile", page.getPath())).setup().get();

        // Both lists are read through the JListView adapter's item list, not through its row
        // count.
        assertTrue(((JListView) activity.findViewById(R.id.videoList)).getAdapter().getItems().isEmpty());
        assertTrue(((JListView) activity.findViewById(R.id.audioList)).getAdapter().getItems().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_load_fail).getVisibility());
    }
}
