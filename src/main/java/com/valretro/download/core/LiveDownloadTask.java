/*
 * Records an MPD live stream. runLiveLoop, on its own thread, re-fetches the manifest, queues each
 * not-yet-seen video and audio segment of the chosen representations to an 8-thread pool, and
 * appends it to a segment log. onSegmentResult counts finished bytes or requeues a failure. The
 * log lets a restarted task skip segments it has already queued and restore its byte count.
 * buildMergedMpd later turns the log into a local mpd for merging. finishLiveDownload merges on a
 * new thread and then stops the loop and pool, while stop() alone keeps the segments for a later
 * start.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.dialogs.FileHelper;
import app.dialogs.FormatUtils;
import app.dialogs.HttpDownloader;
import app.download.DownloadHelper;

/**
 * MPD直播下载任务: 定时读取动态mpd, 下载选中清晰度的新片段, 结束后生成本地mpd并合并
 */
public final class LiveDownloadTask extends DownloadTask {

    private static final String TAG = "LiveDownloadTask";

    /**
     * One MediaInfo JSON per line, appended as each segment is queued; it is both the resume
     * record and the merge list in buildMergedMpd.
     */
    private static final String SEGMENT_LOG = "live_segments.json";

    /**
     * Segment URLs queued so far, seeded from the log; a URL is queued at most once, even when
     * every retry of it fails.
     */
    private final Set<String> downloadedUrls = ConcurrentHashMap.newKeySet();
    private volatile boolean running = false;

    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Null before start and after stop; the loop queues nothing while it is null, and
     * onSegmentResult only uses it while running.
     */
    private ExecutorService downloadPool;
    /**
     * Guarded by the task's lock, because pool threads add to it while start() resets it.
     */
    private long downloadedBytes = 0;

    public LiveDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Builds the local mpd from the segment log and hands it to the merge; any failure, including
     * a missing saved mpd, goes to onError.
     */
    private void mergeLive() {
        try {
            MPDMergeData data = buildMergedMpd(getTaskId(), basePath);
            Log.d(TAG, "直播下载完成开始合并");
            startMpdMerge(data);
        } catch (Exception e) {
            onError(e);
        }
    }

