// Small working replacement for mobile-ffmpeg's FFmpeg (the Android native library is not served):
// runs the system's /usr/bin/ffmpeg with the caller's arguments and returns ffmpeg's exit code.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FFmpeg {
    /**
     * Unlike mobile-ffmpeg, which runs its bundled native ffmpeg inside the app, this stub starts
     * the system's ffmpeg as a separate process.
     */
    private static final String FFMPEG = "/usr/bin/ffmpeg";

    private FFmpeg() {
    }

    /**
     * Runs ffmpeg with a command line of arguments separated by spaces; see {@link #parseArguments}.
     */
    public static int execute(String command) {
        return execute(parseArguments(command), null);
    }

    /**
     * Runs ffmpeg with the given arguments and waits for it to end; its output (stdout and stderr)
     * goes to log when log is not null. Returns ffmpeg's exit code, or 1 when ffmpeg cannot be
     * started (the reason goes to log).
     */
    public static int execute(String[] arguments, StringBuffer log) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        for (int i = 0; i < arguments.length; i++) {
            // The library's ffmpeg reads a playlist's segments whatever their file name; the app saves
            // every segment, WebVTT subtitles too, as .ts, which Debian's ffmpeg refuses by default.
            if ("-i".equals(arguments[i]) && i + 1 < arguments.length && arguments[i + 1].endsWith(".m3u8")) {
                command.add("-extension_picky");
                command.add("0");
            }
            command.add(arguments[i]);
        }
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            if (log != null) log.append(e).append('\n');
            return 1;
        }
        // The output is always read to its end so that ffmpeg never blocks on a full pipe.
        try (InputStream in = process.getInputStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                if (log != null) log.append(buffer, 0, n);
            }
        } catch (IOException e) {
            if (log != null) log.append(e).append('\n');
        }
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return 255;
        }
    }

    /**
     * Splits a command line at spaces; text inside double quotes is kept in one argument, without
     * the quotes.
     */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inArgument = true;
            } else if (c == ' ' && !quoted) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
