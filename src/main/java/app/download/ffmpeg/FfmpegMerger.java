/*
 * Runs one ffmpeg command through FFmpegRunner and turns its outcome into a MergeResult for the
 * callback. When the runner reports back, the session's log text is saved. A zero return code then
 * leads to DownloadTask.saveFileToDocument, whose return value becomes the result's target file.
 * Any other code yields a failed result carrying an IOException with that code.
 */
package app.download.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.valretro.download.api.MergeResult;
import com.valretro.download.core.FFmpegRunner;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import app.dialogs.FileHelper;

public final class FfmpegMerger {
    private static final String tag = "b";

    /**
     * 执行ffmpeg命令，日志写到inputFile所在目录的log文件，并回调合并结果
     */
    public static void mergeWithFfmpeg(
            Context context,
            Plan plan,
            File inputFile,
            String ffmpegCmd,
            File targetFile,
            Consumer<MergeResult> callback
    ) {
        Log.d(tag, "执行ffmpeg命令:" + ffmpegCmd);
        FFmpegRunner.executeAsync(ffmpegCmd, (sessionId, returnCode) -> {
            // The log goes into the parent of inputFile, beside the download folder, and replaces any
            // log left by an earlier run.
            File logFile = new File(inputFile.getParentFile().getAbsolutePath() + "/log");
            // A failure to write the log is only printed, so it never keeps the result from
            // reaching the callback.
            try {
                FileHelper.deleteFile(logFile);
                FileUtils.writeStringToFile(logFile, FFmpegRunner.removeLog(sessionId), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (returnCode == 0) {
                MergeResult result = new MergeResult();
                result.success = true;
                // A zero return code does not settle success on its own: if saving into the
                // document location throws, the result is switched to failed with that exception.
                try {
                    result.targetFile = DownloadTask.saveFileToDocument(context, plan, targetFile);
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
}
