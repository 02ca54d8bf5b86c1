/*
 * Tracks download tasks as Plan records and drives DownloadService with intents. Each of start,
 * stop and finish first writes a new status to the plan, then sends an intent whose "action" extra
 * names the step and whose "taskId" extra names the task. Two static slots are shared
 * process-wide: a task callback, and a resolver that receives format lists wrapped in a
 * ResolveRequest. Removal stops the task first, then deletes its plan, optionally its target file,
 * and its task directory.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import app.dialogs.FileHelper;
import app.dialogs.FileOpener;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class DownloadHelper {
    /**
     * Single shared slot: setCallback replaces any earlier callback, and getCallback returns null
     * until one is set.
     */
    private static TaskCallback callback;
    /**
     * Must be assigned before resolveFormats can do anything; while it is null, format requests
     * end in a toast.
     */
    public static Consumer<ResolveRequest> resolver;

    /**
     * A null info, or a null or empty url, returns 0 and creates no plan; otherwise the new plan
     * id is started at once and returned.
     */
    public static long addDownload(Activity activity, DownloadInfo downloadInfo) {
        if (downloadInfo == null || StringUtils.isEmpty(downloadInfo.url)) {
            return 0L;
        }

        long taskId = Plan.addPlan(downloadInfo);
        startTask(activity, taskId);
        return taskId;
    }

    /**
     * Marks the plan as downloading, then sends Start; only this step uses startForegroundService,
     * while stop and finish use startService.
     */
    public static void startTask(Context context, long taskId) {
        Plan.updateStatus(taskId, Plan.Status_Downloading);
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra("action", "Start");
        i.putExtra("taskId", taskId);
        context.startForegroundService(i);
    }

    /**
     * A stop is recorded as Status_Failed before the Stop action is sent.
     */
    public static void stopTask(Context context, long taskId) {
        Plan.updateStatus(taskId, Plan.Status_Failed);
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra("action", "Stop");
        i.putExtra("taskId", taskId);
        context.startService(i);
    }

    /**
     * Marks the plan as merging, then sends Finish.
     */
    public static void finishTask(Context context, long taskId) {
        Plan.updateStatus(taskId, Plan.Status_Merging);
        Intent i = new Intent(context, DownloadService.class);
        i.putExtra("action", "Finish");
        i.putExtra("taskId", taskId);
        context.startService(i);
    }

    public static void setCallback(TaskCallback callback) {
        DownloadHelper.callback = callback;
    }

    public static TaskCallback getCallback() {
        return callback;
    }

    /**
     * With no resolver the callback is never invoked; otherwise formats and callback travel
     * together in one ResolveRequest.
     */
    public static void resolveFormats(Context context, JSONArray formats, Consumer<JSONObject> callback) {
        if (resolver == null) {
            Toast.makeText(context, "not support youtube", Toast.LENGTH_SHORT).show();
            return;
        }
        ResolveRequest request = new ResolveRequest();
        request.formats = formats;
        request.callback = callback;
        resolver.accept(request);
    }

    /**
     * Sends Stop even when no plan exists for the id, and the task directory is deleted in that
     * case too; the plan record is deleted only when it was found.
     */
    public static void removeTask(Context context, long taskId, boolean fileToo) {
        stopTask(context, taskId);
        Plan plan = Plan.getPlan(taskId);

        if (plan != null) {
            if (fileToo && StringUtils.isNotEmpty(plan.targetUri)) {
                // The target file is deleted only when fileToo is set and targetUri is non-empty,
                // and only if the document exists.
                DocumentFile f = DocumentFile.fromSingleUri(context, Uri.parse(plan.targetUri));
                if (f.exists()) {
                    f.delete();
                }
            }

            Plan.delete(taskId);
        }

        DownloadTask.deleteTaskDir(context, taskId);
    }

    /**
     * Each listed plan goes through removeTask, so each receives a Stop intent before its plan
     * record and directory are deleted.
     */
    public static void removeAll(Context context, boolean fileToo) {
        for (Plan plan : Plan.getPlanList()) {
            removeTask(context, plan.getId(), fileToo);
        }
    }

    /**
     * Does nothing when the plan is missing or has no target uri; the MIME type is taken from the
     * plan's file name.
     */
    public static void openFile(Context context, long taskId) {
        Plan plan = Plan.getPlan(taskId);

        if (plan != null && StringUtils.isNotEmpty(plan.targetUri)) {
            FileOpener.openFile(context, Uri.parse(plan.targetUri), FileHelper.getMimeType(plan.fileName));
        }
    }
}
