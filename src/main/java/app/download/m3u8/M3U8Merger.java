/*
 * Merges a downloaded HLS playlist and its local segment files into one output, and reports a
 * MergeResult through a callback. merge chooses the path by mergeType. "hardware" hands the
 * playlist itself to ffmpeg. "software" first concatenates segment files into video.ts, plus
 * audio.ts for a master playlist's first media rendition, and then has ffmpeg remux them.
 * "without-transcoding" only concatenates and saves video.ts. The two concatenating paths run on a
 * new thread and resolve every playlist path through resolveInDir, which rejects paths outside the
 * playlist's directory; buildM3u8 and parseAttributes are standalone helpers.
 */
package app.download.m3u8;

import android.content.Context;
import android.util.Log;

import com.valretro.download.api.MergeResult;
import com.valretro.download.core.FFmpegRunner;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import app.dialogs.FileHelper;

public final class M3U8Merger {
    private static final String tag = "f";

    /**
     * 执行ffmpeg命令并回调合并结果
     */
    private static void runFfmpeg(
            Context context,
            M3U8MergeData data,
            String ffmpegCmd,
            File targetFile,
            Consumer<MergeResult> callback
    ) {
        Log.d(tag, "执行ffmpeg命令:" + ffmpegCmd);
        FFmpegRunner.executeAsync(ffmpegCmd, (sessionId, returnCode) -> {
            File logFile = new File(data.m3u8File.getParentFile().getAbsolutePath() + "/log");
            try {
                FileHelper.deleteFile(logFile);
                FileUtils.writeStringToFile(logFile, FFmpegRunner.removeLog(sessionId), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (returnCode == 0) {
                MergeResult result = new MergeResult();
                result.success = true;
                try {
                    result.targetFile = DownloadTask.saveFileToDocument(context, data.plan, targetFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success = false;
                    result.error = e;
                }
                callback.accept(result);
            } else {
                MergeResult result = new MergeResult();
                result.success = false;
                result.error = new IOException("ffmpeg error code: " + returnCode);
                callback.accept(result);
            }
        });
    }

    /**
     * Builds VOD media playlist text from the given segments. TARGETDURATION is the largest
     * duration plus one, truncated: durations 4.0, 9.6 and 6.0 give (int)(9.6 + 1) = 10. Each
     * segment becomes an EXTINF line with its duration, followed by its url on the next line. An
     * empty list gives TARGETDURATION:1 and no segments.
     */
    public static String buildM3u8(List<ExtInf> list) {
        double duration = 0.0;
        for (ExtInf ext : list) {
            if (ext.duration > duration) {
                duration = ext.duration;
            }
        }
        StringBuilder string = new StringBuilder();
        string.append("#EXTM3U");
        string.append("\n#EXT-X-VERSION:5");
        string.append("\n#EXT-X-PLAYLIST-TYPE:VOD");
        string.append("\n#EXT-X-TARGETDURATION:" + (int) (duration + 1));
        for (ExtInf ext : list) {
            string.append("\n#EXTINF:");
            string.append(ext.duration + ",\n");
            string.append(ext.url);
        }
        string.append("\n#EXT-X-ENDLIST");
        Log.d("a", "生成m3u8:" + string.toString());
        return string.toString();
    }

    /**
     * 软件合并
     * FFMPEG流合并
     */
    private static void mergeSoftware(
            M3U8MergeData data,
            File targetFile,
            String audioType,
            Context context,
            Consumer<MergeResult> callback
    ) {
        Log.d(tag, "开始进行软合并m3u8");
        // dir ends with a separator so names can be appended directly, which resolveInDir also
        // relies on.
        String dir = data.m3u8File.getParent() + "/";
        File videoTsFile = null;
        File audioTsFile = null;
        try {
            M3U8 m3u8 = M3U8.parse("", FileUtils.readFileToString(data.m3u8File, "utf-8"));
            if (m3u8.isMaster()) {
                // For a master playlist only the first variant stream is used; its media playlist
                // supplies the segment list.
                String video = FileUtils.readFileToString(resolveInDir(dir, m3u8.EXT_X_STREAM_INF_LIST.get(0).url), "utf-8");
                M3U8 videoM3u8 = M3U8.parse("", video);
                File videoFile = new File(dir + "video.ts");
                // The loop below appends to video.ts, so an earlier copy must go first or its
                // bytes would precede the new segments.
                FileHelper.deleteFile(videoFile);
                for (ExtInf ext : videoM3u8.EXT_INF_LIST) {
                    File file = resolveInDir(dir, ext.url);
                    // Segments that are missing on disk are skipped, so the output can cover fewer
                    // segments than the playlist lists.
                    if (file.exists())
                        FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                }
                videoTsFile = videoFile;
                // 只有主播放列表才合并独立的音频轨
                if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) {
                    ExtXMedia media = m3u8.EXT_X_MEDIA_LIST.get(0);
                    String audio = FileUtils.readFileToString(resolveInDir(dir, media.URI), "utf-8");
                    M3U8 audioM3u8 = M3U8.parse("", audio);
                    File audioFile = new File(dir + "audio.ts");
                    FileHelper.deleteFile(audioFile);
                    for (ExtInf ext : audioM3u8.EXT_INF_LIST) {
                        File file = resolveInDir(dir, ext.url);
                        if (file.exists())
                            FileUtils.writeByteArrayToFile(audioFile, FileUtils.readFileToByteArray(file), true);
                    }
                    audioTsFile = audioFile;
                }
            } else {
                File videoFile = new File(dir + "video.ts");
                FileHelper.deleteFile(videoFile);
                for (ExtInf ext : m3u8.EXT_INF_LIST) {
                    File file = resolveInDir(dir, ext.url);
                    if (file.exists())
                        FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                }
                videoTsFile = videoFile;
            }

            Log.d(tag, "软合并成功，开始转换格式");
            String ffmpegCmd = "-i \"" + videoTsFile + "\"";
            if (audioTsFile != null) ffmpegCmd += " -i \"" + audioTsFile.getAbsolutePath() + "\"";
            ffmpegCmd += " -c copy \"" + targetFile.getAbsolutePath() + "\"";
            // For aac the literal "-c copy" is replaced: -i "v.ts" -c copy "out.mp4" becomes -i
            // "v.ts" -vcodec copy -acodec aac -absf aac_adtstoasc "out.mp4". audioType must be
            // non-null here.
            if (audioType.equals("aac")) ffmpegCmd = ffmpegCmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            // From here runFfmpeg delivers the final result, and the concatenated ts files are
            // left in dir.
            runFfmpeg(context, data, ffmpegCmd, targetFile, callback);
        } catch (IOException e) {
            e.printStackTrace();
            // Only files whose concatenation finished have been assigned, so either variable may
            // be null here.
            FileHelper.deleteFile(videoTsFile);
            FileHelper.deleteFile(audioTsFile);
            MergeResult result = new MergeResult();
            result.success = false;
            result.error = e;
            callback.accept(result);
        }
    }

    /**
     * 解析播放列表中的相对路径，结果须位于dir目录内
     */
    private static File resolveInDir(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) base += File.separator;
        File file = new File(dir + name);
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("invalid path: " + name);
        }
        return file;
    }

