/*
 * Checks that the download callback is FreeLiveStrategy and that isPro stays false, even after
 * changing the stored auto-end and timeout settings.
 */
package app.main;

import static org.junit.Assert.*;

import com.valretro.common.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadHelper;
import app.res2.FreeLiveStrategy;

@RunWith(RobolectricTestRunner.class)
public class TubeApplicationTest {

    @Test
    public void proCheckAnswersFromTheFreeStrategy() {
        TubeApplication app = TubeApplication.get(RuntimeEnvironment.getApplication());
        assertTrue(DownloadHelper.getCallback() instanceof FreeLiveStrategy);
        assertFalse(app.isPro());

        // the stored settings the strategy reads leave it not pro
        KeyValueUtil.put("M3U8_Live_AutoEnd", false);
        KeyValueUtil.put("Live_Timeout_Millis", 1L);
        assertFalse(app.isPro());
    }
}
