package com.valretro.download.core;

import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs ffmpeg commands on a background thread, one session per command. Each session's output is
 * kept until removeLog takes it.
 */
public final class FFmpegRunner {

    /**
     * Starts at 1 and rises by one per command, so session ids never repeat within the process.
     */
    private static final AtomicLong nextSessionId = new AtomicLong(1);
    /**
     * A session's output stays here until removeLog takes it.
     */
    private static final Map<Long, StringBuffer> logs = new ConcurrentHashMap<>();

    public interface Callback {
        /**
         * Runs on the session's thread after ffmpeg ends, with ffmpeg's exit code (0 on success).
         */
        void onFinished(long sessionId, int returnCode);
    }

    public static void executeAsync(String cmd, Callback callback) {
        final long sessionId = nextSessionId.getAndIncrement();
        final StringBuffer log = new StringBuffer();
        // The log is registered before the thread starts, so removeLog finds it while ffmpeg runs
        // and from inside the callback.
        logs.put(sessionId, log);
        new Thread(() -> {
            int returnCode = FFmpeg.execute(FFmpeg.parseArguments(cmd), log);
            // The callback runs on the ffmpeg thread, not on the caller's.
            callback.onFinished(sessionId, returnCode);
        }, "ffmpeg-" + sessionId).start();
    }

    /**
     * Returns the session's output and forgets it; null for an unknown or already removed session.
     */
    public static String removeLog(long sessionId) {
        StringBuffer log = logs.remove(sessionId);
        return log == null ? null : log.toString();
    }
}