    /**
     * 软件合并TS文件，不进行转码
     */
    private static void mergeWithoutTranscoding(M3U8MergeData data, Context context, Consumer<MergeResult> callback) {
        Log.d(tag, "开始进行软合并不转码m3u8");
        String dir = data.m3u8File.getParent() + "/";
        File targetFile = null;
        try {
            M3U8 m3u8 = M3U8.parse("", FileUtils.readFileToString(data.m3u8File, "utf-8"));
            if (m3u8.isMaster()) {
                String video = FileUtils.readFileToString(resolveInDir(dir, m3u8.EXT_X_STREAM_INF_LIST.get(0).url), "utf-8");
                M3U8 videoM3u8 = M3U8.parse("", video);
                File videoFile = new File(dir + "video.ts");
                FileHelper.deleteFile(videoFile);
                for (ExtInf ext : videoM3u8.EXT_INF_LIST) {
                    File file = resolveInDir(dir, ext.url);
                    if (file.exists())
                        FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                }
                targetFile = videoFile;
            } else {
                File videoFile = new File(dir + "video.ts");
                FileHelper.deleteFile(videoFile);
                for (ExtInf ext : m3u8.EXT_INF_LIST) {
                    File file = resolveInDir(dir, ext.url);
                    if (file.exists())
                        FileUtils.writeByteArrayToFile(videoFile, FileUtils.readFileToByteArray(file), true);
                }
                targetFile = videoFile;
            }
            MergeResult result = new MergeResult();
            result.success = true;
            // An IOException from saving is caught below, which deletes video.ts and reports the
            // failure.
            result.targetFile = DownloadTask.saveFileToDocument(context, data.plan, targetFile);
            callback.accept(result);
        } catch (IOException e) {
            e.printStackTrace();
            FileHelper.deleteFile(targetFile);
            MergeResult result = new MergeResult();
            result.success = false;
            result.error = e;
            callback.accept(result);
        }
    }

