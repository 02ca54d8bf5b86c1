/*
 * Reports a finished download's directory, file and m3u8 key, and exposes the task's status.
 */
package app.download;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;

public interface TaskCallback {
    void onComplete(File dir, File file, ExtXKey m3u8);
    TaskStatus getStatus();
}
