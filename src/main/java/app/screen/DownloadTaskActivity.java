/*
 * Queues video downloads and lists download tasks. startDownload rejects an empty URL. It then
 * builds a DownloadInfo with an .mp4 file name and asks FolderPicker for a folder. On a non-null
 * folder URI it stores the URI as the task location, hands the task to DownloadHelper and opens
 * this screen. The screen's TaskListView polls from onCreate until onDestroy stops it. The
 * overflow menu deletes all tasks, with or without their files, after a confirm dialog, then
 * reloads the list.
 */
package app.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;

import app.res2.R.id;
import app.res2.R.layout;
import app.res2.R.string;

import app.base.BaseActivity;
import app.bridge.PlatformBridge;
import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import dialogs.FolderPicker;
import app.dialogs.ManifestUtils;
import app.download.DownloadHelper;
import app.main.AppConfig;

import org.apache.commons.lang3.StringUtils;

public final class DownloadTaskActivity extends ActivityProxy {

    // 下载任务列表
    private TaskListView taskList;

    // 开始下载
    public static void startDownload(BaseActivity activity, String url, String name) {
        // isEmpty is true for both null and "", so either case shows a toast and queues nothing.
        if (StringUtils.isEmpty(url)) {
            Toast.makeText(activity, "wait page load finish", Toast.LENGTH_SHORT).show();
            return;
        }

        // The folder choice runs through PlatformBridge.runAfterInterstitial, so that step is gated by
        // whatever that call decides.
        PlatformBridge.runAfterInterstitial(activity, () -> {
            chooseFolder(url, name, activity);
        });
    }

    private static void saveTask(BaseActivity activity, DownloadInfo info, Uri uri) {
        // A null URI means no folder was obtained, so the task is dropped and never reaches
        // DownloadHelper.
        if (uri == null) {
            Toast.makeText(activity, "failed to access dir", Toast.LENGTH_SHORT).show();
            return;
        }
        // The location holds the folder URI as a string, not a file path.
        info.location = uri.toString();
        DownloadHelper.addDownload(activity, info);
        Toast.makeText(activity, "add download task success", Toast.LENGTH_SHORT).show();
        // After queuing, this screen opens so the new task is visible in the list.
        DownloadTaskActivity.launch(activity);
    }

    // 选择目录
    private static void chooseFolder(String url, String name, BaseActivity activity) {
        DownloadInfo info = new DownloadInfo(url, url);
        // The file name defaults to video.mp4. A non-empty name gets .mp4 appended, so "clip"
        // gives "clip.mp4".
        info.fileName = "video.mp4";
        if (StringUtils.isNotEmpty(name)) {
            info.fileName = name + ".mp4";
        }

        // The picker answers through a callback that captures this same info object, which
        // saveTask later completes. The toast below is shown right after the pick request is made.
        FolderPicker.pick(activity, uri -> saveTask(activity, info, uri));

        String hint = "select folder to save file";
        Toast.makeText(activity, hint, Toast.LENGTH_LONG).show();
    }

    // 删除所有任务回调
    private void onDeleteConfirmed(Boolean yes) {
        if (yes) {
            // The false flag pairs with the tasks-only prompt; the list reload then drops the
            // removed rows from view.
            DownloadHelper.removeAll(getContext(), false);
            taskList.reload();
        }
    }

    // 删除所有确认弹窗
    private void confirmDeleteAll() {
        DialogUtils.showConfirmDialog(
                getActivity(),
                "Delete all tasks?",
                this::onDeleteConfirmed
        );
    }

    // 删除所有任务和文件回调
    private void onDeleteWithFilesConfirmed(Boolean yes) {
        if (yes) {
            // The true flag pairs with the prompt that also deletes files; the reload follows for
            // the same reason as above.
            DownloadHelper.removeAll(getContext(), true);
            taskList.reload();
        }
    }

    // 删除所有任务和文件确认窗
    private void confirmDeleteAllWithFiles() {
        DialogUtils.showConfirmDialog(
                getActivity(),
                "Delete all tasks with files?",
                this::onDeleteWithFilesConfirmed
        );
    }

    // 打开任务列表窗口
    public static void launch(Context context) {
        Intent intent = ActivityProxy.createIntent(context, DownloadTaskActivity.class);
        context.startActivity(intent);
    }

    // 页面创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(layout.activity_download_task);

        // The listener is set before polling starts, so the first update already has a listener.
        taskList = findViewTyped(id.task_list, TaskListView.class);
        taskList.setListener(new TaskListView.Listener() {
            @Override
            public void onCastUrl(String url) {
            }

            @Override
            public void onOpenUrl(String url) {
                // The error report puts the failing URL first, then blank lines, then package,
                // version and CPU details in the same layout as the About screen's feedback mail.
                StringBuilder body = new StringBuilder();
                body.append("download error: ").append(url).append("\n\n\n\n\n");
                body.append("Package: ").append(getContext().getPackageName()).append("\n");
                body.append("VersionCode: ").append("" + ManifestUtils.getVersionCode(getContext())).append("\n");
                body.append("VersionName: ").append(ManifestUtils.getVersionName(getContext())).append("\n");
                body.append("CPU: ").append(FileOpener.getCpuInfo());
                FileOpener.sendEmail(getContext(), AppConfig.getFeedbackEmail(getContext()),
                        "Tincat Download Error Report", body.toString());
            }
        });
        // Polling runs until onDestroy calls stopPolling.
        taskList.startPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // taskList can still be null if onCreate never assigned it. Setting it to null after
        // stopping releases the view.
        if (taskList != null) {
            taskList.stopPolling();
            taskList = null;
        }
    }

    public void more(View view) {
        // The popup is anchored to the tapped view. Each item opens a confirm dialog instead of
        // deleting directly.
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
        menu.addItem(getString(string.delete_all_tasks), this::confirmDeleteAll);
        menu.addItem(getString(string.delete_all_tasks_with_files), this::confirmDeleteAllWithFiles);
        menu.show();
    }

}
