/*
 * Downloads one URL to a single file by splitting it into byte ranges that are fetched in parallel
 * and then joined. download() reads the content length with a first request and cuts the length
 * into ranges. It then submits one DownloadTask per range to a thread pool. Each task writes its
 * range to its own temp file and reports received bytes through addDownloadedBytes. onTaskDone
 * counts finished ranges and, once every range is in, joins the temp files in range order into
 * outputPath and calls stop(). Meanwhile download() blocks its caller, refreshing progressInfo
 * once a second until running turns false, and then rethrows any error that onError recorded.
 */
package com.valretro.download.yt;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import app.dialogs.FileHelper;
import app.dialogs.HttpDownloader;

public final class YtDownloader {

	private static final String TAG = "YtDownloader";

	private String url;
	private Map<String, String> headers;
	private String tempPrefix;
	private String outputPath;
	/**
	 * Nominal width of each range; download() shows how the inclusive ranges come out of it.
	 */
	private long chunkSize;
	/**
	 * Ranges as {from, to} pairs in file order, with to set to -1 for the open last range; the
	 * merge walks this same order.
	 */
	private Vector<long[]> chunks = new Vector<>();
	/**
	 * Tasks whose range file is in place; the merge starts when this count reaches the number of
	 * ranges.
	 */
	private Vector<DownloadTask> completedTasks = new Vector<>();
	/**
	 * Bytes received so far across all tasks, fed by the download progress callback and read by
	 * the once-a-second poll.
	 */
	private volatile long downloadedBytes = 0;
	private ExecutorService executor;
	/**
	 * Written by the poll loop in download() and read by callers on other threads, which is why
	 * its accessors are synchronized.
	 */
	private ProgressInfo progressInfo = new ProgressInfo();
	/**
	 * True while download() is waiting; stop() clears it, which ends the wait.
	 */
	private volatile boolean running = false;
	/**
	 * Set by onError and rethrown by download() after the wait ends.
	 */
	private volatile Exception error;

	/**
	 * Progress shared with callers. progress is a percentage of finished ranges, progressText
	 * reads "finished / total", and speed is the number of bytes received in the last one-second
	 * poll.
	 */
	public static class ProgressInfo implements Serializable {
		private int progress;
		private String progressText;
		private long speed;

		public synchronized int getProgress() {
			return progress;
		}

		public synchronized String getProgressText() {
			return progressText;
		}

		public synchronized long getSpeed() {
			return speed;
		}

		/**
		 * Both fields are set under one lock, so a reader never sees a percentage paired with the
		 * text from another tick.
		 */
		public synchronized void setProgress(int progress, String progressText) {
			this.progress = progress;
			this.progressText = progressText;
		}

		public synchronized void setSpeed(long speed) {
			this.speed = speed;
		}
	}

	/**
	 * Fetches one byte range into filePath. The same object is resubmitted on failure, so
	 * retryCount carries over across attempts.
	 */
	private static class DownloadTask implements Runnable {
		private YtDownloader downloader;
		private String url;
		/**
		 * A per-task copy made in download(), so the Range header written here does not reach
		 * other tasks.
		 */
		private Map<String, String> headers;
		private long rangeStart;
		private long rangeEnd;
		private String filePath;
		private int retryCount;

		public DownloadTask(YtDownloader downloader, String url, Map<String, String> headers, long rangeStart, long rangeEnd, String filePath) {
			this.downloader = downloader;
			this.url = url;
			this.headers = headers;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.filePath = filePath;
		}

		private void reportProgress(Long length) {
			downloader.addDownloadedBytes(length);
		}

