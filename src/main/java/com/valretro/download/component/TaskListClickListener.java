/*
 * Handles taps on the child views of each task row: it looks the task's Plan up by the row's "id"
 * and, depending on the tapped view's id, opens, starts, pauses, finishes or resumes the task, or
 * shows a popup menu of more actions. Resuming loads the playlist or manifest saved in the task
 * directory and hands it to a picker activity. When a resolution is picked, it is written into the
 * plan's extral data and the task is started through DownloadHelper. An M3U8 pick comes back
 * through ResolutionConsumer into runM3u8Resolution, which fetches the chosen variant playlist on
 * a new thread. Start, pause, finish and delete call taskListView.reload() afterwards so the rows
 * show the new status.
 */
package com.valretro.download.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3u8DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.yt.YtResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import app.base.BaseActivity;

import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import app.dialogs.HttpDownloader;
import dialogs.FolderPicker;

import app.bridge.PlatformBridge;

import app.res2.R;

import app.resolver.LogActivity;
import app.resolver.MpdResolverActivity;
import app.resolver.ResolutionSelectActivity;
import app.resolver.TranscodeModeActivity;
import app.resolver.YtResolverActivity;

import app.download.DownloadHelper;

/**
 * TaskListView's constructor creates one of these for its JListView, passing itself and its own
 * context; both are kept for toasts, dialogs and reloads.
 */
class TaskListClickListener extends JListView.OnListClickListener {

    final TaskListView taskListView;
    final Context appContext;

    TaskListClickListener(TaskListView taskListView, Context appContext) {
        this.taskListView = taskListView;
        this.appContext = appContext;
    }

    /**
     * Static entry point called by ResolutionConsumer.accept so the picker callback can reach the
     * private startM3u8Download; it only forwards its arguments.
     */
    public static void runM3u8Resolution(TaskListClickListener owner, long taskId, Context appContext, Plan plan, String planUrl, M3U8ResolutionInfo resolutionInfo) {
        owner.startM3u8Download(taskId, appContext, plan, planUrl, resolutionInfo);
    }

    /**
     * Row taps do nothing here; all handling is in onItemClick, keyed on the id of the tapped
     * view.
     */
    @Override
    public void onRowClick(View view, JSONObject item, int index) {
    }

    @Override
    public void onItemClick(View view, JSONObject item, int index) {
        // The list must be hosted in a BaseActivity, which serves as the host for pickers, confirm
        // dialogs and the popup menu; any other context makes this cast throw.
        BaseActivity activity = (BaseActivity)taskListView.getContext();
        // "id" is the plan id that TaskListView.reload() put into the row JSON.
        long taskId = item.getLongValue("id");
        // The plan is fetched fresh by id and may be null if the task was removed since the last
        // refresh; the tap is then ignored.
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            return;
        }

