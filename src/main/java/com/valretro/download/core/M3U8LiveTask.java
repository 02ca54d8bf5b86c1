/*
 * Records a live HLS stream by polling its playlist, downloading each segment once, and later
 * turning the saved segments into a local playlist for merging. start counts the bytes already on
 * disk, opens an eight-thread pool and runs runLiveLoop on a new thread. Each pass of the loop
 * fetches keys and init maps, submits a TsDownloadTask for each unseen segment URL and appends one
 * JSON line per segment to a .json log. Each task reports to onTsResult, which adds to the byte
 * count or resubmits the task. finishLive stops everything and starts the merge, which rebuilds a
 * playlist from that log through buildMergeData.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXMap;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.dialogs.FileHelper;
import app.dialogs.FormatUtils;
import app.dialogs.HttpDownloader;
import app.download.DownloadHelper;
import app.download.m3u8.M3U8Merger;

public final class M3U8LiveTask extends DownloadTask {

    private static final String TAG = "M3U8LiveTask";
    /**
     * The last 32 segment URLs queued, reloaded from the .json log at each loop start so that a
     * restart skips recently listed segments.
     */
    private volatile RecentUrlSet recentUrls;
    /**
     * volatile so that a write from the loop thread's interrupt path is seen by pool threads and
     * by callers of stop.
     */
    private volatile boolean running = false;

    /**
     * The progress fraction is always set to 0; the text carries the formatted byte count, since a
     * live stream has no total size.
     */
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * Created in start and set to null in stop; the loop checks for null before it submits.
     */
    private ExecutorService downloadPool;
    /**
     * Read and written through the synchronized add and get methods, or inside start, which holds
     * the same lock.
     */
    private long downloadedBytes = 0;

    public M3U8LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Runs on the thread that finishLive starts; it reads only the log and the files on disk, so
     * it does not need the pool.
     */
    private void mergeLiveTs() {
        try {
            M3U8MergeData data = buildMergeData(getTaskId(), this.basePath);

            Log.d(TAG, "下载完成开始合并");
            startM3u8Merge(data);

        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Polls until running is cleared, an unrecoverable error occurs, or the failure timeout calls
     * finishLive.
     */
    private void runLiveLoop(Plan plan) {
        // Zero means no failure streak is under way; it is set on the first failed read and reset
        // after any successful read.
        long firstReadM3U8FailTime = 0;

        this.recentUrls = new RecentUrlSet();
        // The name is derived from the plan URL, so the same stream in the same basePath reuses
        // its log across restarts; buildMergeData builds the same path.
        File localTsJson = new File(basePath + FormatUtils.toFileName(plan.url) + ".json");
        if (localTsJson.exists()) {
            List<String> lines;
            try {
                lines = FileUtils.readLines(localTsJson, "utf-8");
            } catch (IOException e) {
                onError(e);
                return;
            }
            // Lines that fail to parse are skipped, and RecentUrlSet keeps only the last 32 URLs
            // read.
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                try {
                    LiveTsInfo ts = com.alibaba.fastjson.JSON.parseObject(line, LiveTsInfo.class);
                    this.recentUrls.add(ts.url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "直播读取本地video.json完成");

        while (isRunning()) {
            M3U8 m3u8 = null;
            try {
                Log.d(TAG, "直播开始读取m3u8");
                File m3u8File = new File(basePath + "tmp.m3u8");
                // The playlist is saved to tmp.m3u8 and its text is read back and passed to parse
                // along with the download result; the file is deleted after parsing.
                m3u8 = M3U8.parse(HttpDownloader.download(plan.url, plan.getHeader(), m3u8File.getAbsolutePath(), null),
                        FileUtils.readFileToString(m3u8File, "utf-8"));
                m3u8File.delete();

                firstReadM3U8FailTime = 0;
            } catch (IOException e) {
                Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                e.printStackTrace();

                // 读取失败持续超过配置的时长，且任务设置为自动结束时，结束直播
                if (firstReadM3U8FailTime <= 0) {
                    firstReadM3U8FailTime = System.currentTimeMillis();
                } else {
                    // Example: a later failure 5000 ms after the first one ends the live only if
                    // 5000 exceeds the callback status's bytes value and liveAutoEnd is nonzero.
                    long diff = System.currentTimeMillis() - firstReadM3U8FailTime;
                    if (diff > DownloadHelper.getCallback().getStatus().bytes && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        finishLive();
                        break;
                    }
                }

                try {
                    // After a failed read the loop waits 3 s before polling again; an interrupt
                    // ends the loop.
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
                continue;
            }

            // stop may have been called while the playlist was downloading.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }

            double tsDuration = 0;
            try {
                if (m3u8 != null) {
                    if (m3u8.isEncrypted()) {
                        String method = m3u8.getEncryptMethod();
                        // The method is stored on the plan before it is checked, so an unsupported
                        // method is still recorded. Only AES-128 passes, and only when the
                        // callback status reports success; otherwise the exception reaches the
                        // outer catch.
                        Plan.updateM3U8EncryptMethod(getTaskId(), method);
                        if (!method.equals("AES-128")) {
                            throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
                        }
                        if (!DownloadHelper.getCallback().getStatus().success) {
                            throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
                        }
                    }

                    // First pass: each key and init map is fetched once, under a file name in
                    // basePath, so segment tasks can find it later. A failure becomes an
                    // IOException, which ends the loop.
                    for (ExtInf inf : m3u8.EXT_INF_LIST) {
                        if (inf.extXKey != null) {
                            File keyFile = new File(basePath + FormatUtils.toFileName(inf.extXKey.URI) + ".key");
                            if (!keyFile.exists()) {
                                try {
                                    HttpDownloader.download(inf.extXKey.URI, plan.getHeader(), keyFile.getAbsolutePath(), null);
                                } catch (Exception e) {
                                    throw new IOException("download encrypt key error: " + e.getMessage());
                                }
                            }
                        }
                        ExtXMap extXMap = inf.extXMap;
                        if (extXMap != null) {
                            try {
                                File mapFile = new File(basePath + extXMap.getFileName());
                                if (!mapFile.exists()) {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.putAll(plan.getHeader());
                                    if (extXMap.getByteRangeLength() > 0) {
                                        // Range ends are inclusive: offset 100 with length 50
                                        // gives bytes=100-149.
                                        headers.put("Range", "bytes=" + extXMap.getByteRangeOffset() + "-" + (extXMap.getByteRangeOffset() + extXMap.getByteRangeLength() - 1));
                                    }
                                    HttpDownloader.download(extXMap.URI, headers, mapFile.getAbsolutePath(), null);
                                }
                            } catch (Exception e) {
                                throw new IOException("download ext-x-map error: " + e.getMessage());
                            }
                        }
                    }


                    // Second pass: one task is queued for each URL not in the recent window.
                    boolean hasNewTs = false;
                    for (ExtInf inf : m3u8.EXT_INF_LIST) {
                        String url = inf.url;

                        if (recentUrls.contains(url)) {
                            Log.d(TAG, "直播" + url + "已经下载过");
                            continue;
                        }

                        // After stop the pool is null, so the URL is neither queued nor recorded,
                        // though tsDuration and hasNewTs still update.
                        if (downloadPool != null) {
                            // A random name per segment; the log line maps the URL to this name so
                            // buildMergeData can find the file.
                            String tsPath = basePath + UUID.randomUUID().toString() + ".ts";
                            TsDownloadTask task = new TsDownloadTask(this,
                                    inf,
                                    plan.getHeader(),
                                    tsPath
                            );
                            downloadPool.submit(task);

                            try {
                                // The URL is recorded as soon as it is submitted, before the
                                // download ends. A segment that fails every retry still has a log
                                // line, which buildMergeData skips because its file is missing.
                                recentUrls.add(url);
                                LiveTsInfo ts = new LiveTsInfo();
                                ts.url = url;
                                ts.duration = inf.duration;
                                ts.filePath = new File(tsPath).getName();

                                // Appends one JSON object per line.
                                FileUtils.writeStringToFile(
                                        localTsJson,
                                        com.alibaba.fastjson.JSON.toJSONString(ts) + "\n",
                                        "utf-8",
                                        true
                                );

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Ends as the duration of the last new segment in playlist order, which
                        // sets the wait below.
                        tsDuration = inf.duration;
                        Log.d(TAG, "直播下载ts:" + url);
                        hasNewTs = true;
                    }

                    if (!hasNewTs) {
                        Log.d(TAG, "直播没有新的ts文件");
                    }


                } else {
                    Log.d(TAG, "直播m3u8为空");
                }
            } catch (Exception e) {
                // After a stop the pool may be gone under the submit; that is no error.
                if (isRunning()) onError(e);
                // Any failure in this block ends the loop.
                break;
            }

            try {
                long sleep;
                // Example: last new segment 6.0 s gives a 6000 ms wait; no new segment with target
                // duration 10 gives 7000 ms; with neither, 2000 ms.
                if (tsDuration > 0) {
                    sleep = (long) (tsDuration * 1000);
                } else if (m3u8 != null && m3u8.EXT_X_TARGETDURATION > 0) {
                    /**
                     * 注意：@EXT-X-TARGETDURATION 单位是秒
                     */
                    sleep = m3u8.EXT_X_TARGETDURATION * 700;
                } else {
                    sleep = 2000;
                }

                Log.d(TAG, "直播等待" + sleep + ", duration=" + tsDuration);
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // Clearing running also makes onTsResult ignore results that arrive later.
                running = false;
                break;
            }
        }
        Log.d(TAG, "直播下载结束");
    }

    /**
     * Called from pool threads. Because stop clears running and nulls the pool under this same
     * lock, the pool is non-null whenever the running check passes.
     */
    private synchronized void onTsResult(TsDownloadTask task, boolean result, long fileSize) {
        if (!isRunning()) {
            return;
        }
        if (result) {
            if (fileSize > 0) {
                // A size of 0 means the file already existed and was counted at start, so it is
                // not added twice.
                addDownloadedBytes(fileSize);
                this.progressInfo.setProgress(0, FormatUtils.formatSize(getDownloadedBytes()));
                reportProgress();
            }
        } else {
            // retryCount starts at 0 and a task is resubmitted while it is below 5, so a segment
            // is tried at most six times.
            if (task.getRetryCount() < 5) {
                task.incrementRetryCount();
                downloadPool.submit(task);
                Log.d(TAG, "直播下载ts失败，进入重试， 当前重试次数:" + task.getRetryCount() + ", url=" + task.getInf().url);
            } else {
                Log.d(TAG, "直播下载ts失败，超过重试次数，跳过");
            }
        }
    }

    private synchronized void addDownloadedBytes(long size) {
        this.downloadedBytes += size;
    }

    /**
     * Keeps log entries, in log order, whose file exists and is non-empty, and writes them as
     * video.m3u8 in basePath. A missing log file makes readLines throw IOException.
     */
    public static M3U8MergeData buildMergeData(long taskId, String basePath) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        M3U8MergeData data = new M3U8MergeData();
        data.plan = plan;

        List<ExtInf> inflist = new LinkedList<>();
        File localTsJson = new File(basePath + FormatUtils.toFileName(plan.url) + ".json");
        List<String> lines = FileUtils.readLines(localTsJson, "utf-8");
        for (String line : lines) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            LiveTsInfo ts = null;
            try {
                ts = com.alibaba.fastjson.JSON.parseObject(line, LiveTsInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            File file = new File(basePath + ts.filePath);
            if (!file.exists() || !file.isFile() || file.length() <= 0) {
                continue;
            }
            ExtInf inf = new ExtInf();
            inf.duration = ts.duration;
            // The URL holds the bare file name, so the written playlist refers to segment files
            // beside it in basePath.
            inf.url = ts.filePath;
            inflist.add(inf);
        }

        File m3u8File = new File(basePath + "video.m3u8");
        // Any earlier video.m3u8 is removed before the new one is written.
        FileHelper.deleteFile(m3u8File);
        FileUtils.writeStringToFile(m3u8File, M3U8Merger.buildM3u8(inflist), StandardCharsets.UTF_8);
        data.m3u8File = m3u8File;
        return data;
    }

    private synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    @Override
    public ProgressInfo getProgress() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        // Returns without starting when the plan row no longer exists.
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }

        // 统计已经下载的ts文件大小
        this.downloadedBytes = 0;
        // The byte count is rebuilt from every .ts file in basePath, so segments from earlier runs
        // are counted here and not again in onTsResult.
        File[] files = new File(this.basePath).listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".ts")) {
                addDownloadedBytes(file.length());
            }
        }

        // Set before the loop thread starts so that its first isRunning check passes.
        this.running = true;
        // Up to eight segments download at once.
        this.downloadPool = Executors.newFixedThreadPool(8);

        Log.d(TAG, "直播开始下载");
        // Polling runs on its own thread so start returns at once while holding the lock only
        // briefly.
        new Thread(() -> runLiveLoop(plan)).start();
    }

    @Override
    public synchronized void stop() {
        // The flag is cleared first; shutdownNow then interrupts running tasks and drops queued
        // ones.
        this.running = false;
        if (this.downloadPool != null) {
            this.downloadPool.shutdownNow();
            this.downloadPool = null;
        }
    }

    public synchronized void finishLive() {
        // The merge thread starts before stop. Interrupted segments stay in their _downloading
        // temp files, which have no .ts name, so the merge skips them.
        new Thread(() -> mergeLiveTs()).start();
        stop();
    }

    /**
     * One line of the .json log; filePath is a bare name relative to basePath.
     */
    private static class LiveTsInfo implements Serializable {
        public String url;
        public double duration;
        public String filePath;
    }

    /**
     * Downloads one segment; on retry the same instance is resubmitted, keeping its retryCount.
     */
    private static class TsDownloadTask implements Runnable {

        private M3U8LiveTask liveTask;
        private ExtInf inf;
        private Map<String, String> headers;
        private String filePath;
        private int retryCount = 0;

        public TsDownloadTask(M3U8LiveTask liveTask, ExtInf inf, Map<String, String> headers, String filePath) {
            this.liveTask = liveTask;
            this.inf = inf;
            this.headers = headers;
            this.filePath = filePath;
        }

        public ExtInf getInf() {
            return inf;
        }

        synchronized public int getRetryCount() {
            return retryCount;
        }

        synchronized public void incrementRetryCount() {
            retryCount += 1;
        }

        @Override
        public void run() {
            File tsFile = new File(this.filePath);

            // An existing file is reported as success with size 0, so it adds no bytes.
            if (tsFile.exists()) {
                liveTask.onTsResult(this, true, 0);
                return;
            }

            // Downloads into a temp file so that the .ts name appears only once the segment is
            // complete; a leftover temp file from an earlier attempt is removed first.
            File tmpFile = new File(filePath + "_downloading");
            FileHelper.deleteFile(tmpFile);
            try {
                HttpDownloader.download(this.inf.url, this.headers, tmpFile.getAbsolutePath(), null);

                // The segment is decrypted on its own, before the init map is prepended.
                if (this.inf.extXKey != null) {
                    File decryptedFile = new File(filePath + "_decrypted");
                    // The callback decrypts into a _decrypted file, which then replaces the temp
                    // file.
                    DownloadHelper.getCallback().onComplete(tmpFile, decryptedFile, this.inf.extXKey);
                    tmpFile.delete();
                    decryptedFile.renameTo(tmpFile);
                }

                if (this.inf.extXMap != null) {
                    // The map is looked up under the name the loop saved it as; if it is absent,
                    // the segment is kept without it.
                    File map = new File(tmpFile.getParent() + "/" + this.inf.extXMap.getFileName());
                    if (map.exists()) {
                        File tmpTsMergeFile = new File(filePath + "_map_merge");
                        FileHelper.deleteFile(tmpTsMergeFile);

                        // Map bytes are written first and the segment is appended after them (the
                        // true flag).
                        FileUtils.writeByteArrayToFile(tmpTsMergeFile, FileUtils.readFileToByteArray(map));
                        FileUtils.writeByteArrayToFile(tmpTsMergeFile, FileUtils.readFileToByteArray(tmpFile), true);
                        tmpFile.delete();
                        tmpTsMergeFile.renameTo(tmpFile);
                    }
                }

                // This rename makes the finished segment visible under its .ts name.
                tmpFile.renameTo(tsFile);

                // If the plan was deleted meanwhile, the file is removed and no result is
                // reported, so no retry follows.
                if (Plan.getPlan(liveTask.getTaskId()) != null) {
                    long fileSize = tsFile.length();
                    liveTask.onTsResult(this, true, fileSize);
                } else {
                    tsFile.delete();
                }
            } catch (Exception e) {
                Log.d(TAG, "下载文件失败: " + inf.url);
                e.printStackTrace();

                // onTsResult decides whether this task runs again.
                liveTask.onTsResult(this, false, 0);
            }
        }
    }

    /**
     * A bounded first-in-first-out set; contains is a linear scan over at most 32 entries.
     */
    private static class RecentUrlSet {
        private final int capacity = 32;// 32个连续的ts文件
        private LinkedList<String> urls = new LinkedList<>();

        synchronized public void add(String str) {
            urls.add(str);

            // Example: the 33rd add drops the oldest URL, so the size stays 32.
            if (urls.size() > capacity) {
                urls.removeFirst();
            }
        }

        synchronized public boolean contains(String str) {
            return urls.contains(str);
        }
    }
}
