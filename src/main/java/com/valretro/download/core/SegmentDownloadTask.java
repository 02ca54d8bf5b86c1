/*
 * Downloads the chosen video and audio representations of a DASH manifest segment by segment, then
 * writes a local manifest over the finished files and hands it on to be merged. start() resets the
 * counters and runs prepareTasks on a new thread. prepareTasks reads the manifest, names every
 * segment, counts segments whose file already exists as done, and submits the rest as MediaTask
 * runnables to a fixed pool. Each MediaTask reports back through handleTaskResult, which records a
 * success or resubmits a failure; tryMergeIfComplete starts mergeSegments once the done count
 * reaches the total, then calls stop(). A low-priority monitor thread polls the byte counter to
 * report progress until running is cleared.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import app.dialogs.FileHelper;
import app.dialogs.HttpDownloader;
import app.download.DownloadHelper;
import media.merge.DashMerger;

/**
 * MPD点播下载任务, 下载选中清晰度的初始化片段和媒体片段, 完成后生成本地mpd并合并
 */
public final class SegmentDownloadTask extends DownloadTask {

    private static final String TAG = "SegmentDownloadTask";

    /**
     * A Vector, so the monitor thread can read its size while worker threads add to it through
     * handleTaskResult. Its size compared with totalCount decides when the merge starts.
     */
    private Vector<MediaTask> completedTasks = new Vector<>();
    /**
     * The single object that getProgress hands out; monitorProgress updates it in place.
     */
    private ProgressInfo progressInfo = new ProgressInfo();

    /**
     * Number of video and audio segments together. It stays 0 until prepareTasks has resolved the
     * manifest.
     */
    private volatile int totalCount = 0;
    /**
     * Null before prepareTasks and after stop(). tryMergeIfComplete uses a non-null value as the
     * sign that the merge has not yet been started.
     */
    private ExecutorService executor;
    /**
     * Running sum of the bytes that every MediaTask reports; the monitor turns it into speed by
     * taking the difference between polls.
     */
    private long downloadedBytes = 0;
    /**
     * Volatile because the monitor loop reads it without holding the lock that stop() takes.
     */
    private volatile boolean running = false;

    public SegmentDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Runs on the thread that start() creates. Any failure goes to onError, including a missing or
     * encrypted manifest, an unreadable plan or a failure while building tasks.
     */
    private void prepareTasks(Plan plan) {
        try {
            Mpd mpd = Mpd.readMpdFromFile(basePath, plan.url);
            if (mpd == null) {
                throw new IOException("mpd file not exists");
            }
            if (mpd.isEncrypted()) {
                throw new UnsupportedOperationException("unsupport encrypted mpd");
            }

            List<MediaTask> tasks = new LinkedList<>();
            for (MediaInfo media : resolveMediaList(mpd, plan.getExtralMPDResolutionInfo())) {
                // The target is basePath plus the name that addNamedMedia gave, for example
                // basePath + "video_3.m4s".
                tasks.add(new MediaTask(this, media, plan.getHeader(), basePath + media.filePath));
            }

            setTotalCount(tasks.size());
            // The pool size is taken from the status code that the download callback reports.
            executor = Executors.newFixedThreadPool(DownloadHelper.getCallback().getStatus().code);
            // Set before any result can arrive, so a merge that stops the task also ends the monitor.
            running = true;
            for (MediaTask task : tasks) {
                // 已经下载过的片段直接记为完成
                if (new File(task.targetPath).exists()) {
                    completedTasks.add(task);
                    Log.d(TAG, "下载任务已完成:" + task.media.getMediaUrl());
                } else {
                    executor.submit(task);
                    Log.d(TAG, "提交下载任务:" + task.media.getMediaUrl());
                }
            }
            Thread monitorThread = new Thread(this::monitorProgress);
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
            Log.d(TAG, "监控下载开始");
            // When every segment already existed, no MediaTask will ever call handleTaskResult, so
            // this call is what starts the merge.
            tryMergeIfComplete();
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Each poll sets the percent from finished over total segments: 30 of 120 gives 25 and "30 /
     * 120". Speed is the number of bytes gained since the previous 1.5-second poll. Nothing is
     * reported when no bytes arrived, so a stalled download leaves the last values in place.
     */
    private void monitorProgress() {
        long lastBytes = 0;
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                running = false;
                break;
            }
            long currentBytes = getDownloadedBytes();
            long increment = currentBytes - lastBytes;
            lastBytes = currentBytes;
            // running is checked again after the sleep, so a stop that happens during the sleep
            // reports nothing.
            if (increment > 0 && running) {
                int total = getTotalCount();
                int finished = completedTasks.size();
                progressInfo.setProgress(finished * 100 / total, finished + " / " + total);
                progressInfo.setSpeed(increment);
                reportProgress();
            }
        }
        Log.d(TAG, "监控下载停止");
    }

