/*
 * Downloads one file in parallel byte ranges. After the content length is fetched, the file is
 * split into roughly 5 MB ranges, and each range is submitted to a fixed thread pool as a
 * SegmentWorker. Each worker writes to a _downloading file and renames it on success, so finished
 * parts survive a restart and are skipped. Every success or failure goes through the synchronized
 * onSegmentDone, which resubmits failed workers and starts the merge once all ranges are done. A
 * monitor thread samples the shared byte total to report speed and the count of finished segments.
 */
package com.valretro.download.core;

import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.download.DownloadHelper;
import app.dialogs.FileHelper;
import app.dialogs.HttpDownloader;

import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * 单一的下载任务, 负责下载一个文件
 */
public final class SegmentedDownloadTask extends DownloadTask {

    private static final String TAG = "i0";
    private ExecutorService executor;
    /**
     * Each entry is {start, end} with an inclusive end; the last entry's end is -1, meaning up to
     * the end of the file.
     */
    private Vector<long[]> ranges; // 分段范围列表
    /**
     * The size of this list, compared with ranges.size(), decides when merging starts and drives
     * the progress percentage.
     */
    private Vector<SegmentWorker> finishedSegments; // 多线程中已经完成的分段
    private ProgressInfo progress; // 下载进度对象
    private volatile long downloadedBytes; // 已经下载的字节数, 所有分段汇总
    private volatile boolean monitoring; // 当前任务是否处于监控状态

