/*
 * Defines the shared base for download tasks: each task gets its own temporary directory under the
 * external downloads directory at .tasks/<taskId>/. Subclasses implement start, stop and
 * getProgress. They report through reportProgress and end in exactly one of the terminal
 * callbacks: onFinish, onError or onResolved. Each terminal callback writes the outcome into Plan
 * and removes the task from the DownloadService. The merge helpers mark the plan as merging, hand
 * the data to M3U8Merger or DashMerger, and receive the result asynchronously.
 */
package com.valretro.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import media.merge.DashMerger;
import app.download.m3u8.M3U8Merger;
import app.dialogs.FileHelper;
import app.dialogs.ManifestUtils;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadNotificationReceiver;
import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载任务, 用于统一管理
 */
public abstract class DownloadTask {

    /**
     * Ends with a slash, so subclasses append file names directly, as in basePath + "file".
     */
    protected String basePath; // 下载任务临时文件存储路径
    protected DownloadService service;
    private long taskId;
    public Plan plan;

    protected DownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        // taskDir also creates the directory, so it exists before any subclass writes into it.
        this.basePath = taskDir(getContext(), taskId);
    }

    /**
     * 删除任务的临时目录
     *
     * @param id 任务ID
     */
    public static void deleteTaskDir(Context context, long id) {
        // Removes the task's whole temporary tree; onFinish calls this after the target has been
        // recorded in the plan.
        File dir = new File(taskDir(context, id));
        if (dir.exists() && dir.isDirectory()) {
            FileHelper.deleteRecursively(dir);
        }
    }

    /**
     * 各个任务在下载时, 会产生一些临时的文件, 每个任务使用独立的目录
     *
     * @param taskId 任务ID
     * @return 路径以斜线 (/) 结束
     */
    public static String taskDir(Context context, long taskId) {
        File parentDir = ManifestUtils.getExternalDir(context, Environment.DIRECTORY_DOWNLOADS);
        // For task 42 this gives <downloads dir>/.tasks/42/; the slash is added back on return
        // because getAbsolutePath drops a trailing separator.
        File dir = new File(parentDir.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/";
    }

    /**
     * M3U8文件合并完成
     */
    private void onM3u8Merged(MergeResult result) {
        // On success the merged file becomes the plan's target and the task finishes; otherwise it
        // fails, quoting the merger's error message when one was supplied.
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinish();
        } else if (result.error != null) {
            onError(new IOException("merge m3u8 failed for " + result.error.getMessage()));
        } else {
            onError(new IOException("merge m3u8 failed see the logs"));
        }
    }

    /**
     * MPD文件合并完成
     */
    private void onMpdMerged(MergeResult result) {
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinish();
        } else if (result.error != null) {
            onError(new IOException("merge mpd failed for " + result.error.getMessage()));
        } else {
            onError(new IOException("merge mpd failed see the logs"));
        }
    }

    /**
     * 把下载文件保存到用户选中的目录下
     */
    public synchronized static DocumentFile saveFileToDocument(Context context, Plan plan, File file) throws IOException {
        // The static lock serializes saves across all tasks; any failure, including a null from
        // createFile or a failed copy, surfaces as an IOException carrying only the original
        // message.
        try {

            // 保存到用户选中的目录中
            DocumentFile parent = DocumentFile.fromTreeUri(context, Uri.parse(plan.locationUri));
            DocumentFile targetFile = parent.createFile(FileHelper.getMimeType(plan.fileName), plan.fileName);
            if (targetFile == null)
                throw new IOException("fail to create file");
            FileHelper.copyToUri(context, file, targetFile.getUri(), null);
            return targetFile;
        } catch (Exception e) {
            throw new IOException("save file fail: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------

    protected Context getContext() {
        return service.getApplicationContext();
    }

    public long getTaskId() {
        return taskId;
    }

    public abstract ProgressInfo getProgress();

    protected void startM3u8Merge(M3U8MergeData data) {
        // The plan is marked as merging before the merger runs; the outcome comes back later
        // through onM3u8Merged.
        Plan.updateStatus(getTaskId(), Plan.Status_Merging);
        M3U8Merger.merge(getContext(), data, "hardware", "copy", this::onM3u8Merged);
    }

    protected void startMpdMerge(MPDMergeData data) {
        Plan.updateStatus(getTaskId(), Plan.Status_Merging);
        DashMerger.merge(getContext(), data, "hardware", "copy", this::onMpdMerged);
    }

    /**
     * A FileNotFoundException gets a fixed remark, and other errors record their message only when
     * it is non-empty; the task is then marked failed, its loops are stopped and it is removed
     * from the service.
     */
    protected void onError(Throwable e) {
        if (e != null) {
            e.printStackTrace();
            if (e instanceof FileNotFoundException) {
                Plan.updateRemark(getTaskId(), "file not found 404");
            } else {
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    Plan.updateRemark(getTaskId(), message);
                }
            }
        }
        Plan.updateStatus(this.taskId, Plan.Status_Failed);
        stop();
        service.removeTask(this.taskId, false);
    }

    protected void onFinish() {
        // The status is updated before the plan is read for the notification, so the notification
        // sees the finished state; the temporary directory is deleted afterwards.
        Plan.updateStatus(this.taskId, Plan.Status_Finish);
        DownloadNotificationReceiver.showCompleteNotification(service, Plan.getPlan(this.taskId));
        DownloadTask.deleteTaskDir(getContext(), this.taskId);
        service.removeTask(this.taskId, false);
    }

    protected void onResolved() {
        // Unlike onFinish, this leaves the temporary directory in place.
        Plan.updateStatus(this.taskId, Plan.Status_Resolution);
        DownloadNotificationReceiver.showResolutionNotification(service, Plan.getPlan(this.taskId));
        service.removeTask(this.taskId, false);
    }

    public abstract void start();

    public abstract void stop();

    protected void reportProgress() {
        // Copies the subclass's current speed, percentage and text into the plan, then refreshes
        // the service notification so the new values show.
        ProgressInfo info = getProgress();
        Plan.updateProgress(getTaskId(), info.getSpeed(), info.getProgress(), info.getProgressText());
        service.refreshNotification();
    }
}