    /**
     * @param context   上下文
     * @param data      合并需要的数据
     * @param mergeType 合并方式
     * @param audioType 音频类型，为aac时转码音频
     *                  待合并的m3u8文件在{@link M3U8MergeData#m3u8File}中
     */
    public static void merge(Context context, M3U8MergeData data, String mergeType, String audioType, Consumer<MergeResult> callback) {
        File targetFile = new File(data.m3u8File.getParent() + "/video.mp4");
        FileHelper.deleteFile(targetFile);
        if ("hardware".equals(mergeType)) {
            String ffmpegCmd = "-i \"" + data.m3u8File.getAbsolutePath() + "\" ";
            List<File> subtitleFileList = data.subtitleFileList;
            if (subtitleFileList != null && !subtitleFileList.isEmpty()) {
                for (File f : subtitleFileList)
                    ffmpegCmd += "-i \"" + f.getAbsolutePath() + "\" ";
                // With subtitles, streams are mapped explicitly: video and audio from input 0,
                // then all streams of each subtitle input. For example, two subtitle files give
                // -map 0:v -map 0:a -map 1 -map 2.
                ffmpegCmd += "-map 0:v -map 0:a ";
                int index = 1;
                for (File f : subtitleFileList)
                    ffmpegCmd += "-map " + (index++) + " ";
                ffmpegCmd += "-c copy ";
                // mov_text is the subtitle codec that MP4 accepts; it overrides the copy setting
                // for subtitle streams only.
                ffmpegCmd += "-c:s mov_text ";
                index = 0;
                for (File f : subtitleFileList) {
                    // The language tag is the subtitle file name without ".m3u8", so en.m3u8 gives
                    // language="en" on subtitle stream 0.
                    String lang = f.getName().replace(".m3u8", "");
                    ffmpegCmd += "-metadata:s:s:" + (index++) + " language=\"" + lang + "\" ";
                }
                ffmpegCmd += "\"" + targetFile.getAbsolutePath() + "\"";
            } else {
                ffmpegCmd += "-c copy \"" + targetFile.getAbsolutePath() + "\"";
            }
            // The replacement hits the single "-c copy" in either branch; "-c:s mov_text" does not
            // contain that text and stays as it is.
            if (audioType.equals("aac")) ffmpegCmd = ffmpegCmd.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            runFfmpeg(context, data, ffmpegCmd, targetFile, callback);
        } else if ("software".equals(mergeType)) {
            // These paths run on a new thread, so merge returns before they finish and the
            // callback comes from that thread.
            new Thread(() -> mergeSoftware(data, targetFile, audioType, context, callback)).start();
        } else if ("without-transcoding".equals(mergeType)) {
            new Thread(() -> mergeWithoutTranscoding(data, context, callback)).start();
        }
    }

    /**
     * 解析冒号后的属性列表
     */
    public static Map<String, String> parseAttributes(String attrLine) {
        Map<String, String> map = new HashMap<>();
        attrLine = attrLine.substring(attrLine.indexOf(":") + 1);
        String splitArray[] = attrLine.split(",");
        for (String property : splitArray) {
            int eqIndex = property.indexOf("=");
            if (eqIndex < 0) continue;
            String key = property.substring(0, eqIndex);
            String value = property.substring(eqIndex + 1);
            if (value.contains("\"")) {
                // 带引号的值可能含逗号，从整行中匹配
                Pattern p = Pattern.compile("(?:^|,)" + key + "= *\"(.*?)\"");
                Matcher m = p.matcher(attrLine);
                if (m.find()) {
                    value = m.group(1);
                    value = value.trim();
                    map.put(key.toUpperCase().trim(), value);
                }
            } else {
                // Here value holds no quote, so only trimming changes it; a later duplicate key
                // overwrites an earlier one.
                value = value.replace("\"", "");
                value = value.trim();
                map.put(key.toUpperCase().trim(), value);
            }
        }
        return map;
    }
}