    public SegmentedDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        this.ranges = new Vector<>();
        this.finishedSegments = new Vector<>();
        this.progress = new ProgressInfo();
        this.downloadedBytes = 0;
        this.monitoring = false;
    }

    /**
     * 合并所有的临时片段文件
     */
    private void mergeSegments() {
        OutputStream outputStream = null;
        try {
            Plan.updateStatus(getTaskId(), Plan.Status_Merging);
            Plan plan = Plan.getPlan(getTaskId());
            DocumentFile parent = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri));
            DocumentFile targetFile = parent.createFile(FileHelper.getMimeType(plan.fileName), plan.fileName);
            // Segment files are gathered in ranges order, which is ascending start offset, so
            // writing them one after another rebuilds the file; only parts already renamed from
            // _downloading are found here.
            List<File> segmentFiles = new LinkedList<>();
            for (long[] range : ranges) {
                String path = segmentPath(range[0], range[1]);
                File file = new File(path);
                if (file.exists()) {
                    segmentFiles.add(file);
                }
            }

            // 合并所有分段文件
            outputStream = getContext().getContentResolver().openOutputStream(targetFile.getUri());
            for (File segment : segmentFiles) {
                if (!segment.exists() || !segment.isFile()) continue;
                // Empty segments are skipped and left on disk; each copied segment is deleted
                // right after its bytes are written.
                if (segment.length() > 0) {
                    try (InputStream inputStream = new FileInputStream(segment)) {
                        IOUtils.copyLarge(inputStream, outputStream);
                    }
                    segment.delete();
                }
            }
            outputStream.close();
            Plan.updateTarget(getTaskId(), targetFile);
            // onFinish also deletes the task directory, taking any remaining temporary files with
            // it.
            onFinish();
        } catch (Exception e) {
            // The stream is closed here as well, because an exception skips the close above.
            FileHelper.closeQuietly(outputStream);
            onError(e);
        }
    }

    /**
     * 监控当前任务的下载进度
     */
    private void monitorProgress() {
        long prevBytes = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                monitoring = false;
                break;
            }
            if (prevBytes == 0) {
                prevBytes = getBytes();
                continue;
            }
            long currentBytes = getBytes();
            long diff = currentBytes - prevBytes;
            if (diff > 0) { // 需要更新
                // For example, 2 of 3 finished segments gives 66 and the text "2 / 3"; the speed
                // is the number of bytes gained since the previous 1.5 s sample.
                int finishedCount = finishedSegments.size();
                progress.setProgress(finishedCount * 100 / ranges.size(), finishedCount + " / " + ranges.size());
                progress.setSpeed(diff);
                reportProgress();
            }
            prevBytes = currentBytes;
        }
        Log.d(TAG, "监控下载停止");
    }

    /**
     * 读取到文件长度后, 按分片提交下载任务
     */
    private void startSegments(Plan plan, Long contentLength) {
        // A non-positive length fails the task, because the ranges can only be built from a known
        // size.
        if (contentLength <= 0) {
            onError(new IOException("fail to read content length"));
            return;
        }

        // 按照固定大小来分片, 最后一片的结束位置为 -1, 表示读到文件末尾
        long end = 5242880L, start = 0;
        boolean last = false;
        while (true) {

            // 当前的片到达或超出了文件末尾时, 需要矫正, 并且标示最后一片
            if (end >= contentLength - 1) {
                end = -1;
                last = true;
            }
            ranges.add(new long[]{start, end});
            if (last) break;

            // 设置下一片起始位置
            start = end + 1;
            end = start + 5242880L;
        }

        // 将每一个分片变成一个任务, 并等待其下载
        int threadCount = DownloadHelper.getCallback().getStatus().code;
        // Set before any segment reports, so a merge that stops the task also ends the monitor.
        monitoring = true;
        // The pool size comes from getStatus().code of the DownloadHelper callback.
        executor = Executors.newFixedThreadPool(threadCount);
        for (long[] range : ranges) {
            String path = segmentPath(range[0], range[1]);
            SegmentWorker worker = new SegmentWorker(this, plan.url, plan.getHeader(), range[0], range[1], path);

            // 如果有一些分段已经下载完成了, 则不需要重复下载了; 最后一个完成的分段开始合并
            if (new File(path).exists()) {
                onSegmentDone(worker, true);
                Log.d(TAG, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                executor.submit(worker);
                Log.d(TAG, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }

        // 定时刷新最新进度, 自动展示在通知或者页面上
        Thread monitor = new Thread(this::monitorProgress);
        monitor.setPriority(Thread.MIN_PRIORITY);
        monitor.start();
        Log.d(TAG, "监控下载开始");
    }

    /**
     * 片段下载完成回调
     *
     * @param success 片段是否下载成功
     */
    private synchronized void onSegmentDone(SegmentWorker worker, boolean success) {
        // Synchronized, so concurrent workers add to finishedSegments and compare the count
        // without interleaving.
        if (success) {
            finishedSegments.add(worker);

            // 全部片段完成了, 开始合并
            if (finishedSegments.size() >= ranges.size()) {
                new Thread(this::mergeSegments).start();
                Log.d(TAG, "下载完成开始合并");
                // stop ends the monitor and shuts down the pool; the merge thread does not use the
                // pool.
                stop();
            }
        }

        // 下载失败重新提交
        else if (executor != null) {
            // After stop the executor is null, so failed segments are no longer resubmitted.
            executor.submit(worker);
        }
    }

    /**
     * 累计下载的字节数量, 已下载大小用于计算最新的下载速度
     */
    private synchronized void addBytes(long bytes) {
        this.downloadedBytes += bytes;
    }

    /**
     * 读取到目前为止所有片段累计的下载字节数
     */
    private synchronized long getBytes() {
        return downloadedBytes;
    }

    /**
     * 根据当前分片,生成临时下载文件路径
     */
    private String segmentPath(long start, long end) {
        // For range {0,5242880} this gives basePath + "0_5242880"; the open-ended last range gives
        // basePath + start + "_".
        return (end == -1) ? (basePath + start + "_") : (basePath + start + "_" + end);
    }

    /**
     * 多线程片段下载任务
     */
    private static class SegmentWorker implements Runnable {
        private SegmentedDownloadTask task;
        private String url; // 下载地址
        private Map<String, String> headers; // http 头信息
        private long rangeStart; // 下载范围开始
        private long rangeEnd; // 下载范围结束
        private String partPath; // 保存下载文件路径
        private int retryCount; // 失败重试次数

        public SegmentWorker(SegmentedDownloadTask task, String url, Map<String, String> headers, long rangeStart, long rangeEnd, String partPath) {
            this.task = task;
            this.url = url;
            this.headers = headers;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.partPath = partPath;
        }

        private void onBytes(Long length) {
            // Receives byte counts from HttpDownloader and adds them to the task's shared total,
            // which the monitor samples for speed.
            SegmentedDownloadTask.accumulateBytes(this.task, length);
        }

        @Override
        public void run() {
            // Data goes to a _downloading file and is renamed to partPath only after the download
            // returns, so startSegments never treats a partial part as finished; stale partial
            // data is discarded.
            File downloadFile = new File(partPath + "_downloading");
            if (downloadFile.exists()) downloadFile.delete();
            // An end of -1, used for the last segment, requests an open range to the end of the
            // file.
            if (rangeEnd > 0) {
                headers.put("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            } else {
                headers.put("Range", "bytes=" + rangeStart + "-");
            }
            try {
                HttpDownloader.download(url, headers, downloadFile.getAbsolutePath(), this::onBytes);
                downloadFile.renameTo(new File(partPath));
                SegmentedDownloadTask.reportSegment(this.task, this, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Up to 5 resubmits, so at most 6 attempts per segment; then the task fails.
                if (++retryCount > 5 && task.monitoring) {
                    task.onError(e);
                } else {
                    // Reporting failure makes onSegmentDone resubmit this same worker, which keeps
                    // its retry count.
                    SegmentedDownloadTask.reportSegment(this.task, this, false);
                }
            }
        }
    }

    /**
     * 多线程累计下载字节数
     */
    static void accumulateBytes(SegmentedDownloadTask task, long length) {
        // Forwards a worker's byte count to the synchronized addBytes.
        task.addBytes(length);
    }

    /**
     * 片段下载完成回调
     */
    static void reportSegment(SegmentedDownloadTask task, SegmentWorker worker, boolean success) {
        // Forwards to onSegmentDone, which runs under the task's lock.
        task.onSegmentDone(worker, success);
    }

    // ----------------------------------------------------
    // 实现基类方法

    @Override
    public ProgressInfo getProgress() {
        return progress;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) return;
        // The byte total, ranges and finished list are reset because startSegments rebuilds them on
        // every start.
        downloadedBytes = 0;
        // startSegments rebuilds the ranges from the fetched length.
        ranges.clear();
        finishedSegments.clear();
        // The content length arrives through a callback, and segmentation starts from there.
        HttpDownloader.fetchContentLength(plan.url, plan.getHeader(),
                contentLength -> startSegments(plan, contentLength));
    }

    @Override
    public synchronized void stop() {
        monitoring = false;
        // shutdownNow interrupts running workers; clearing the field stops failed segments from
        // being resubmitted.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
