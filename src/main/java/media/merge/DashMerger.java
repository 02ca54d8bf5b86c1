/*
 * Merges a downloaded DASH stream, an MPD file plus segment files in the same directory, into one
 * video.mp4 with ffmpeg and reports a MergeResult to a callback. merge either hands the MPD
 * straight to ffmpeg or, for "software" mode or an MPD over 40 KB, uses softMerge on a background
 * thread. softMerge concatenates each adaptation set's segments into temporary files and passes
 * those to ffmpeg instead. Both paths go through runFfmpeg, whose completion handler
 * onFfmpegFinished writes the session log beside the MPD and saves the output when ffmpeg returns
 * 0. Two reflection helpers copy non-static String fields to and from XML element attributes by
 * field name.
 */
package media.merge;

import android.content.Context;
import android.util.Log;


import com.valretro.download.api.MergeResult;
import com.valretro.download.core.FFmpegRunner;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.SegmentList;
import com.valretro.download.mpd.SegmentURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

import app.dialogs.FileHelper;

public class DashMerger {

    /**
     * Runs the command asynchronously; onFinished is reached only through the completion callback,
     * which forwards the session id and return code to onFfmpegFinished.
     */
    private static void runFfmpeg(Context context, MPDMergeData mpdMergeData, String command, File targetFile, Consumer<MergeResult> onFinished) {
        Log.d(DashMerger.class.getSimpleName(), "执行ffmpeg命令:" + command);
        FFmpegRunner.executeAsync(command, (sessionId, returnCode) -> onFfmpegFinished(mpdMergeData, context, targetFile, onFinished, sessionId, returnCode));
    }


    /**
     * Converts a duration such as "PT1H2M3.5S" into whole seconds by stripping "PT", then peeling
     * off hours and then minutes, with absent parts counting as zero: 1*3600 + 2*60 + 3 = 3723.
     * Text before a designator that is not a number makes the parse throw NumberFormatException.
     */
    public static int parseDuration(String mediaPresentationDuration) {

        int seconds = 0;
        String string = mediaPresentationDuration.replace("PT", "");

        int hours = 0;

        if (string.contains("H")) {
            // The -1 limit keeps a trailing empty string, so "1H" splits to ["1", ""] and split[1]
            // exists; without it the trailing empty string would be dropped and split[1] would be
            // out of bounds.
            String[] split = string.split("H", -1);
            hours = Integer.parseInt(split[0]);
            string = split[1];
        }

        int minutes = 0;
        if (string.contains("M")) {
            String[] split = string.split("M", -1);
            minutes = Integer.parseInt(split[0]);
            string = split[1];
        }

        if (string.contains("S")) {
            String[] split = string.split("S");
            // Seconds may be fractional, so they are parsed as a double and truncated: "3.5" gives
            // 3.
            seconds = (int) Double.parseDouble(split[0]);
        }

        return (hours * 3600) + (minutes * 60) + seconds;
    }