        /**
         * 列表元素点击事件
         */
        if (view.getId() == R.id.open) {
            DownloadHelper.openFile(taskListView.getContext(), taskId);
        } else if (view.getId() == R.id.start) {
            DownloadHelper.startTask(taskListView.getContext(), taskId);
            // reload rebuilds every row from Plan.getPlanList(), so status-driven buttons such as
            // canStart and canPause update without waiting for the next poll.
            taskListView.reload();

        } else if (view.getId() == R.id.resolution) {
            //继续下载任务
            int planType = plan.type;
            String planUrl = plan.url;

            // The three type checks below are separate ifs and each type matches at most one;
            // other plan types, such as common or parallel tasks, do nothing on a resolution tap.
            if (planType == Plan.Type_M3U8) {
                //m3u8任务继续下载
                M3U8 m3U8 = null;
                try {
                    // The master playlist saved for this task is read back from the task's own
                    // directory, looked up by the plan url.
                    String taskDir = DownloadTask.taskDir(taskListView.getContext(), taskId);
                    m3U8 = M3u8DownloadTask.loadM3U8(taskDir, planUrl);
                    // A null result means nothing was saved for this task, so the user gets a
                    // toast and no picker.
                    if (m3U8 == null) {
                        Toast.makeText(appContext, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (Exception e) {
                    Toast.makeText(appContext, "error m3u8 file", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The chosen variant reaches ResolutionConsumer.accept, which holds the task id,
                // plan and url captured here.
                ResolutionSelectActivity.pickResolution(activity, m3U8,
                        new ResolutionConsumer(this, taskId, appContext, plan, planUrl));
            }

            // Static and live MPD tasks share the same picker; any read or parse failure ends with
            // a toast before the picker opens.
            if (planType == Plan.Type_Mpd || planType == Plan.Type_Mpd_Live) {
                //mpd任务继续下载
                Mpd mpd = null;
                try {
                    String taskDir = DownloadTask.taskDir(taskListView.getContext(), taskId);
                    mpd = Mpd.readMpdFromFile(taskDir, planUrl);

                } catch (Exception e) {
                    Toast.makeText(appContext, "error mpd file", Toast.LENGTH_SHORT).show();
                    return;
                }

                MpdResolverActivity.resolveMpd(
                        activity,
                        mpd, res -> {
                            applyMpdResolution(plan, taskId, res);
                        }
                );
            }

            // YouTube tasks give the resolver a file from the task directory instead of a parsed
            // manifest.
            if (planType == Plan.Type_Yt) {
                //youtube任务继续下载
                YtResolverActivity.resolveYoutube(
                        activity,
                        new File(DownloadTask.taskDir(taskListView.getContext(), taskId) + "file"), res -> {
                            applyYtResolution(taskId, plan, res);
                        }
                );
            }
        } else if (view.getId() == R.id.pause) {
            DownloadHelper.stopTask(taskListView.getContext(), taskId);
            taskListView.reload();
        } else if (view.getId() == R.id.finish) {
            DownloadHelper.finishTask(taskListView.getContext(), taskId);
            taskListView.reload();
        } else if (view.getId() == R.id.more) {
            // Menu entries appear in the order they are added. Cast is added only when casting is
            // enabled and the url contains .m3u8, .mpd or .mp4 anywhere, so "a.mp4?x=1" matches.
            DialogUtils.PopupMenuBuilder menuBuilder = DialogUtils.createPopupMenu(activity, view);

            if (TaskListView.isCastEnabled(taskListView) && (plan.url.contains(".m3u8") || plan.url.contains(".mpd") || plan.url.contains(".mp4"))) {
                menuBuilder.addItem(
                        appContext.getString(R.string.cast),
                        () -> notifyCastUrl(plan)
                );
            }

            menuBuilder.addItem(
                    appContext.getString(R.string.copy_url),
                    () -> confirmCopyUrl(activity, plan, appContext)
            );
            menuBuilder.addItem(
                    appContext.getString(R.string.share_url),
                    () -> confirmShareUrl(activity, plan)
            );
            menuBuilder.addItem(
                    appContext.getString(R.string.delete),
                    () -> confirmDelete(activity, taskId)
            );
            menuBuilder.addItem(
                    appContext.getString(R.string.delete_with_file),
                    () -> confirmDeleteWithFile(activity, taskId)
            );

            // Transcode and log entries are offered only for M3U8 and MPD tasks, live or not;
            // common, parallel, FLV/TS live and YouTube tasks do not get them.
            if (plan.type == Plan.Type_M3U8
                    || plan.type == Plan.Type_M3U8_Live
                    || plan.type == Plan.Type_Mpd
                    || plan.type == Plan.Type_Mpd_Live) {
                menuBuilder.addItem(
                        appContext.getString(R.string.transcode),
                        () -> openTranscodeMode(activity, taskId)
                );
                menuBuilder.addItem(
                        appContext.getString(R.string.view_log),
                        () -> openLog(plan)
                );
            }

            menuBuilder.addItem(
                    appContext.getString(R.string.save_location),
                    () -> chooseSaveLocation(appContext, plan)
            );
            menuBuilder.addItem(
                    appContext.getString(R.string.open_url),
                    () -> notifyOpenUrl(plan)
            );
            menuBuilder.show();
        } else if (view.getId() == R.id.live_auto_end) {
            // The live_auto_end view is a switch, and its new checked state is stored at once
            // without a reload.
            SwitchCompat switchCompat = (SwitchCompat) view;
            Plan.updateLiveAutoEnd(plan.getId(), switchCompat.isChecked());
        }
    }
    
    private static void openTranscodeMode(BaseActivity baseActivity, long taskId) {
        TranscodeModeActivity.launchWithTaskId(baseActivity, taskId);
    }

    /**
     * Deletion waits for the confirm dialog; the Boolean answer goes to onDeleteConfirmed.
     */
    private void confirmDelete(BaseActivity baseActivity, long taskId) {
        DialogUtils.showConfirmDialog(baseActivity, "Delete this task?",
                confirmed -> onDeleteConfirmed(taskId, confirmed));
    }

    private void confirmDeleteWithFile(BaseActivity baseActivity, long taskId) {
        DialogUtils.showConfirmDialog(baseActivity, "Delete this task with file?",
                confirmed -> onDeleteWithFileConfirmed(taskId, confirmed));
    }

    /**
     * Copy and share run only when PlatformBridge.runAfterInterstitial invokes the callback.
     */
    private void confirmCopyUrl(BaseActivity baseActivity, Plan plan, Context appContext) {
        PlatformBridge.runAfterInterstitial(baseActivity, () -> copyUrl(plan, appContext));
    }

    private void confirmShareUrl(BaseActivity baseActivity, Plan plan) {
        PlatformBridge.runAfterInterstitial(baseActivity, () -> shareUrl(plan));
    }

    private void onDeleteConfirmed(long taskId, Boolean confirmed) {
        // confirmed is a boxed Boolean and is unboxed here, so a null answer would throw.
        if (confirmed) {
            DownloadHelper.removeTask(taskListView.getContext(), taskId, false);
            taskListView.reload();
        }
    }

    private void onDeleteWithFileConfirmed(long taskId, Boolean confirmed) {
        if (confirmed) {
            // Same as onDeleteConfirmed, except that true is passed as removeTask's last argument.
            DownloadHelper.removeTask(taskListView.getContext(), taskId, true);
            taskListView.reload();
        }
    }

    private void copyUrl(Plan plan, Context appContext) {
        FileOpener.copyText(taskListView.getContext(), plan.url);
        // The success toast is shown whenever copyText returns without throwing.
        Toast.makeText(appContext, "copy Success", Toast.LENGTH_SHORT).show();
    }

    private void shareUrl(Plan plan) {
        FileOpener.shareText(taskListView.getContext(), "Share Url", plan.url);
    }

    private void chooseSaveLocation(Context appContext, Plan plan) {
        // The callback may receive a null uri, which saveLocationUri reports with a toast.
        FolderPicker.pick(
                (BaseActivity)taskListView.getContext(),
                uri -> saveLocationUri(appContext, plan, uri)
        );
    }

    private void openLog(Plan plan) {
        // The log screen is opened on the task's download directory.
        LogActivity.launchWithDownloadDir(
                taskListView.getContext(),
                DownloadTask.taskDir(taskListView.getContext(), plan.getId())
        );
    }

    private void notifyCastUrl(Plan plan) {
        // Cast and open-url requests go to the Listener set with setListener; with no listener the
        // menu action does nothing.
        if (TaskListView.getListener(taskListView) != null) {
            TaskListView.getListener(taskListView).onCastUrl(plan.url);
        }
    }

    private void notifyOpenUrl(Plan plan) {
        if (TaskListView.getListener(taskListView) != null) {
            TaskListView.getListener(taskListView).onOpenUrl(plan.url);
        }
    }

    private void saveLocationUri(Context appContext, Plan plan, Uri uri) {
        if (uri == null) {
            Toast.makeText(appContext,"failed to access dir" , Toast.LENGTH_SHORT).show();
            return;
        }

        // 持久化read/write权限
        appContext.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The granted tree uri is then stored as the plan's location.
        Plan.updateLocationUri(plan.getId(), uri);
    }

    /**
     * Runs on the thread started by startM3u8Download. It marks the task downloading, fetches the
     * chosen variant playlist into a per-task cache file and parses it. Any IOException from the
     * network or the file read stores the message as the remark and marks the task failed.
     */
    private void downloadM3u8Playlist(long taskId, Context appContext, M3U8ResolutionInfo resolutionInfo, Plan plan, String planUrl) {
        try {
            Plan.updateStatus(taskId, Plan.Status_Downloading);

            // The cache file is named after the task, so runs for two tasks do not share it.
            File m3u8TmpFile = new File(appContext.getCacheDir().getAbsolutePath() + "/tmp" + taskId + ".m3u8");
            // The variant playlist is downloaded into the temp file and its text is read back for
            // parsing before the file is deleted.
            M3U8 m3U8 = M3U8.parse(HttpDownloader.download(resolutionInfo.videoUrl, plan.getHeader(),
                    m3u8TmpFile.getAbsolutePath(), null), FileUtils.readFileToString(m3u8TmpFile, "utf-8"));
            m3u8TmpFile.delete();

            // The chosen resolution is persisted in extral before the task is restarted below.
            plan.setExtralM3U8ResolutionInfo(resolutionInfo);
            Plan.updateExtral(taskId, plan.extral);

            // A live variant replaces the plan url with the variant url and becomes
            // Type_M3U8_Live. A VOD variant keeps the original url, stays Type_M3U8 and has its
            // parsed playlist saved under the variant url. A failed save is only printed, and the
            // task still starts.
            if (m3U8.isLive()) {
                Plan.changeType(taskId, resolutionInfo.videoUrl, Plan.Type_M3U8_Live);
            } else {
                Plan.changeType(taskId, planUrl, Plan.Type_M3U8);
                try {
                    M3u8DownloadTask.saveM3U8(DownloadTask.taskDir(taskListView.getContext(), taskId),
                            resolutionInfo.videoUrl, m3U8);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            DownloadHelper.startTask(taskListView.getContext(), taskId);

        } catch (IOException e) {
            Plan.updateRemark(taskId, e.getMessage());
            Plan.updateStatus(taskId, Plan.Status_Failed);
        }
    }

    private void startM3u8Download(long taskId, Context appContext, Plan plan, String planUrl, M3U8ResolutionInfo resolutionInfo) {
        // The fetch runs on a new thread and the caller returns at once; no handle is kept to wait
        // for it or stop it.
        new Thread(() -> {
            downloadM3u8Playlist(taskId, appContext, resolutionInfo, plan, planUrl);
        }).start();
    }

    /**
     * An MPD selection needs no fetch here: it is stored in extral and the task is started. Unlike
     * the YouTube path, the status is not set first.
     */
    private void applyMpdResolution(Plan plan, long taskId, MPDResolutionInfo res) {
        plan.setExtralMPDResolutionInfo(res);
        Plan.updateExtral(taskId, plan.extral);
        DownloadHelper.startTask(taskListView.getContext(), taskId);
    }

    /**
     * Any exception while storing the choice or starting the task stores its message as the remark
     * and marks the task failed.
     */
    private void applyYtResolution(long taskId, Plan plan, YtResolutionInfo res) {
        try {
            Plan.updateStatus(taskId, Plan.Status_Downloading);
            plan.setExtralYtResolutionInfo(res);
            Plan.updateExtral(taskId, plan.extral);
            DownloadHelper.startTask(taskListView.getContext(), taskId);
        } catch (Exception e) {
            Plan.updateRemark(taskId, e.getMessage());
            Plan.updateStatus(taskId, Plan.Status_Failed);
        }
    }
}