		@Override
		public void run() {
			// Data goes to a "_downloading" name and is renamed to filePath only after the
			// transfer returns, so a file at filePath always holds a whole range.
			File file = new File(filePath + "_downloading");
			// Removes leftovers from an earlier attempt, so each try fetches the range from its
			// start.
			FileHelper.deleteFile(file);

			// For the open last range (rangeEnd -1) this sends "bytes=N-", which asks for
			// everything from N to the end.
			if (rangeEnd > 0) {
				headers.put("Range", "bytes=" + rangeStart + "-" + rangeEnd);
			} else {
				headers.put("Range", "bytes=" + rangeStart + "-");
			}

			try {
				HttpDownloader.download(url, headers, file.getAbsolutePath(), this::reportProgress);
				file.renameTo(new File(filePath));
				downloader.onTaskDone(this, true);
			} catch (IOException e) {
				e.printStackTrace();
				// Up to 5 resubmits, so at most 6 attempts per chunk; then the download fails.
				if (++retryCount > 5 && downloader.running) {
					downloader.onError(e);
				} else {
					downloader.onTaskDone(this, false);
				}
			}
		}
	}

	/**
	 * Called from pool threads through the progress callback; synchronized so concurrent additions
	 * are not lost.
	 */
	private synchronized void addDownloadedBytes(long delta) {
		downloadedBytes += delta;
	}

	/**
	 * With prefix "t", range 0-100 is named "t0_100" and the open range from 202 is named "t202_".
	 * download() and the merge both build names here, so the names they use match.
	 */
	private String chunkFileName(long from, long to) {
		if (to == -1) {
			return tempPrefix + from + "_";
		} else {
			return tempPrefix + from + "_" + to;
		}
	}

	/**
	 * Runs on pool threads, and on the download() thread for ranges already on disk. Synchronized
	 * so that adding a task and checking the count act as one step.
	 */
	private synchronized void onTaskDone(DownloadTask task, boolean done) {
		if (done) {
			completedTasks.add(task);
			if (completedTasks.size() >= chunks.size()) {
				Log.d(TAG, "下载完成开始合并");
				File file = null;
				OutputStream os = null;
				try {
					// The output is replaced, not appended to.
					file = new File(outputPath);
					FileHelper.deleteFile(file);
					os = new FileOutputStream(file);
					// Copying follows the order in chunks, which is file order. A range file that
					// is missing or empty is passed over rather than failing the merge.
					for (long[] chunk : chunks) {
						file = new File(chunkFileName(chunk[0], chunk[1]));
						if (file.exists() && file.isFile()) {
							if (file.length() > 0) {
								try (InputStream is = new FileInputStream(file)) {
									IOUtils.copyLarge(is, os);
									FileHelper.deleteFile(file);
								}
							}
						}
					}
					os.close();
					// Clearing running lets download() leave its wait and return normally.
					stop();
				} catch (Exception e) {
					// os may still be null if opening the output failed.
					FileHelper.closeQuietly(os);
					onError(e);
				}
			}
		} else {
			// A failed chunk is resubmitted while the executor is live (see DownloadTask.run for the
			// limit); after stop() it is dropped.
			if (executor != null) {
				executor.submit(task);
			}
		}
	}

	/**
	 * The given headers become the base copied into every range request; a null map is replaced by
	 * an empty one.
	 */
	public YtDownloader(String url, Map<String, String> headers, String tempPrefix, String outputPath, long chunkSize) {
		this.url = url;
		this.headers = headers;
		this.tempPrefix = tempPrefix;
		this.outputPath = outputPath;
		this.chunkSize = chunkSize;

		if (this.headers == null) {
			this.headers = new HashMap<>();
		}
	}

	public synchronized long getDownloadedBytes() {
		return downloadedBytes;
	}

	public synchronized int getFinishedCount() {
		return completedTasks.size();
	}

	public ProgressInfo getProgressInfo() {
		return progressInfo;
	}

	public synchronized int getChunkCount() {
		return chunks.size();
	}

	/**
	 * Called from pool threads, from the merge or from the wait loop. A null exception is replaced
	 * so that error is non-null and download() still throws.
	 */
	public void onError(Exception ex) {
		if (ex != null) {
			ex.printStackTrace();
		} else {
			ex = new RuntimeException("unknown error");
		}
		this.error = ex;
		stop();
	}

