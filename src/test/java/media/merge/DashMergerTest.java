/*
 * Runs DashMerger on a generated DASH manifest padded past 40 KB and waits for its callback. It
 * then reads the ffmpeg log and probes the output to check that the segments were joined in Java
 * and the audio was re-encoded with AAC, even though "hardware" is passed as the mode.
 */
package media.merge;

import static org.junit.Assert.assertTrue;

import com.valretro.download.api.MergeResult;
import com.valretro.download.core.Plan;
import com.valretro.download.mpd.MPDMergeData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res2.DashMedia;
import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DashMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void manifestOver40KbIsMergedInSoftwareAndAacReencodesTheAudio() throws Exception {
        File picked = tmp.newFolder("picked");
        File dir = tmp.newFolder("task");
        MPDMergeData data = new MPDMergeData();
        data.mpdFile = DashMedia.make(dir, "-use_template", "0");
        String mpd = FileUtils.readFileToString(data.mpdFile, "utf-8");
        // A comment of 41 * 1024 = 41984 spaces before <MPD pushes the file past the 40 KB size
        // named in the test without changing the manifest itself.
        FileUtils.writeStringToFile(data.mpdFile, mpd.replace("<MPD", "<!--" + StringUtils.repeat(' ', 41 * 1024) + "-->\n<MPD"), "utf-8");
        data.plan = Plan.getPlan(DownloadTestSupport.addPlan("http://127.0.0.1/out.mpd", "big.mp4", DownloadTestSupport.pickedFolder(picked)));

        AtomicReference<MergeResult> result = new AtomicReference<>();
        DashMerger.merge(RuntimeEnvironment.getApplication(), data, "hardware", "aac", result::set);
        // merge reports through the callback, so the test polls until the reference has been set.
        DashMedia.until(() -> result.get() != null);
        assertTrue(result.get().success);
        String log = FileUtils.readFileToString(new File(dir, "log"), "utf-8");
        // segments joined in Java: ffmpeg read two mp4 files, not the manifest
        assertTrue(log, log.contains("Input #1, mov,mp4") && !log.contains("Input #0, dash"));
        assertTrue(log, log.contains("(aac (native) -> aac (native))"));
        // The pattern needs a video duration of 3.0 followed only by zeros and an audio duration
        // starting with 3.
        assertTrue(DashMedia.probe(new File(picked, "big.mp4")).matches("video,64,3\\.0+ audio,3\\.\\d+"));
    }
}
