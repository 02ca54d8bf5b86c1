/*
 * Task callback that refuses completion and reports an unsuccessful status whose cancel flag and
 * byte value come from stored settings.
 */
package app.res2;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.m3u8.ExtXKey;

import app.download.TaskCallback;
import app.download.TaskStatus;

import java.io.File;
import java.util.function.Function;

/**
 * 非专业版的任务回调
 */
public final class FreeLiveStrategy implements TaskCallback {

    private Function<String, Boolean> includeFilter;
    private Function<String, Boolean> excludeFilter;


    public FreeLiveStrategy(Function<String, Boolean> includeFilter, Function<String, Boolean> excludeFilter) {
        this.includeFilter = includeFilter;
        this.excludeFilter = excludeFilter;
    }

    @Override
    public void onComplete(File tempFile, File finishFile, ExtXKey key) {
        // Every completion call throws, so a task cannot finish through this callback.
        throw new UnsupportedOperationException("not pro version");
    }


    @Override
    public TaskStatus getStatus() {
        // A new status is built on each call, so changed settings apply at the next call; with
        // nothing stored, cancelled is true and bytes is 60000.
        TaskStatus status = new TaskStatus();
        status.success = false;
        status.code = 2;
        status.cancelled = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        status.bytes = KeyValueUtil.getLong("Live_Timeout_Millis", 60 * 1000);
        return status;
    }

}
