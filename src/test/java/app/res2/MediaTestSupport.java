package app.res2;

import com.valretro.download.core.Plan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test media made and read with Debian's ffmpeg and ffprobe, and a wait for a plan's state.
 */
public final class MediaTestSupport {
    /** Two seconds of a 64x48 test picture and a sine tone, as ffmpeg inputs. */
    public static final String[] PICTURE_AND_TONE = {"-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
            "-f", "lavfi", "-i", "sine", "-t", "2"};

    private MediaTestSupport() {
    }

    /** Runs ffmpeg with the inputs and options given, writing out; fails when ffmpeg fails. */
    public static File make(File out, String[] inputs, String... options) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(inputs));
        cmd.addAll(Arrays.asList(options));
        cmd.add(out.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** The codec names of the file's streams in order, joined by "," (e.g. "h264,aac"). */
    public static String streams(File file) throws IOException, InterruptedException {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
                file.getAbsolutePath()).trim().replace("\n", ",");
    }

    /** The file's duration in seconds. */
    public static double duration(File file) throws IOException, InterruptedException {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
                "csv=p=0", file.getAbsolutePath()).trim());
    }

    /** Delivers service intents until the plan passes test, or fails after timeoutMs. */
    public static Plan awaitPlan(long id, Predicate<Plan> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            DownloadTestSupport.deliver();
            Plan plan = Plan.getPlan(id);
            if (plan != null && test.test(plan)) {
                return plan;
            }
            Thread.sleep(50);
        }
        Plan plan = Plan.getPlan(id);
        throw new AssertionError("plan not reached: " + (plan == null ? null : plan.status + " " + plan.remark));
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }
}
