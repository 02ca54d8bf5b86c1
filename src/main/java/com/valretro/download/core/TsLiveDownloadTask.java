/*
 * Records a live TS stream over HTTP by appending it to basePath + "file", reconnecting when the
 * server ends the stream or a connection fails. start runs a recorder thread and a low-priority
 * monitor thread, which communicate through volatile flags and the growing output file. The
 * monitor reports the file's growth every 1.5 s as the speed. finishLive remuxes the recording to
 * video.mp4 through ffmpeg and clears both flags. onConvertResult then records the target or fails
 * the task.
 */
package com.valretro.download.core;

import android.util.Log;

import app.download.DownloadHelper;
import app.download.ffmpeg.FfmpegMerger;
import app.dialogs.FileHelper;
import app.dialogs.FormatUtils;
import app.dialogs.HttpDownloader;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

/**
 * TS直播下载任务
 * 1. 持续下载ts流
 * 2. 记录下载文件
 * 3. 结束后转换格式
 */
public final class TsLiveDownloadTask extends DownloadTask {
    private static final String TAG = "q0";
    /**
     * Volatile because the flags are set by start and stop and polled by the recorder and monitor
     * threads.
     */
    private volatile boolean monitoring;
    private volatile boolean recording;
    private ProgressInfo progress;
    private File outputFile;

    public TsLiveDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        progress = new ProgressInfo();
        monitoring = false;
        recording = false;
    }

    /**
     * 监控当前任务的下载速度
     */
    private void monitorSpeed() {
        // The first nonzero file size is only a baseline; each later 1.5 s sample sets the speed
        // to the growth, e.g. 4 MB to 5 MB reports 1 MB.
        long prev = 0;
        while (monitoring) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                monitoring = false;
                break;
            }
            if (prev == 0) {
                prev = outputFile.length();
                continue;
            }
            long current = outputFile.length();
            long diff = current - prev;
            if (diff > 0) { // 需要更新
                progress.setSpeed(diff);
                reportProgress();
            }
            prev = current;
        }
        Log.d(TAG, "速度监控线程死亡");
    }

    /**
     * 3.mp4格式转换结果
     */
    private void onConvertResult(MergeResult result) {
        // On success the mp4 becomes the plan's target and the task finishes; otherwise the
        // converter's message is included when it exists.
        if (result.success) {
            Plan.updateTarget(getTaskId(), result.targetFile);
            onFinish();
        } else if (result.error != null) {
            onError(new IOException("convert ts failed for " + result.error.getMessage()));
        } else {
            onError(new IOException("convert ts failed see the logs"));
        }
    }

    /**
     * 3.合并输出到mp4格式
     */
    private void convertToMp4() {
        try {
            if (!outputFile.exists())
                throw new IOException("file not exists");
            // The mp4 goes next to the recording, and an old video.mp4 is removed first.
            File output = new File(outputFile.getParent() + "/video.mp4");
            FileHelper.deleteFile(output);

            // 3.mp4格式
            String command = "-i \"" + outputFile.getAbsolutePath() + "\" -c copy \"" + output.getAbsolutePath() + "\"";
            // The -c copy arguments tell ffmpeg to remux the TS into mp4 without re-encoding; the
            // quotes keep paths with spaces intact.
            FfmpegMerger.mergeWithFfmpeg(getContext(), Plan.getPlan(getTaskId()), outputFile, command, output, this::onConvertResult);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * 2.记录下载文件
     */
    private void recordStream(Plan plan) {
        Log.d(TAG, "ts直播开始");

        // Zero means no failure streak is in progress. Each read of data resets it to zero.
        long startTime = 0;
        while (recording) {
            InputStream input = null;
            FileOutputStream output = null;
            try {

                // 2.开始下载
                Map<String, String> headers = plan.getHeader();
                headers.put("Connection", "Keep-Alive");
                URLConnection connection = HttpDownloader.openConnection(plan.url, headers);
                connection.connect();
                input = connection.getInputStream();
                // Append mode makes every reconnect continue the same file, so nothing recorded
                // earlier is lost.
                output = new FileOutputStream(outputFile, true);
                byte[] bytes = new byte[1024 * 1024];
                boolean received = false;
                while (recording) {
                    int len = input.read(bytes);
                    // When the server ends the stream, the outer loop reconnects; a stream ended
                    // before any data counts as a failure.
                    if (len < 0 && !received) throw new IOException("stream closed with no data");
                    if (len < 0) break; // 流已结束, 重新连接
                    if (len > 0) {
                        startTime = 0;
                        received = true;
                        output.write(bytes, 0, len);
                        long currentLength = outputFile.length();
                        // The total length is unknown for live streams, so the percentage stays 0
                        // and the text shows the recorded size.
                        progress.setProgress(0, FormatUtils.formatSize(currentLength));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // 下载文件已经存在, 并且数据也有一部分
                if (outputFile.exists() && outputFile.length() > 0) {
                    if (startTime <= 0) {
                        startTime = System.currentTimeMillis();
                    }

                    // 直播配置是自动结束,并且超过间隔时间后, 结束录制并转换为mp4
                    else if (System.currentTimeMillis() - startTime > DownloadHelper.getCallback().getStatus().bytes && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        finishLive();
                        break;
                    }

                    // 重新连接
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                        // An interrupted wait ends the loop without marking failure.
                        break;
                    }
                    continue;
                }

                // 没有已下载的数据, 直接标记下载失败
                onError(e);
                break;
            } finally {
                FileHelper.closeQuietly(input, output);
            }
        }
    }

    @Override
    public ProgressInfo getProgress() {
        return progress;
    }

    @Override
    public void start() {
        Plan plan = Plan.getPlan(getTaskId());
        // A missing plan leaves the task idle with both flags false.
        if (plan == null) return;
        this.recording = true;
        this.monitoring = true;
        // Both threads read outputFile, so it is set before they start.
        this.outputFile = new File(basePath + "file");

        // 2.记录下载
        new Thread(() -> {
            recordStream(plan);
        }).start();

        // 定时刷新最新进度, 自动展示在通知或者页面上
        Thread monitor = new Thread(this::monitorSpeed);
        monitor.setPriority(Thread.MIN_PRIORITY);
        monitor.start();
    }

    @Override
    public void stop() {
        this.monitoring = false;
        this.recording = false;
    }

    /**
     * 结束当前下载任务并转换输出mp4格式
     */
    public synchronized void finishLive() {

        // 3. 转换输出mp4格式
        new Thread(() -> {
            // Conversion runs on its own thread; stop then clears both flags, so recording and
            // monitoring end at their next check.
            convertToMp4();
        }).start();

        // 停下所有的下载任务
        stop();
    }
}
