/*
 * Downloads an HLS stream as separate segment files and then hands a set of local playlists to the
 * merge step. prepareTasks reads the cached playlists for video, audio and subtitles and builds
 * one SegmentTask per segment. Segments already on disk count as done, and the rest go to a fixed
 * thread pool. Each worker reports back through handleTaskResult, which resubmits failures and
 * calls tryMergeIfComplete. Once completedTasks reaches totalCount, the pool is stopped and
 * mergeSegments runs on its own thread. A low-priority monitor thread samples downloadedBytes to
 * report speed and the count of finished segments.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.yt.YtDownloader.ProgressInfo;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.download.DownloadHelper;
import app.dialogs.FileHelper;
import app.dialogs.FormatUtils;
import app.dialogs.HttpDownloader;
import app.dialogs.UrlNameUtil;

public final class M3u8DownloadTask extends DownloadTask {

	private final static String TAG = "u";

	/**
	 * Worker threads add to this list at the same time, so it is a Vector. Its size is the
	 * finished count used by both the monitor and the merge check.
	 */
	private Vector<SegmentTask> completedTasks = new Vector<>();
	private ProgressInfo progressInfo = new ProgressInfo();

	/**
	 * Set only after every playlist has been resolved. Until then it is 0, and 0 completed tasks
	 * would already satisfy the merge check.
	 */
	private volatile int totalCount = 0;
	/**
	 * Null before preparation and after stop(). handleTaskResult and tryMergeIfComplete treat null
	 * as "finished or stopped" and do nothing.
	 */
	private ExecutorService executor;
	/**
	 * Running total of bytes reported by all workers. It is only read and written through the
	 * synchronized accessors.
	 */
	private long downloadedBytes = 0;
	/**
	 * Keeps the monitor loop alive. It is cleared by stop(), by an interrupt of the monitor, or
	 * indirectly once the merge starts.
	 */
	private volatile boolean running = false;// 新增运行状态标志

	public M3u8DownloadTask(DownloadService service, long taskId) {
		super(service, taskId);
	}


	/**
	 * Runs on its own thread from start(). Any exception while resolving playlists or keys is
	 * routed to onError and nothing is submitted.
	 */
	private void prepareTasks(final Plan plan) {
		try {
			List<SegmentTask> tasks = new LinkedList<>();
			M3U8ResolutionInfo m3u8ResolutionInfo = plan.getExtralM3U8ResolutionInfo();

			//处理视频片段
			M3U8 m3u8 = M3u8DownloadTask.loadM3U8(basePath, plan.url);
			// A master playlist only lists variants, so the segments come from the video variant
			// chosen in the plan. A media playlist is downloaded directly.
			if (m3u8.isMaster()) {
				tasks.addAll(resolveSegments(m3u8ResolutionInfo.videoUrl, plan.getHeader()));//选择视频资源
			} else {
				tasks.addAll(resolveSegments(plan.url, plan.getHeader()));//只有一个
			}
			//处理音频和字幕
			if (m3u8ResolutionInfo != null) {
				if (m3u8ResolutionInfo.audio != null) {
					tasks.addAll(resolveSegments(m3u8ResolutionInfo.audio.URI, plan.getHeader()));//选择音频资源
				}
				for (ExtXMedia subtitle : m3u8ResolutionInfo.subtitleList) {
					tasks.addAll(resolveSegments(subtitle.URI, plan.getHeader()));//选择字幕资源
				}
			}

			// This must run before any task is submitted, so that a worker finishing early is
			// compared against the real total.
			setTotalCount(tasks.size());
			running = true;
			// The pool size is taken from the callback status code.
			executor = Executors.newFixedThreadPool(DownloadHelper.getCallback().getStatus().code);
			for (SegmentTask task : tasks) {
				// A segment's final file only appears after its last rename in SegmentTask.run. An
				// existing file therefore means a fully processed segment from an earlier run.
				File outputFile = new File(SegmentTask.getTargetPath(task));
				// 检查文件是否已经存在
				if (outputFile.exists()) {
					// 如果文件已存在，直接标记为完成
					completedTasks.add(task);//record
					Log.d(TAG, "下载任务已完成:" + SegmentTask.getSegment(task).url);
				} else {
					executor.submit(task);
					Log.d(TAG, "提交下载任务:" + SegmentTask.getSegment(task).url);
				}
			}
			// Without this thread no progress is reported. It stops by itself once running turns
			// false.
			Thread monitorThread = new Thread(() -> {
				monitorProgress();
			});
			monitorThread.setPriority(Thread.MIN_PRIORITY);//降低监控优先级
			monitorThread.start();
			Log.d(TAG, "监控下载开始");
			// This covers the case where every segment already existed and no worker will ever
			// call handleTaskResult.
			tryMergeIfComplete();//所有任务都已经下载完成 执行合并
		} catch (Exception e) {
			onError(e);
		}
	}


	private void monitorProgress() {
		long lastBytes = 0;
		while (running) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.d(TAG, "监控下载被中断");
				running = false;
				break;
			}
			//下载中
			if (lastBytes == 0) {
				// The first sample only sets a baseline. Without it, the whole previous total
				// would be reported as the speed of the first interval.
				lastBytes = getDownloadedBytes();
				continue;
			}
			long currentBytes = getDownloadedBytes();
			long increment = currentBytes - lastBytes;
			lastBytes = currentBytes;
			if (increment > 0) {

				int total = getTotalCount();
				int finished = completedTasks.size();
				// For example, 30 finished out of 120 gives 30*100/120 = 25 percent, with the text
				// "30 / 120". The speed is the byte increment over one roughly 1.5 s interval.
				progressInfo.setProgress(finished * 100 / total, finished + " / " + total);
				progressInfo.setSpeed(increment);

				reportProgress();
			}
		}
		Log.d(TAG, "监控下载停止");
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
		// This clears the state of a previous run. Preparation then happens off the caller's
		// thread, so this synchronized method returns at once.
		totalCount = 0;
		downloadedBytes = 0;
		completedTasks.clear();
		new Thread(() -> {
			prepareTasks(plan);
		}).start();
	}


	/**
	 * shutdownNow interrupts the running workers. Setting executor to null makes later results and
	 * merge checks no-ops.
	 */
	@Override
	public synchronized void stop() {
		running = false;
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Synchronized so that adding to the list and checking for a merge happen as one step. A
	 * failed task goes back into the pool unless the task has been stopped.
	 */
	private synchronized void handleTaskResult(SegmentTask task, boolean success) {
		if (success) {
			completedTasks.add(task);
			//下载完成，或者已经下载过文件 也记录到完成任务(比如利用上次的遗留文件)
			tryMergeIfComplete();
		} else {
			if (executor == null) {
				return;
			}
			executor.submit(task);
		}
	}

	/**
	 * Because this is synchronized and stop() nulls executor, the merge is started at most once
	 * even if several workers finish together.
	 */
	private synchronized void tryMergeIfComplete() {
		//要求全部下载完成, 且尚未因合并或停止而结束
		if (executor != null && completedTasks.size() >= getTotalCount()) {
			new Thread(this::mergeSegments).start();
			stop();
		}
	}

	/**
	 * 完全解析所有的m3u8文件
	 */
	public static M3U8MergeData buildMergeData(long taskId, String basePath) throws IOException {
		// Builds video.m3u8, plus audio.m3u8 and one playlist per subtitle when present, from the
		// cached playlist JSON. Each is rewritten to point at the local segment files. When audio
		// or subtitles exist, a stream.m3u8 master is written as well.
		Plan plan = Plan.getPlan(taskId);
		M3U8ResolutionInfo m3u8ResolutionInfo = plan.getExtralM3U8ResolutionInfo();

		M3U8MergeData mergeData = new M3U8MergeData();
		mergeData.plan = plan;

		//重新构建(还原)完整的本地M3U8文件
		M3U8 m3u8 = M3u8DownloadTask.loadM3U8(basePath, plan.url);
		//如果是主列表 则选择一个合适的码率资源 选择视频
		M3U8 videoM3U8;
		if (m3u8.isMaster()) {
			videoM3U8 = M3u8DownloadTask.loadM3U8(basePath, m3u8ResolutionInfo.videoUrl);
		} else {
			videoM3U8 = m3u8;//就一个m3u8文件对应音频视频资源
		}
		// For a single media playlist the same object is written here, so video.m3u8 always
		// exists.
		File videoM3u8File = new File(basePath + "video.m3u8");
		videoM3U8.toLocalM3U8File(videoM3u8File, basePath);

		//判断是否有音频和字幕
		boolean hasAudio = false;
		boolean hasSubtitle = false;

		if (m3u8ResolutionInfo != null) {
			hasAudio = m3u8ResolutionInfo.audio != null;
			hasSubtitle = !m3u8ResolutionInfo.subtitleList.isEmpty();
		}

		// With neither audio nor subtitles, video.m3u8 is returned as the merge input. The code
		// after this reads m3u8ResolutionInfo and relies on it being non-null.
		if (hasAudio == false && hasSubtitle == false) {
			mergeData.m3u8File = videoM3u8File;
			return mergeData;//只有视频
		}

		File audioM3u8File = new File(basePath + "audio.m3u8");
		if (hasAudio) {
			M3U8 audioM3U8 = M3u8DownloadTask.loadM3U8(basePath, m3u8ResolutionInfo.audio.URI);
			audioM3U8.toLocalM3U8File(audioM3u8File, basePath);
		}

		List<File> subtitleFileList = new LinkedList<>();
		if (hasSubtitle) {
			for (ExtXMedia subtitle : m3u8ResolutionInfo.subtitleList) {
				String name = subtitle.NAME;
				// The file name comes from the first three characters of NAME, for example
				// "English" becomes "eng". Shorter names fall back to LANGUAGE and are then
				// lowercased.
				if (StringUtils.isNotEmpty(name) && name.length() >= 3) {
					name = name.substring(0, 3);  //中文, 英文, 韩文, 以中文为例
				} else {
					name = StringUtils.defaultIfEmpty(subtitle.LANGUAGE, name);//中文, 英文(en/US), 韩文(ko)
				}
				name = name.toLowerCase();
				File subtitleFile = new File(basePath + name + ".m3u8");
				// Subtitle names come from the playlist. A name that resolves outside the task
				// directory, for example one containing "../", is skipped.
				if (!isInsideBaseDir(basePath, subtitleFile)) {
					Log.d(TAG, "忽略字幕: " + name);
					continue;
				}
				M3U8 subtitleM3U8 = M3u8DownloadTask.loadM3U8(basePath, subtitle.URI);
				subtitleM3U8.toLocalM3U8File(subtitleFile, basePath);
				if (subtitleFile.exists()) {
					subtitleFileList.add(subtitleFile);
				}
			}
		}

		File toMergedM3u8File = new File(basePath + "stream.m3u8");//合并用的m3u8文件
		FileHelper.deleteFile(toMergedM3u8File);
		StringBuilder streamContent = new StringBuilder();
		// Only video and audio go into stream.m3u8. Subtitles are returned separately in
		// subtitleFileList.
		streamContent.append("#EXTM3U")
			.append("\n#EXT-X-VERSION:5")
			.append("\n#EXT-X-STREAM-INF:CODECS=\"").append(m3u8ResolutionInfo.videoCODECS)
			.append("\",BANDWIDTH=").append(m3u8ResolutionInfo.videoBANDWIDTH);
		// The AUDIO attribute must match the GROUP-ID of the EXT-X-MEDIA line written below;
		// otherwise the audio track would not be linked.
		if (audioM3u8File.exists()) {
			//这里的AUDIO属性是用来标示关联 #EXT-X-MEDIA的
			streamContent.append(",AUDIO=\"AudioGroup\"");
		}
		streamContent.append("\n").append(videoM3u8File.getName());

		if (audioM3u8File.exists()) {
			//这里的GROUP-ID属性是用来标示被关联的
			streamContent.append("\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=\"").append(audioM3u8File.getName()).append("\"");
		}
		FileUtils.writeStringToFile(toMergedM3u8File, streamContent.toString(), StandardCharsets.UTF_8);
		Log.d(TAG, "生成stream.m3u8: " + streamContent.toString());
		Log.d(TAG, "下载完成开始合并");
		mergeData.m3u8File = toMergedM3u8File;
		mergeData.subtitleFileList = subtitleFileList;
		return mergeData;
	}

	private static boolean isInsideBaseDir(String basePath, File file) throws IOException {
		// Appending ".m3u8" makes getParentFile yield the directory basePath points into. For
		// example, "/data/t/" becomes "/data/t/.m3u8", whose parent is "/data/t".
		File baseDir = new File(basePath + ".m3u8").getCanonicalFile().getParentFile();
		if (baseDir == null) {
			return false;
		}
		String basePrefix = baseDir.getPath().endsWith(File.separator) ? baseDir.getPath() : baseDir.getPath() + File.separator;
		// The trailing separator stops a sibling such as "/data/t2/x" from matching the prefix
		// "/data/t".
		return file.getCanonicalPath().startsWith(basePrefix);
	}

	/**
	 * Runs on a separate thread started by tryMergeIfComplete, so a worker thread is not blocked
	 * while the playlists are rebuilt.
	 */
	private void mergeSegments() {
		try {
			M3U8MergeData mergeData = buildMergeData(getTaskId(), basePath);
			Log.d(TAG, "下载完成开始合并");

			//执行合并动作
			startM3u8Merge(mergeData);
		} catch (Exception e) {
			onError(e);
		}
	}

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

	/**
	 * Downloads one segment into targetPath and reports the result back to its owner. It keeps a
	 * per-task retry counter across resubmissions.
	 */
	private static class SegmentTask implements Runnable {
		private M3u8DownloadTask owner;
		private ExtInf segment;
		private Map<String, String> headers;
		private String targetPath;
		/**
		 * Counts failures other than ProtocolException. Once it passes 5 while the owner is still
		 * running, the whole download fails.
		 */
		private int retryCount;

		public SegmentTask(M3u8DownloadTask owner, ExtInf segment, Map<String, String> headers, String targetPath) {
			this.owner = owner;
			this.segment = segment;
			this.headers = headers;
			this.targetPath = targetPath;
		}

		static ExtInf getSegment(SegmentTask segmentTask) {
			return segmentTask.segment;
		}

		static String getTargetPath(SegmentTask segmentTask) {
			return segmentTask.targetPath;
		}

		@Override
		public void run() {
			// Work goes into a "_downloading" file, and then into "_decrypted" or "_map_merge"
			// when needed. Only the final rename produces targetPath, so partial files are never
			// taken as complete.
			File downloadingFile = new File(targetPath + "_downloading");
			FileHelper.deleteFile(downloadingFile);
			try {
				HttpDownloader.download(segment.url, headers, downloadingFile.getAbsolutePath(), increment -> onProgress(increment));

				//先单独解密片段, 再拼接 ExtXMap
				if (segment.extXKey != null) {
					File decryptedFile = new File(targetPath + "_decrypted");
					DownloadHelper.getCallback().onComplete(downloadingFile, decryptedFile, segment.extXKey);
					downloadingFile.delete();
					decryptedFile.renameTo(downloadingFile);
				}

				//下载完成执行处理
				if (segment.extXMap != null) {
					// The init section was stored in basePath by resolveSegments. It is prepended
					// so the segment can be played on its own.
					File extXMapFile = new File(downloadingFile.getParent() + "/" + segment.extXMap.getFileName());
					if (extXMapFile.exists()) {
						File extXMapAndSegment = new File(targetPath + "_map_merge");
						FileHelper.deleteFile(extXMapAndSegment);
						//先写 ExtXMap文件再写 segment, 合并放到一个文件 里面
						FileUtils.writeByteArrayToFile(extXMapAndSegment, FileUtils.readFileToByteArray(extXMapFile), false);
						FileUtils.writeByteArrayToFile(extXMapAndSegment, FileUtils.readFileToByteArray(downloadingFile), true);
						downloadingFile.delete();
						extXMapAndSegment.renameTo(downloadingFile);//为了达到最终 重命名文件的操作
					}
				}

				// This rename is what later runs check for, so it must come after decryption and
				// map merging.
				downloadingFile.renameTo(new File(targetPath));
				owner.handleTaskResult(this, true);

			} catch (Exception e) {
				e.printStackTrace();
				// A ProtocolException is counted as success, so that segment is skipped and the
				// merge can still start.
				if (e instanceof ProtocolException) {
					//跳过这个文件
					owner.handleTaskResult(this, true);
				} else if (++retryCount > 5 && owner.running) {
					//重试 5 次后仍然失败, 任务失败
					owner.onError(e);
				} else {
					owner.handleTaskResult(this, false);
				}

			}
		}

		/**
		 * Called from the download callback on this worker's thread. It adds to the owner's shared
		 * byte counter used for speed.
		 */
		private void onProgress(Long increment) {
			owner.addDownloadedBytes(increment);
		}
	}

	/**
	 * 加载(或下载)m3u8, 并为每个片段生成下载任务
	 */
	private synchronized List<SegmentTask> resolveSegments(String url, Map<String, String> headers) throws IOException {
		// An empty URL, such as a missing audio rendition, yields no tasks. Key and init-map files
		// are fetched here, once per file, before any segment task exists.
		if (StringUtils.isEmpty(url)) {
			return new LinkedList<>();
		}
		// A parsed playlist is cached as JSON under basePath, so later runs and buildMergeData
		// reuse it without network access.
		M3U8 m3u8 = M3u8DownloadTask.loadM3U8(basePath, url);
		if (m3u8 == null) {
			Log.d(TAG, "本地m3u8.json不存在，开始下载");
			if (url.startsWith("http")) {
				File m3u8File = new File(basePath + "tmp.m3u8");
				// The URL returned by the download is passed to M3U8.parse as the playlist's base
				// URL.
				String resUrl = HttpDownloader.download(url, headers, m3u8File.getAbsolutePath(), null);
				m3u8 = M3U8.parse(resUrl, FileUtils.readFileToString(m3u8File, "utf-8"));
				m3u8File.delete();
			} else {
				//获取链接对应的uri 读取并保存m3u8.json
				m3u8 = M3U8.parse("", FileHelper.readUriText(getContext(), UrlNameUtil.toUri(url)));
			}
			saveM3U8(basePath, url, m3u8);
		}

		Log.d(TAG, "m3u8加载完成");
		// The encryption method is written to the plan before the check, so it is recorded even
		// when the method is rejected.
		if (m3u8.isEncrypted()) {
			//只支持AES-128加密
			String method = m3u8.getEncryptMethod();
			Plan.updateM3U8EncryptMethod(getTaskId(), method);
			if (!method.equals("AES-128")) {
				throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
			}
			if (!DownloadHelper.getCallback().getStatus().success) {
				throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
			}
		}
		for (ExtInf extInf : m3u8.EXT_INF_LIST) {

			//下载 ExtXKey
			if (extInf.extXKey != null) {
				//EXT-X-KEY:METHOD=AES-128,URI="https://key.example/key",IV=0x...
				File keyFile = new File(basePath + FormatUtils.toFileName(extInf.extXKey.URI) + ".key");
				// Key files are named after the key URI, so segments sharing a key fetch it only
				// once.
				if (!keyFile.exists()) {
					try {
						HttpDownloader.download(extInf.extXKey.URI, headers, keyFile.getAbsolutePath(), null);
					} catch (Exception e) {
						throw new IOException("download encrypt key error: " + e.getMessage());
					}
				}
			}

			//下载起始片段 ExtXMap
			if (extInf.extXMap != null) {
				try {
					File extXMapFile = new File(basePath + extInf.extXMap.getFileName());
					if (!extXMapFile.exists()) {
						Map<String, String> rangeHeaders = new HashMap<>();
						rangeHeaders.putAll(headers);
						// For example, BYTERANGE 618@2318 gives "bytes=2318-2935", since the HTTP
						// range end is inclusive.
						if (extInf.extXMap.getByteRangeLength() > 0) {
							rangeHeaders.put("Range", "bytes=" + extInf.extXMap.getByteRangeOffset() + "-" + (extInf.extXMap.getByteRangeOffset() + extInf.extXMap.getByteRangeLength() - 1));
						}
						//#EXT-X-MAP:URI="media-e2291.mp4",BYTERANGE="618@2318"
						HttpDownloader.download(extInf.extXMap.URI, rangeHeaders, extXMapFile.getAbsolutePath(), null);
					}
				} catch (Exception e) {
					throw new IOException("download ext-x-map error: " + e.getMessage());
				}
			}
		}

		//添加任务
		List<SegmentTask> segmentTaskList = new LinkedList<>();
		for (ExtInf segment : m3u8.EXT_INF_LIST) {
			Map<String, String> rangeHeaders = new HashMap<>();
			rangeHeaders.putAll(headers);
			// When the byte-range length is 0, no Range header is set and the whole URL is
			// fetched.
			if (segment.getByteRangeLength() > 0) {
				rangeHeaders.put("Range", "bytes=" + segment.getByteRangeOffset() + "-" + (segment.getByteRangeOffset() + segment.getByteRangeLength() - 1));
			}
			//目标文件
			String targetPath = basePath + segment.getFileName();
			Log.d(TAG, "目标文件:" + targetPath);
			segmentTaskList.add(new SegmentTask(this, segment, rangeHeaders, targetPath));
		}
		return segmentTaskList;
	}

	public static void saveM3U8(String baseDir, String url, M3U8 m3U8) throws IOException {
		if (StringUtils.isEmpty(url)) {
			url = m3U8.m3u8Url;
		}
		// With an empty URL, the playlist's own m3u8Url gives the cache name, so loadM3U8 must be
		// called with that same URL.
		FileUtils.writeStringToFile(new File(baseDir + FormatUtils.toFileName(url) + ".json"), JSON.toJSONString(m3U8), "utf-8");
	}

	public static M3U8 loadM3U8(String baseDir, String url) throws IOException {
		// Returns null when nothing is cached, and callers such as resolveSegments use that to
		// download.
		File f = new File(baseDir + FormatUtils.toFileName(url) + ".json");
		if (!f.exists()) {
			return null;
		}
		String content = FileUtils.readFileToString(f, "utf-8");
		return JSON.parseObject(content, M3U8.class);
	}


}
