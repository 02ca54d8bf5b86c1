package app.res2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** HLS test media made at test time with Debian's ffmpeg, and ffprobe's view of a merged file. */
public final class HlsMedia {

    private HlsMedia() {
    }

    /** Writes name.m3u8, a VOD playlist of one-second segments nameN.ts: 64x48 video and/or a tone. */
    public static void vod(File dir, String name, int seconds, boolean video, boolean audio) throws Exception {
        // %d is ffmpeg's segment number, giving name0.ts, name1.ts and so on.
        hls(dir, name, seconds, video, audio, name + "%d.ts");
    }

    /** Writes name.m3u8 over name.mp4, fragmented MP4 whose map and segments are byte ranges. */
    public static void fmp4(File dir, String name) throws Exception {
        // single_file puts every fMP4 segment into name.mp4, so the playlist addresses them with
        // byte ranges; the length is always 3 s with video and audio.
        hls(dir, name, 3, true, true, name + ".mp4", "-hls_segment_type", "fmp4", "-hls_flags", "single_file");
    }

    private static void hls(File dir, String name, int seconds, boolean video, boolean audio, String segments,
                            String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-v", "error"));
        if (video) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=64x48:rate=10"));
        if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine"));
        // The lavfi sources do not end by themselves; -t, placed after the inputs, limits the
        // output to this many seconds.
        cmd.addAll(Arrays.asList("-t", String.valueOf(seconds)));
        // "-g 10" at 10 frames per second puts a keyframe each second, so each one-second segment
        // can start on one.
        cmd.addAll(video ? Arrays.asList("-c:v", "libx264", "-g", "10") : Arrays.asList("-vn"));
        cmd.addAll(audio ? Arrays.asList("-c:a", "aac") : Arrays.asList("-an"));
        cmd.addAll(Arrays.asList(extra));
        // vod makes ffmpeg write a complete playlist ending in ENDLIST.
        cmd.addAll(Arrays.asList("-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod",
                "-hls_segment_filename", segments, name + ".m3u8"));
        MediaTestSupport.run(dir, cmd);
    }

    /**
     * master.m3u8: variants 32x24 "lo.m3u8" (absent, audio group "low") and 64x48 "hi.m3u8" (video),
     * audio group "aud" of English and Deutsch (both a.m3u8, a tone), subtitles Francais and English
     * (both s.m3u8, one WebVTT cue).
     */
    public static void master(File dir) throws Exception {
        // lo.m3u8 and lo-a.m3u8 are not written, so the low variant and its audio group point at
        // files that are not there.
        vod(dir, "hi", 3, true, false);
        vod(dir, "a", 3, false, true);
        write(new File(dir, "s0.vtt"), "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nhello\n");
        // TARGETDURATION 3 covers the single 3 s segment that holds the cue.
        write(new File(dir, "s.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3.0,\ns0.vtt\n#EXT-X-ENDLIST\n");
        // Ends with AUDIO=, so each variant appends its own group name in quotes.
        String codecs = ",CODECS=\"avc1.64000a,mp4a.40.2\",AUDIO=";
        write(new File(dir, "master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"low\",NAME=\"Mono\",URI=\"lo-a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Francais\",LANGUAGE=\"fr\",URI=\"s.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English\",LANGUAGE=\"en\",URI=\"s.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=32x24" + codecs + "\"low\"\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=64x48" + codecs + "\"aud\",SUBTITLES=\"sub\"\nhi.m3u8\n");
    }

    public static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The codec of each stream, then the duration in whole seconds: "h264 aac 3s". */
    public static String probe(File file) throws Exception {
        String out = MediaTestSupport.run(file.getParentFile(), Arrays.asList("/usr/bin/ffprobe", "-v", "error",
                "-show_entries", "stream=codec_name:format=duration", "-of", "csv", file.getAbsolutePath()));
        StringBuilder sb = new StringBuilder();
        for (String line : out.split("\n")) {
            // csv lines read "stream,h264" or "format,3.008000"; substring(7) drops the
            // 7-character prefix.
            if (line.startsWith("stream,")) sb.append(line.substring(7)).append(' ');
            // The duration is rounded to whole seconds, e.g. 3.008 gives "3s".
            if (line.startsWith("format,")) sb.append(Math.round(Double.parseDouble(line.substring(7)))).append('s');
        }
        return sb.toString();
    }
}
