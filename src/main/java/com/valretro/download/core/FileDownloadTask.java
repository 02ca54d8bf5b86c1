/*
 * Downloads a task's URL into the file "file" in the task directory, then inspects its start to
 * decide what it is. An m3u8 master list, an MPD or a video page waits for a quality choice. An
 * m3u8 media list or a length-less flv/ts stream changes the plan's type and leaves the service,
 * and any other content is saved to the user's chosen directory. start() runs a download thread
 * and a low-priority monitor thread that share the volatile running/stopped flags and a
 * lock-guarded byte counter. stop() only sets those flags.
 */
package com.valretro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.mpd.Mpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.dialogs.FileHelper;
import app.dialogs.FormatUtils;
import app.dialogs.HttpDownloader;

/**
 * 普通文件下载任务, 下载完成后按内容判断链接类型:
 * m3u8 主列表 / mpd / 视频页面 进入解析(选择清晰度)状态, m3u8 媒体列表和直播流转为对应的任务, 其他保存为文件
 */
public final class FileDownloadTask extends DownloadTask {

    private static final String TAG = "FileDownloadTask";

    /**
     * Returned by getProgress; the monitor writes percent or size and speed, and resolveFile sets
     * 100% for a plain file.
     */
    private ProgressInfo progress = new ProgressInfo();
    /**
     * Keeps the monitor loop alive; cleared once the body is read, on a type change, or by stop().
     */
    private volatile boolean running = false;
    /**
     * Set only by stop(); the read loop checks it before each chunk, and it also silences errors
     * raised after the stop.
     */
    private volatile boolean stopped = false;
    private volatile long downloadedBytes = 0;
    /**
     * The response's declared length, -1 when the server gives none; the monitor shows a
     * percentage only when it is positive.
     */
    private volatile long contentLength = -1;
    private File file;

