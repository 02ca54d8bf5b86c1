package app.res2;

import com.valretro.download.core.Plan;
import com.valretro.download.mpd.MPDResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import app.download.DownloadHelper;

/**
 * Steps of the DASH tests. Media made with Debian's ffmpeg: 3 s in 1 s segments, video representations
 * "0" (32x24) and "1" (64x48) in one adaptation set, audio representation "2" (a sine tone).
 */
public final class DashMedia {

    private DashMedia() {
    }

    /** Writes dir/out.mpd and its segments; extra: more dash muxer options. */
    public static File make(File dir, String... extra) throws IOException, InterruptedException {
        // "-map 0:v" twice gives two video streams from one source, and "-s:v:0" scales only the
        // first, so representation 0 is 32x24 and 1 keeps 64x48. "-g 10" at 10 frames per second
        // puts a keyframe each second, matching the 1 s segments.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-f", "lavfi", "-i", "sine=sample_rate=8000",
                "-t", "3", "-c:v", "libx264", "-g", "10", "-c:a", "aac", "-seg_duration", "1",
                "-map", "0:v", "-map", "0:v", "-map", "1:a", "-s:v:0", "32x24", "-adaptation_sets", "id=0,streams=v id=1,streams=a"));
        // extra goes before "-f dash", so it is read as output (muxer) options.
        cmd.addAll(Arrays.asList(extra));
        cmd.addAll(Arrays.asList("-f", "dash", "out.mpd"));
        // Run in dir so that out.mpd and its segment files, named relative to it, land there.
        MediaTestSupport.run(dir, cmd);
        return new File(dir, "out.mpd");
    }

    /** Serves ffmpeg's output made into dir on 127.0.0.1. */
    public static TestHttpServer served(File dir) throws IOException, InterruptedException {
        make(dir);
        return new TestHttpServer(dir);
    }

    /** Type, width and duration of each stream of the file, e.g. "video,64,3.000000 audio,3.200000". */
    public static String probe(File file) throws IOException, InterruptedException {
        // csv=p=0 drops the section name, and each stream's line is joined to the next with a
        // space.
        return MediaTestSupport.run(file.getParentFile(), Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,duration", "-of", "csv=p=0", file.getAbsolutePath())).trim().replace('\n', ' ');
    }

    /** Adds a task for url saving into picked and runs it until its type 1 task has resolved the manifest. */
    public static Plan resolved(String url, String fileName, File picked) throws InterruptedException {
        long id = DownloadTestSupport.addPlan(url, fileName, DownloadTestSupport.pickedFolder(picked));
        DownloadHelper.startTask(RuntimeEnvironment.getApplication(), id);
        // awaitStatus also waits until the resolved task has left the service, so the start() that
        // follows is not taken for a second start.
        return DownloadTestSupport.awaitStatus(id, Plan.Status_Resolution, 30000);
    }

    /** Starts the task with the chosen representations, as the task list does with the resolver's answer. */
    public static long start(Plan plan, String video, String audio) {
        MPDResolutionInfo info = new MPDResolutionInfo();
        info.videoRepresentationId = video;
        info.audioRepresentationId = audio;
        plan.setExtralMPDResolutionInfo(info);
        // The choice is saved through updateExtral as well as set on the object, since startTask
        // is given only the id.
        Plan.updateExtral(plan.getId(), plan.extral);
        DownloadHelper.startTask(RuntimeEnvironment.getApplication(), plan.getId());
        return plan.getId();
    }

    /** Delivers service intents and runs the main looper until done, failing after a minute. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // Checked before each wait, so a condition that is already met returns at once, and a
            // slow one fails after 60 s.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            DownloadTestSupport.deliver();
        }
    }
}
