/*
 * Downloads a stream's audio and video as two separate files, then muxes them with FFmpeg into one
 * MP4 and saves it to the target document. downloadAndMerge runs on its own thread and downloads
 * audio before video. A monitor thread polls both downloaders every 1.5 s for chunk counts and
 * speed. After both downloads return, stop() ends the monitor and releases the downloaders before
 * the merge.
 */
package com.valretro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.yt.YtDownloader;
import com.valretro.download.yt.YtResolutionInfo;

import java.io.File;
import java.io.IOException;

import app.dialogs.FileHelper;

public final class YtMergeTask extends DownloadTask {

	private final static String TAG = "t0";

	private ProgressInfo progressInfo = new ProgressInfo();

	private volatile YtDownloader audioDownloader;
	private volatile YtDownloader videoDownloader;
	/**
	 * 512 KiB, which is 524288 bytes per chunk, passed to both downloaders.
	 */
	private long chunkSize = 512 * 1024;
	private volatile boolean running = false;

	public YtMergeTask(DownloadService service, long taskId) {
		super(service, taskId);
		// The task directory is fixed here, so the audio and video chunk folders and output files
		// all share one base.
		basePath = taskDir(getContext(), taskId);
	}

	@Override
	public synchronized void start() {
		Plan plan = Plan.getPlan(getTaskId());
		if (plan == null) {
			return;
		}

		new Thread(() -> {
			downloadAndMerge(plan);
		}).start();

		// The monitor starts right away. Until the first downloader is assigned, it reports "0/0".
		running = true;
		//启动进度监控
		Thread monitorThread = new Thread(() -> {
			monitorProgress();
		});
		monitorThread.setPriority(Thread.MIN_PRIORITY);
		monitorThread.start();
		Log.d(TAG, "监控下载开始");
	}

	/**
	 * Each download blocks until done, so audio fully finishes before video starts. Any failure,
	 * including a non-zero FFmpeg code, goes to onError.
	 */
	private void downloadAndMerge(final Plan plan) {
		try {
			YtResolutionInfo ytResolutionInfo = plan.getExtralYtResolutionInfo();
			//下载音频 audio
			File audioFile = new File(basePath + "audio.mp4");
			FileHelper.deleteFile(audioFile);
			audioDownloader = new YtDownloader(ytResolutionInfo.audioUrl, null,
				basePath + "audio",
				audioFile.getAbsolutePath(),
				chunkSize);
			audioDownloader.download();

			//下载视频 video
			File videoFile = new File(basePath + "video.mp4");
			FileHelper.deleteFile(videoFile);
			videoDownloader = new YtDownloader(ytResolutionInfo.videoUrl, null,
				basePath + "video",
				videoFile.getAbsolutePath(),
				chunkSize);
			videoDownloader.download();

			//合并
			stop();
			Plan.updateStatus(getTaskId(), Plan.Status_Merging);
			//合并后的临时文件
			File outputFile = new File(basePath + "video_full.mp4");
			FileHelper.deleteFile(outputFile);

			StringBuilder ffmpegCmd = new StringBuilder()
				.append("-i ").append(videoFile.getAbsolutePath())
				.append(" -i ").append(audioFile.getAbsolutePath())
				.append(" -c copy ").append(outputFile.getAbsolutePath());
			Log.d(TAG, "执行cmd: " + ffmpegCmd.toString());
			// "-c copy" copies the existing streams into the new container without re-encoding. A
			// return code of 0 means success.
			int returnCode = FFmpeg.execute(ffmpegCmd.toString());
			if (returnCode != 0) {
				throw new IOException("merge failed for ffmpeg error code: " + returnCode);
			}
			FileHelper.deleteFile(audioFile);
			FileHelper.deleteFile(videoFile);
			// The source files are deleted first, then the merged file is saved and recorded as
			// the plan's target.
			DocumentFile targetFile = saveFileToDocument(getContext(), plan, outputFile);
			Plan.updateTarget(getTaskId(), targetFile);
			onFinish();
		} catch (Exception e) {
			onError(e);
		}
	}

	private void monitorProgress() {
		while (running) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.d(TAG, "监控下载被中断");
				running = false;
				break;
			}
			//下载中
			int totalCount = 0;
			int finishedCount = 0;
			//stop() 可能随时清空字段, 只读一次
			YtDownloader audio = audioDownloader;
			YtDownloader video = videoDownloader;
			if (audio != null) {
				totalCount += audio.getChunkCount();
				finishedCount += audio.getFinishedCount();
				progressInfo.setSpeed(audio.getProgressInfo().getSpeed());
			}
			if(video != null){
				totalCount += video.getChunkCount();
				finishedCount += video.getFinishedCount();
				// When both downloaders exist, the video speed overwrites the audio speed for this
				// sample.
				progressInfo.setSpeed(video.getProgressInfo().getSpeed());
			}
			//统一
			progressInfo.setProgress(0, finishedCount + "/" + totalCount);
			reportProgress();
		}
		Log.d(TAG, "监控下载停止");
	}

	@Override
	public ProgressInfo getProgress() {
		return progressInfo;
	}

	@Override
	public synchronized void stop() {
		running = false;
		if (audioDownloader != null) {
			audioDownloader.stop();
			audioDownloader = null;
		}
		if (videoDownloader != null) {
			videoDownloader.stop();
			videoDownloader = null;
		}
	}


}