    public FileDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * 1.下载链接内容到任务目录的 file 文件
     */
    private void download(Plan plan) {
        HttpURLConnection con = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            con = HttpDownloader.openConnection(plan.url, plan.getHeader());
            con.connect();
            String contentType = StringUtils.defaultString(con.getContentType()).toLowerCase();
            contentLength = con.getContentLengthLong();

            // 没有长度的 flv / ts 流是直播, 转为直播录制任务
            if (contentLength < 0 && (contentType.contains("flv") || contentType.contains("mp2t"))) {
                con.disconnect();
                // A type containing "flv" becomes a flv live task, any other (mp2t) a ts live
                // task; the connection is closed first because nothing is read from it.
                changeType(plan.url, contentType.contains("flv") ? Plan.Type_Flv_Live : Plan.Type_Ts_Live);
                return;
            }

            // A 404 throws FileNotFoundException here, which onError records as "file not found 404".
            input = con.getInputStream();
            output = new FileOutputStream(file);
            byte[] bytes = new byte[1024 * 1024];
            int len;
            // A stop takes effect between 1 MB chunks, leaving a partial file behind.
            while (!stopped && (len = input.read(bytes)) != -1) {
                output.write(bytes, 0, len);
                addBytes(len);
            }
            output.flush();
            // Closed here so resolveFile can read the complete file.
            FileHelper.closeQuietly(input, output);
            if (stopped) {
                Log.d(TAG, "下载已停止: " + plan.url);
                return;
            }
            // Stops the monitor so it does not report download progress while the content is
            // examined.
            running = false;
            // con.getURL() is the address after redirects, which relative playlist entries are
            // resolved against.
            resolveFile(plan, con.getURL().toString(), contentType);
        } catch (Exception e) {
            // After a stop the task is already out of the service, so nothing more is recorded.
            if (!stopped) {
                onError(e);
            }
        } finally {
            FileHelper.closeQuietly(input, output);
        }
    }

    /**
     * 2.判断下载内容的类型
     *
     * @param url 重定向之后的地址, 用于解析相对链接
     */
    private void resolveFile(Plan plan, String url, String contentType) throws Exception {
        String head = readHead(file);

        if (head.startsWith("#EXTM3U")) {
            // Parsed from the whole file; the downloaded copy is deleted because the playlist is
            // saved separately or the task restarts.
            M3U8 m3u8 = M3U8.parse(url, FileUtils.readFileToString(file, "utf-8"));
            FileHelper.deleteFile(file);
            // A master list only changes the plan's type and stays in the service, so no restart
            // happens until a quality is chosen.
            if (m3u8.isMaster()) {
                // 保存主列表, 等待选择清晰度
                M3u8DownloadTask.saveM3U8(basePath, plan.url, m3u8);
                Plan.changeType(getTaskId(), plan.url, Plan.Type_M3U8);
                onResolved();
            } else if (m3u8.isLive()) {
                changeType(plan.url, Plan.Type_M3U8_Live);
            } else {
                M3u8DownloadTask.saveM3U8(basePath, plan.url, m3u8);
                changeType(plan.url, Plan.Type_M3U8);
            }
            return;
        }

        // Searched anywhere in the first 4 KB, since an XML declaration or comments can come
        // before the MPD element.
        if (head.contains("<MPD")) {
            Mpd mpd = Mpd.parse(url, FileUtils.readFileToString(file, "utf-8"));
            FileHelper.deleteFile(file);
            // 保存mpd, 等待选择清晰度; 任务地址改为mpd文件名对应的地址
            Mpd.writeMpd2File(basePath, mpd);
            // The plan's address becomes the parsed mpd's own address, and live manifests get the
            // live type.
            Plan.changeType(getTaskId(), mpd.mpdUrl, mpd.isLive() ? Plan.Type_Mpd_Live : Plan.Type_Mpd);
            onResolved();
            return;
        }

        // 视频页面, 保留为任务目录下的 file 文件, 解析时读取
        if (contentType.contains("html") && FileUtils.readFileToString(file, "utf-8").contains("ytInitialPlayerResponse")) {
            Plan.changeType(getTaskId(), plan.url, Plan.Type_Yt);
            onResolved();
            return;
        }

        // 普通文件, 保存到用户选中的目录
        progress.setProgress(100, "100%");
        reportProgress();
        DocumentFile targetFile = saveFileToDocument(getContext(), plan, file);
        Plan.updateTarget(getTaskId(), targetFile);
        onFinish();
    }

    /**
     * 改变任务类型, 并以新类型重新开始任务
     */
    private void changeType(String url, int type) {
        // The plan carries the new type before the service drops this task.
        running = false;
        Plan.changeType(getTaskId(), url, type);
        Log.d(TAG, "任务类型改为: " + type);
        service.removeTask(getTaskId(), true);
    }

    /**
     * Reads up to the first 4 KB as text, without a leading byte-order mark or blanks.
     */
    private static String readHead(File file) throws IOException {
        byte[] bytes = new byte[4096];
        int len;
        try (InputStream input = new FileInputStream(file)) {
            // read returns -1 for an empty file, so the max makes the head "".
            len = Math.max(input.read(bytes), 0);
        }
        String head = new String(bytes, 0, len, StandardCharsets.UTF_8);
        // A UTF-8 byte-order mark decodes to U+FEFF and would hide "#EXTM3U".
        if (head.startsWith("\uFEFF")) {
            head = head.substring(1);
        }
        return head.trim();
    }

    /**
     * 监控当前任务的下载进度
     */
    private void monitorProgress() {
        long prevBytes = 0;
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                break;
            }
            long currentBytes = getBytes();
            // Bytes gained in the last ~1.5 s interval, passed unchanged to setSpeed.
            long diff = currentBytes - prevBytes;
            prevBytes = currentBytes;
            // A stalled interval keeps the last shown progress; running is checked again because
            // the download may have ended during the sleep.
            if (diff > 0 && running) {
                // Without a length only the size so far is shown.
                if (contentLength > 0) {
                    // Example: 31457280 of 125829120 bytes gives 3145728000 / 125829120 = 25,
                    // shown as "25%".
                    int percent = (int) (currentBytes * 100 / contentLength);
                    progress.setProgress(percent, percent + "%");
                } else {
                    progress.setProgress(0, FormatUtils.formatSize(currentBytes));
                }
                progress.setSpeed(diff);
                reportProgress();
            }
        }
        Log.d(TAG, "监控下载停止");
    }

    /**
     * Written by the download thread and read by the monitor, both under the task's lock.
     */
    private synchronized void addBytes(long bytes) {
        downloadedBytes += bytes;
    }

    private synchronized long getBytes() {
        return downloadedBytes;
    }

    @Override
    public ProgressInfo getProgress() {
        return progress;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        // A missing plan leaves the task idle with no threads started.
        if (plan == null) return;
        running = true;
        stopped = false;
        downloadedBytes = 0;
        file = new File(basePath + "file");

        // The download and the monitor run at the same time; only the flags and counter link them.
        new Thread(() -> download(plan)).start();

        Thread monitor = new Thread(this::monitorProgress);
        monitor.setPriority(Thread.MIN_PRIORITY);
        monitor.start();
    }

    @Override
    public synchronized void stop() {
        // Nothing is interrupted: a blocked read finishes first, and the download thread then
        // returns without resolving.
        running = false;
        stopped = true;
    }
}