	/**
	 * Resets counters and ranges first, so the same object can run again; it returns only after
	 * the merge finishes or a failure stops the run.
	 */
	public void download() throws Exception {
		error = null;
		downloadedBytes = 0;
		completedTasks.clear();
		chunks.clear();
		// This first request is used only for its response headers.
		URLConnection urlConnection = HttpDownloader.openConnection(url, headers);
		Map<String, List<String>> resp = urlConnection.getHeaderFields();
		IOUtils.close(urlConnection);
		Log.d(TAG, "响应头: " + JSON.toJSONString(resp, true));
		long contentLength = 0;
		// Header names are matched without regard to case; a null or empty key, such as the status
		// line's, is passed over.
		for (String key : resp.keySet()) {
			if (StringUtils.isNotEmpty(key) && key.toLowerCase().equals("content-length")) {
				List<String> values = resp.get(key);
				contentLength = Long.parseLong(values.get(0));
				break;
			}
		}
		// Without a length the file cannot be split, so a missing or zero length fails here before
		// any task starts.
		if (contentLength <= 0) {
			throw new IOException("fail to read content length");
		} else {
			// Split into ranges of chunkSize; the last range is open-ended (-1)
			long from = 0;
			long to = chunkSize;
			while (true) {
				boolean end = false;
				// A range reaching the last byte (contentLength - 1) or past it becomes the open
				// last range, so no range starts past the end.
				if (to >= contentLength - 1) {
					to = -1;
					end = true;
				}
				chunks.add(new long[]{from, to});
				// Ranges are inclusive, so each chunk after the first holds chunkSize+1 bytes:
				// with chunkSize 100 and length 250 the ranges are 0-100, 101-201, 202-open. The
				// first range whose end reaches the last byte becomes open-ended instead.
				if (end) {
					break;
				} else {
					from = to + 1;
					to = from + chunkSize;
				}
			}

			// Set before any chunk runs, so a merge that stops the downloader also ends the wait below.
			running = true;
			// Up to 100 ranges download at once; any others wait in the pool's queue.
			executor = Executors.newFixedThreadPool(100);
			for (long[] chunk : chunks) {
				String file = chunkFileName(chunk[0], chunk[1]);
				// Each task gets its own copy because it writes its own Range header.
				Map<String, String> headers = new HashMap<>();
				headers.putAll(this.headers);
				DownloadTask task = new DownloadTask(this, url, headers, chunk[0], chunk[1], file);
				// A chunk file that already exists counts as done, which lets a rerun resume (and
				// merge, when it is the last); partial data lives under the "_downloading" name, so
				// only a finished chunk is skipped.
				if (new File(file).exists()) {
					onTaskDone(task, true);
					Log.d(TAG, "下载任务已完成:" + chunk[0] + "-" + chunk[1]);
				} else {
					executor.submit(task);
					Log.d(TAG, "提交下载任务:" + chunk[0] + "-" + chunk[1]);
				}
			}

			Log.d(TAG, "监控下载开始");
			long startBytes = 0;
			// Each tick turns the bytes received since the last tick into speed: 5,000,000
			// followed a second later by 6,200,000 gives 1,200,000. While the total is still 0, a
			// tick only sets the baseline. A tick with no new bytes leaves the previous progress
			// and speed as they were.
			while (running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.d(TAG, "监控下载被中断");
					onError(e);
					break;
				}
				if (startBytes == 0) {
					startBytes = getDownloadedBytes();
				} else {
					long now = getDownloadedBytes();
					long speed = now - startBytes;
					if (speed > 0) {
						int finishedCount = completedTasks.size();
						// Progress counts ranges, not bytes: 3 of 8 finished gives 300 / 8 = 37 by
						// integer division.
						progressInfo.setProgress(finishedCount * 100 / chunks.size(), finishedCount + " / " + chunks.size());
						progressInfo.setSpeed(speed);
					}
					startBytes = now;
				}
			}
			Log.d(TAG, "监控下载停止");

			// onError sets error before its stop() clears running, so the error is already in
			// place when the loop ends.
			if (error != null) {
				throw error;
			}
		}
	}

	/**
	 * Synchronized with onTaskDone, so a resubmit never runs against a pool that is being shut
	 * down. shutdownNow interrupts the running tasks.
	 */
	public synchronized void stop() {
		running = false;
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}
}