    /**
     * Synchronized together with tryMergeIfComplete and stop(), so adding a task and checking for
     * completion cannot interleave with another worker doing the same. A failed task is
     * resubmitted with no retry count; once stop() has cleared the executor, failures are dropped.
     */
    private synchronized void handleTaskResult(MediaTask task, boolean success) {
        if (success) {
            completedTasks.add(task);
            tryMergeIfComplete();
        } else if (executor != null) {
            // 下载失败重新提交
            executor.submit(task);
        }
    }

    private synchronized void tryMergeIfComplete() {
        // executor is cleared by stop(), so the merge starts only once.
        if (executor != null && completedTasks.size() >= getTotalCount()) {
            // The merge runs on its own thread so that the worker calling this method returns at
            // once. stop() then clears executor, which keeps later calls from merging again, and
            // ends the monitor loop.
            new Thread(this::mergeSegments).start();
            stop();
        }
    }

    /**
     * Rebuilds everything from the stored Plan and the files on disk rather than from the
     * in-memory task list.
     */
    private void mergeSegments() {
        try {
            MPDMergeData data = buildMergedMpd(getTaskId(), basePath);
            Log.d(TAG, "下载完成开始合并");
            startMpdMerge(data);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * 用已下载的片段生成本地mpd文件
     */
    public static MPDMergeData buildMergedMpd(long taskId, String basePath) throws IOException {
        // Static and driven only by taskId and basePath, so it can be called without a running
        // task. Resolving the media list again yields the same file names as the download did,
        // because naming depends only on content type and manifest order.
        Plan plan = Plan.getPlan(taskId);
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();
        Mpd mpd = Mpd.readMpdFromFile(basePath, plan.url);
        if (mpd == null) {
            throw new IOException("mpd file not exists");
        }

        MPDMergeData data = new MPDMergeData();
        data.plan = plan;
        data.mpdFile = writeLocalMpd(basePath, mpd, resolutionInfo, resolveMediaList(mpd, resolutionInfo));
        return data;
    }

    /**
     * 选中清晰度的视频和音频片段, 本地文件名按类型和序号生成, 重新开始时可以找到已下载的片段
     */
    static List<MediaInfo> resolveMediaList(Mpd mpd, MPDResolutionInfo resolutionInfo) {
        // Video entries come before audio entries. Each type is numbered from 0 separately, so a
        // restart maps every segment to the same file.
        List<MediaInfo> mediaList = new LinkedList<>();
        addNamedMedia(mediaList, mpd.getMediaList(resolutionInfo.videoRepresentationId, "video"));
        addNamedMedia(mediaList, mpd.getMediaList(resolutionInfo.audioRepresentationId, "audio"));
        return mediaList;
    }

    private static void addNamedMedia(List<MediaInfo> mediaList, List<MediaInfo> list) {
        int index = 0;
        for (MediaInfo media : list) {
            // For example, the third video segment at ".../seg-3.m4s?t=1" becomes "video_2.m4s".
            media.filePath = media.contentType + "_" + index + extension(media.getMediaUrl());
            mediaList.add(media);
            index++;
        }
    }

    /**
     * The extension of the url's last path part (".m4s", ".mp4" ...), ".mp4" when it has none.
     */
    static String extension(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot) : "";
        return ext.matches("\\.[A-Za-z0-9]{1,5}") ? ext : ".mp4";
    }

    /**
     * 写入本地mpd文件 (basePath/video.mpd): 选中的清晰度各一个 SegmentList, 指向已下载且不为空的片段文件
     */
    static File writeLocalMpd(String basePath, Mpd mpd, MPDResolutionInfo resolutionInfo, List<MediaInfo> mediaList) throws IOException {
        // Copies the source manifest's top-level attributes, then forces the static type. In
        // dom4j, adding an attribute with a null value removes it, so the update period and mpdUrl
        // are dropped.
        Element root = DocumentHelper.createElement("MPD");
        DashMerger.writeAttributes(mpd, root);
        // 本地文件都已下载完成, 直播也按点播合并
        root.addAttribute("type", Mpd.Type_Static);
        root.addAttribute("minimumUpdatePeriod", null);
        root.addAttribute("mpdUrl", null);

        Element period = root.addElement("Period");
        if (StringUtils.isNotEmpty(mpd.period.duration)) {
            period.addAttribute("duration", mpd.period.duration);
        }
        // A null representation adds nothing, so a manifest with only video or only audio still
        // produces a valid file.
        addRepresentation(basePath, period, mpd.getRepresentation(resolutionInfo.videoRepresentationId, "video"), mediaList);
        addRepresentation(basePath, period, mpd.getRepresentation(resolutionInfo.audioRepresentationId, "audio"), mediaList);

        File mpdFile = new File(basePath + "video.mpd");
        // Any video.mpd left from an earlier merge is deleted before the new one is written.
        FileHelper.deleteFile(mpdFile);
        FileUtils.writeStringToFile(mpdFile, DocumentHelper.createDocument(root).asXML(), "utf-8");
        return mpdFile;
    }

    /**
     * Writes one AdaptationSet holding one Representation, whose SegmentList lists the entries of
     * this content type in mediaList order. Missing or empty files are skipped, so only segments
     * present on disk are referenced. An entry whose media field is empty is treated as the
     * initialization segment.
     */
    private static void addRepresentation(String basePath, Element period, Representation representation, List<MediaInfo> mediaList) {
        if (representation == null) {
            return;
        }
        String contentType = representation.adaptationSet.contentType;
        Element adaptationSet = period.addElement("AdaptationSet");
        DashMerger.writeAttributes(representation.adaptationSet, adaptationSet);
        Element element = adaptationSet.addElement("Representation");
        DashMerger.writeAttributes(representation, element);

        Element segmentList = element.addElement("SegmentList");
        boolean hasInitialization = false;
        for (MediaInfo media : mediaList) {
            File file = new File(basePath + media.filePath);
            if (!contentType.equals(media.contentType) || !file.exists() || file.length() <= 0) {
                continue;
            }
            if (StringUtils.isEmpty(media.media)) {
                // Only the first initialization segment is used.
                if (!hasInitialization) {
                    segmentList.addElement("Initialization").addAttribute("sourceURL", media.filePath);
                    hasInitialization = true;
                }
            } else {
                segmentList.addElement("SegmentURL").addAttribute("media", media.filePath);
            }
        }
    }

    /**
     * These accessors are synchronized because worker threads add bytes while the monitor reads
     * them, and a long is not written atomically without a lock.
     */
    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private synchronized void addDownloadedBytes(long bytes) {
        this.downloadedBytes += bytes;
    }

    private synchronized void setTotalCount(int count) {
        this.totalCount = count;
    }

    private synchronized int getTotalCount() {
        return totalCount;
    }

    @Override
    public ProgressInfo getProgress() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        totalCount = 0;
        downloadedBytes = 0;
        completedTasks.clear();
        new Thread(() -> prepareTasks(plan)).start();
    }

    @Override
    public synchronized void stop() {
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * 下载一个片段, 先写到临时文件, 完成后重命名, 存在的片段文件即为已完成
     */
    private static class MediaTask implements Runnable {
        private SegmentDownloadTask owner;
        private MediaInfo media;
        private Map<String, String> headers;
        private String targetPath;

        MediaTask(SegmentDownloadTask owner, MediaInfo media, Map<String, String> headers, String targetPath) {
            this.owner = owner;
            this.media = media;
            this.headers = headers;
            this.targetPath = targetPath;
        }

        @Override
        public void run() {
            // Any leftover "_downloading" file from an interrupted run is deleted first, so a
            // partial file is never renamed into place. Byte counts reach the owner while the
            // download is still in progress.
            File downloadingFile = new File(targetPath + "_downloading");
            FileHelper.deleteFile(downloadingFile);
            try {
                HttpDownloader.download(media.getMediaUrl(), headers, downloadingFile.getAbsolutePath(), owner::addDownloadedBytes);
                downloadingFile.renameTo(new File(targetPath));
                owner.handleTaskResult(this, true);
            } catch (Exception e) {
                e.printStackTrace();
                owner.handleTaskResult(this, false);
            }
        }
    }
}