    /**
     * 处理ffmpeg执行完成事宜
     * <p>
     * 写入日志，成功时保存目标文件
     */
    private static void onFfmpegFinished(MPDMergeData mpdMergeData, Context context, File targetFile, Consumer<MergeResult> onFinished, long sessionId, int returnCode) {
        // The log goes to a file named "log" in the MPD directory, replacing any earlier one;
        // failures here are only printed, so the merge result is still reported.
        File logFile = new File(mpdMergeData.mpdFile.getParentFile().getAbsolutePath() + "/log");
        try {
            FileHelper.deleteFile(logFile);
            String log = FFmpegRunner.removeLog(sessionId);
            FileUtils.writeStringToFile(logFile, log, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (returnCode == 0) {
            MergeResult mergeResult = new MergeResult();
            mergeResult.success = true;
            try {
                // Even with return code 0, a failure while saving the file turns the result into a
                // failure carrying that exception.
                mergeResult.targetFile = DownloadTask.saveFileToDocument(context, mpdMergeData.plan, targetFile);
            } catch (Exception e) {
                e.printStackTrace();
                mergeResult.success = false;
                mergeResult.error = e;
            }
            onFinished.accept(mergeResult);
        } else {
            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = new IOException("ffmpeg error code: " + returnCode);
            onFinished.accept(mergeResult);
        }
    }


    private static void softMerge(MPDMergeData mpdMergeData, File targetFile, String audioType, Context context, Consumer<MergeResult> onFinished) {
        Log.d(DashMerger.class.getSimpleName(), "开始软合并");
        File audioTsFile = null;
        File videoTsFile = null;

        // Segment paths in the MPD are resolved relative to its directory, hence the trailing
        // slash.
        String mpdDir = mpdMergeData.mpdFile.getParent() + "/";

        try {
            String mpdContent = FileUtils.readFileToString(mpdMergeData.mpdFile, "utf-8");
            Mpd mpd = Mpd.parse("", mpdContent);

            for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
                // Only the first representation of each adaptation set is used. Its first segment
                // URL supplies the file extension, so an empty list throws and is handled by the
                // catch below.
                SegmentList segmentList = adaptationSet.representationList.get(0).segmentList;

                String media = segmentList.segmentURLList.get(0).media;
                String ext = media.substring(media.lastIndexOf("."));
                // A random UUID name keeps the sets from colliding. The file is deleted first
                // because every write below appends to it.
                File file = new File(mpdDir + UUID.randomUUID().toString() + ext);
                FileHelper.deleteFile(file);


                // The initialization segment must come first, followed by the media segments in
                // list order, for the concatenated stream to be readable; segment files that do
                // not exist are skipped without error.
                if (segmentList.initialization != null) {
                    File segmentFile = new File(mpdDir + segmentList.initialization.sourceURL);
                    if (segmentFile.exists()) {
                        byte[] bytes = FileUtils.readFileToByteArray(segmentFile);
                        FileUtils.writeByteArrayToFile(file, bytes, true);
                    }
                }

                for (SegmentURL segmentURL : segmentList.segmentURLList) {
                    File segmentFile = new File(mpdDir + segmentURL.media);
                    if (segmentFile.exists()) {
                        byte[] bytes = FileUtils.readFileToByteArray(segmentFile);
                        FileUtils.writeByteArrayToFile(file, bytes, true);
                    }
                }

                // The concatenated file is kept by content type. If several sets share a type, the
                // last one is used.
                if (AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)) {
                    videoTsFile = file;
                }

                if (AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)) {
                    audioTsFile = file;
                }
            }

            Log.d(DashMerger.class.getSimpleName(), "软合并成功，开始转换格式");
            String command = "-i \"" + videoTsFile + "\"";

            if (audioTsFile != null) {
                command += " -i \"" + audioTsFile.getAbsolutePath() + "\"";
            }

            command += " -c copy \"" + targetFile.getAbsolutePath() + "\"";


            // For aac, video is still copied but audio is re-encoded to AAC, and the ADTS-to-ASC
            // bitstream filter is applied so the audio can go into the MP4 container.
            if (audioType.equals("aac")) {
                command = command.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }


            runFfmpeg(context, mpdMergeData, command, targetFile, onFinished);
        } catch (Exception e) {
            e.printStackTrace();

            // Removes whichever concatenated files had already been assigned before the failure.
            FileHelper.deleteFile(videoTsFile);
            FileHelper.deleteFile(audioTsFile);

            MergeResult mergeResult = new MergeResult();
            mergeResult.success = false;
            mergeResult.error = e;
            onFinished.accept(mergeResult);
        }
    }


    /**
     * 合并DASH
     * <p>
     * mpd文件超过40KB时改用软合并
     */

    public static void merge(Context context, MPDMergeData mpdMergeData, String mergeType, String audioType, Consumer<MergeResult> onFinished) {
        //每次合并前删除旧的目标文件
        File targetFile = new File(mpdMergeData.mpdFile.getParent() + "/video.mp4");   //目标文件

        FileHelper.deleteFile(targetFile);

        // The limit is 40 * 1024 = 40960 bytes; a larger MPD forces software merging whatever
        // mergeType the caller asked for.
        if (mpdMergeData.mpdFile.length() > 1024 * 40) {
            mergeType = "software";
        }


        if ("hardware".equals(mergeType)) {
            // Hardware mode gives ffmpeg the MPD itself; -allowed_extensions ALL is passed as an
            // input option ahead of -i.
            String command = "-allowed_extensions ALL -i \"" + mpdMergeData.mpdFile.getAbsolutePath() + "\" -c copy \"" + targetFile.getAbsolutePath() + "\"";
            if (audioType.equals("aac")) {
                command = command.replace("-c copy", "-vcodec copy -acodec aac -absf aac_adtstoasc");
            }
            runFfmpeg(context, mpdMergeData, command, targetFile, onFinished);
        } else if ("software".equals(mergeType)) {
            // Soft merge reads and writes every segment file synchronously, so it runs on its own
            // thread; any value of mergeType other than "hardware" or "software" starts nothing
            // and onFinished is never called.
            new Thread(() -> softMerge(mpdMergeData, targetFile, audioType, context, onFinished)).start();
        }


    }


    /**
     * 通过反射，读取实体类的属性
     *
     * @param element 从这里获取值
     */
    public static void readAttributes(Object o, Element element) {
        try {
            // Only fields declared directly on the object's class are read, not inherited ones.
            // Each non-static String field takes the attribute of the same name, which becomes
            // null when the element lacks it. An exception is only printed, leaving the fields
            // assigned so far in place.
            Class<?> aClass = o.getClass();
            Field[] fields = aClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    String value = element.attributeValue(field.getName());
                    field.set(o, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 通过反射，写入实体类的属性
     *
     * @param element 写入这里
     */
    public static void writeAttributes(Object o, Element element) {
        // This mirrors readAttributes. Null fields are skipped, so they add no attribute to the
        // element.
        try {
            Class<?> aClass = o.getClass();
            Field[] fields = aClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    String value = (String) field.get(o);
                    if (value != null) {
                        element.addAttribute(field.getName(), value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