    private void runLiveLoop(Plan plan) {
        // 0 while manifest reads succeed; it is set at the first failure of a run of failures and
        // reset by the next success.
        long firstReadMpdFailTime = 0;
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();

        // 读取已经下载过的片段记录
        File segmentLog = new File(basePath + SEGMENT_LOG);
        try {
            for (MediaInfo media : readSegmentLog(segmentLog)) {
                downloadedUrls.add(media.getMediaUrl());
            }
        } catch (IOException e) {
            onError(e);
            return;
        }

        while (isRunning()) {
            Mpd mpd;
            try {
                Log.d(TAG, "直播开始读取mpd");
                File mpdFile = new File(basePath + "tmp.mpd");
                // The address this returns is what Mpd.parse receives as the manifest's address.
                String resUrl = HttpDownloader.download(plan.url, plan.getHeader(), mpdFile.getAbsolutePath(), null);
                mpd = Mpd.parse(resUrl, FileUtils.readFileToString(mpdFile, "utf-8"));
                mpdFile.delete();
                firstReadMpdFailTime = 0;
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                e.printStackTrace();

                // 读取失败持续超过配置的时长，且任务设置为自动结束时，结束直播
                if (firstReadMpdFailTime <= 0) {
                    firstReadMpdFailTime = System.currentTimeMillis();
                } else {
                    long diff = System.currentTimeMillis() - firstReadMpdFailTime;
                    if (diff > DownloadHelper.getCallback().getStatus().bytes && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        finishLiveDownload();
                        break;
                    }
                }

                try {
                    // Failed reads are retried every 3 s; an interrupt ends the loop.
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
                continue;
            }

            // A stop can arrive while the manifest is being fetched; checking here avoids queuing
            // after it.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }

            try {
                if (mpd.isEncrypted()) {
                    // An encrypted manifest reaches onError through the catch below, ending the
                    // loop.
                    throw new UnsupportedOperationException("unsupport encrypted mpd");
                }
                List<MediaInfo> mediaList = new LinkedList<>();
                // Video segments of the chosen representation are queued before the audio ones.
                mediaList.addAll(mpd.getMediaList(resolutionInfo.videoRepresentationId, "video"));
                mediaList.addAll(mpd.getMediaList(resolutionInfo.audioRepresentationId, "audio"));

                boolean hasNew = false;
                for (MediaInfo media : mediaList) {
                    String url = media.getMediaUrl();
                    // While the pool is null the URL is not recorded, so it stays eligible after a
                    // restart.
                    if (downloadedUrls.contains(url) || downloadPool == null) {
                        continue;
                    }
                    // The initialization segment keeps one name per type, media segments get new
                    // names.
                    String name = StringUtils.isEmpty(media.media) ? media.contentType + "_init" : UUID.randomUUID().toString();
                    media.filePath = name + SegmentDownloadTask.extension(url);
                    downloadPool.submit(new MediaTask(this, media, plan.getHeader(), basePath + media.filePath));

                    // 提交时记录, 之后的轮询不再下载这个片段
                    downloadedUrls.add(url);
                    // Each segment is appended as one JSON line with its filePath, which start()
                    // uses to sum sizes and buildMergedMpd uses as the merge list.
                    FileUtils.writeStringToFile(segmentLog, com.alibaba.fastjson.JSON.toJSONString(media) + "\n", "utf-8", true);
                    Log.d(TAG, "直播下载片段:" + url);
                    hasNew = true;
                }
                if (!hasNew) {
                    Log.d(TAG, "直播没有新的片段");
                }
            } catch (Exception e) {
                onError(e);
                break;
            }

            try {
                // minimumUpdatePeriod 单位是秒
                long sleep = mpd.getMinimumUpdatePeriodSecond() * 1000L;
                if (sleep <= 0) {
                    sleep = 2000;
                }
                Log.d(TAG, "直播等待" + sleep);
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the task as if stopped.
                running = false;
                break;
            }
        }
        Log.d(TAG, "直播下载结束");
    }

    /**
     * Called from pool threads; results after stopping are dropped.
     */
    private synchronized void onSegmentResult(MediaTask task, boolean result, long fileSize) {
        // Results after stop(), including downloads failing from shutdownNow's interrupts, are
        // ignored.
        if (!isRunning()) {
            return;
        }
        if (result) {
            addDownloadedBytes(fileSize);
            // A live stream has no total, so only the size so far is shown.
            progressInfo.setProgress(0, FormatUtils.formatSize(getDownloadedBytes()));
            reportProgress();
        } else if (task.retryCount < 5) {
            task.retryCount++;
            downloadPool.submit(task);
            Log.d(TAG, "直播下载片段失败，进入重试， 当前重试次数:" + task.retryCount);
        } else {
            Log.d(TAG, "直播下载片段失败，超过重试次数，跳过");
        }
    }

    private synchronized void addDownloadedBytes(long size) {
        this.downloadedBytes += size;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    private static List<MediaInfo> readSegmentLog(File segmentLog) throws IOException {
        List<MediaInfo> mediaList = new LinkedList<>();
        // A missing log means nothing downloaded yet; blank lines and lines that fail to parse are
        // skipped one by one.
        if (!segmentLog.exists()) {
            return mediaList;
        }
        for (String line : FileUtils.readLines(segmentLog, "utf-8")) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            try {
                mediaList.add(com.alibaba.fastjson.JSON.parseObject(line, MediaInfo.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mediaList;
    }

    /**
     * 用片段记录里已下载的片段生成本地mpd文件
     */
    public static MPDMergeData buildMergedMpd(long taskId, String basePath) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        // The manifest saved for the plan's address; without it no local mpd can be built.
        Mpd mpd = Mpd.readMpdFromFile(basePath, plan.url);
        if (mpd == null) {
            throw new IOException("mpd file not exists");
        }
        MPDMergeData data = new MPDMergeData();
        data.plan = plan;
        // Only segments listed in the log are written into the local mpd, together with the chosen
        // representations.
        data.mpdFile = SegmentDownloadTask.writeLocalMpd(basePath, mpd, plan.getExtralMPDResolutionInfo(),
                readSegmentLog(new File(basePath + SEGMENT_LOG)));
        return data;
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

        // 统计已经下载的片段大小
        this.downloadedBytes = 0;
        try {
            for (MediaInfo media : readSegmentLog(new File(basePath + SEGMENT_LOG))) {
                addDownloadedBytes(new File(basePath + media.filePath).length());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.running = true;
        // A new pool on every start, since stop() shuts the previous one down.
        this.downloadPool = Executors.newFixedThreadPool(8);

        Log.d(TAG, "直播开始下载");
        new Thread(() -> runLiveLoop(plan)).start();
    }

    @Override
    public synchronized void stop() {
        this.running = false;
        if (this.downloadPool != null) {
            // Interrupts segment downloads in progress; their partial files keep the
            // "_downloading" name.
            this.downloadPool.shutdownNow();
            this.downloadPool = null;
        }
    }

    /**
     * 结束直播下载并合并已下载的片段
     */
    public synchronized void finishLiveDownload() {
        // The merge thread starts before stop() but cannot enter a locked method until this one
        // returns.
        new Thread(this::mergeLive).start();
        stop();
    }

    /**
     * Downloads one segment to a temp name and renames it only when complete.
     */
    private static class MediaTask implements Runnable {
        private LiveDownloadTask liveTask;
        private MediaInfo media;
        private Map<String, String> headers;
        private String filePath;
        private int retryCount = 0;

        MediaTask(LiveDownloadTask liveTask, MediaInfo media, Map<String, String> headers, String filePath) {
            this.liveTask = liveTask;
            this.media = media;
            this.headers = headers;
            this.filePath = filePath;
        }

        @Override
        public void run() {
            File file = new File(filePath);
            // Partial data stays under the temp name and only a complete download gets the final
            // name; leftovers from earlier attempts are deleted first.
            File tmpFile = new File(filePath + "_downloading");
            FileHelper.deleteFile(tmpFile);
            try {
                HttpDownloader.download(media.getMediaUrl(), headers, tmpFile.getAbsolutePath(), null);
                tmpFile.renameTo(file);

                // When the plan is gone the task was removed, so the finished segment is deleted
                // instead of counted.
                if (Plan.getPlan(liveTask.getTaskId()) != null) {
                    liveTask.onSegmentResult(this, true, file.length());
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                Log.d(TAG, "下载片段失败: " + media.getMediaUrl());
                e.printStackTrace();
                // Reported as a failure so onSegmentResult can resubmit it.
                liveTask.onSegmentResult(this, false, 0);
            }
        }
    }
}
