package app.res2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test media made and read with Debian's ffmpeg and ffprobe; run() serves every media helper.
 */
public final class MediaTestSupport {
    /** Two seconds of a 64x48 test picture and a sine tone, as ffmpeg inputs. */
    public static final String[] PICTURE_AND_TONE = {"-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
            "-f", "lavfi", "-i", "sine", "-t", "2"};

    private MediaTestSupport() {
    }

    /** Runs ffmpeg with the inputs and options given, writing out; fails when ffmpeg fails. */
    public static File make(File out, String[] inputs, String... options) throws IOException, InterruptedException {
        // -nostdin keeps ffmpeg from reading the test's input, and -y overwrites out if it exists.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(inputs));
        cmd.addAll(Arrays.asList(options));
        // The output path goes last, after every option.
        cmd.add(out.getAbsolutePath());
        // out is absolute, so it does not matter which folder the process runs in.
        run(null, cmd);
        return out;
    }

    /** The codec names of the file's streams in order, joined by "," (e.g. "h264,aac"). */
    public static String streams(File file) throws IOException, InterruptedException {
        return run(null, Arrays.asList("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0",
                file.getAbsolutePath())).trim().replace("\n", ",");
    }

    /** The file's duration in seconds. */
    public static double duration(File file) throws IOException, InterruptedException {
        return Double.parseDouble(run(null, Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
                "csv=p=0", file.getAbsolutePath())).trim());
    }

    /** Runs cmd in dir (null: the current folder) and returns its output; fails when it fails. */
    public static String run(File dir, List<String> cmd) throws IOException, InterruptedException {
        // Merging stderr into stdout puts ffmpeg's error text in the exception and leaves one
        // stream to drain.
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Any nonzero exit code throws, with the command and its output.
        if (process.waitFor() != 0) {
            throw new IOException(cmd + ": " + out);
        }
        return out;
    }
}
