/*
 * Lists the files in one task's working directory and runs a manual merge of them, with the
 * processing mode fixed at launch and an audio codec chosen on screen. onCreate builds the
 * directory from the external downloads folder and the task id, and reloadFileList fills the list
 * from it; tapping a row opens that file. forceMerge picks a merge path from the task's plan type,
 * reports the result on the UI thread, and offers the log screen for the same directory when the
 * merge fails.
 */
package app.resolver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.LiveDownloadTask;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.core.SegmentDownloadTask;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import app.dialogs.DialogUtils;
import app.dialogs.FileOpener;
import app.dialogs.FormatUtils;
import app.dialogs.ManifestUtils;
import app.dialogs.UiHelper;
import app.download.m3u8.M3U8Merger;
import app.res2.R;
import media.merge.DashMerger;

/**
 * 文件转码混流
 */
public final class TaskFilesActivity extends ActivityProxy {

    /**
     * Read from the "taskId" extra, 0 if absent; it names the directory and selects the plan.
     */
    private long taskId;

    /**
     * One of the mode strings listed on launchWithType, passed unchanged to the mergers.
     */
    private String type;

    private String taskDir;

    private JListView fileList;


    /**
     * @param type "software", "hardware", "without-transcoding"
     */
    public static void launchWithType(Context context, long taskId, String type) {
        Intent intent = createIntent(context, TaskFilesActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_task_files);

        // arguments
        taskId = getIntent().getLongExtra("taskId", 0);
        type = getIntent().getStringExtra("type");

        // Always ends with "/", which LogActivity depends on when it appends "log"; task 42 gives
        // the downloads folder followed by "/.tasks/42/".
        taskDir = ManifestUtils.getExternalDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";

        // assemble
        findViewTyped(R.id.tv_taskDir, TextView.class).setText(taskDir);
        findViewTyped(R.id.tv_type, TextView.class).setText(type);
        fileList = findViewTyped(R.id.fileList, JListView.class);

        // interaction
        fileList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View view, JSONObject data, int position) {
                // The absolute path was stored under "path" by reloadFileList.
                FileOpener.openFile(getContext(), data.getString("path"));
            }
        });

        reloadFileList();
    }

    public void audioCodec(View view) {
        // In without-transcoding mode no codec dialog opens, so the codec label keeps whatever it
        // already shows.
        if (type.equals("without-transcoding")) {
            Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] codecArray = new String[]{"copy", "aac"};
        // onCodecSelected writes the chosen string into the codec label, and forceMerge later
        // reads it back from there.
        DialogUtils.showItemsDialog(getActivity(), "Select Audio Codec", codecArray,
                selected -> onCodecSelected(codecArray, selected)
        );
    }

    private void reloadFileList() {
        // Rows are cleared before refilling so a reload does not duplicate entries.
        fileList.getAdapter().clear(false);

        File file = new File(taskDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                // shorter names first
                Arrays.sort(files, (o1, o2) -> {
                    if (o1.getName().length() > o2.getName().length()) {
                        return 1;
                    }

                    if (o1.getName().length() < o2.getName().length()) {
                        return -1;
                    }

                    return 0;
                });

                for (File item : files) {
                    // Subdirectories are skipped, so numbering counts only files: the third file
                    // added is shown as "3. ".
                    if (item.isFile()) {
                        JSONObject data = new JSONObject();
                        data.put("index", fileList.getAdapter().getItems().size() + 1 + ". ");
                        data.put("title", item.getName());
                        data.put("size", FormatUtils.formatSize(item.length()));
                        data.put("path", item.getAbsolutePath());
                        fileList.addItem(data, R.layout.layout_task_file_item, false);
                    }
                }
            }
        }

        fileList.getAdapter().notifyDataSetChanged();
    }

    /**
     * 转码等操作
     */
    public void forceMerge(View view) {
        Dialog progress = DialogUtils.createLoadingDialog(getActivity(), "merging", false, null);
        DialogUtils.showSafely(progress);
        // The plan stored for this task decides which builder and merger run below.
        Plan plan = Plan.getPlan(taskId);

        // The codec label text is passed on as the audio codec.
        String audioCodec = findViewTyped(R.id.codec, TextView.class).getText().toString();
        Consumer<MergeResult> consumer = new Consumer<MergeResult>() {
            @Override
            public void accept(MergeResult result) {
                // Results are moved to the UI thread before the dialog is touched; if
                // getActivity() returns null at that point, UiHelper drops the update.
                UiHelper.postToUi(getActivity(), () -> showResult(progress, result));
            }

            private void showLogs(Boolean ok) {
                if (ok) {
                    // The log screen opens only when the user confirms the failure dialog.
                    LogActivity.launchWithDownloadDir(getActivity(), getTaskDir(TaskFilesActivity.this));
                }
            }

            private void showResult(Dialog progress, MergeResult result) {
                DialogUtils.dismiss(progress);
                if (result.success) {
                    DialogUtils.showTextDialog(getActivity(), "Merge finish");
                } else {
                    DialogUtils.showConfirmDialog(getActivity(), "Merge failed, go to see logs?",
                            ok -> showLogs(ok)
                    );
                }
            }
        };

        try {

            // M3U8 and live M3U8 plans go to M3U8Merger, MPD and live MPD plans to DashMerger;
            // each case builds its merge data from the task directory and attaches the plan before
            // merging.
            switch (plan.type) {
                case Plan.Type_M3U8: {
                    M3U8MergeData data = M3u8DownloadTask.buildMergeData(taskId, taskDir);
                    data.plan = plan;
                    M3U8Merger.merge(getContext(), data, type, audioCodec, consumer);
                    break;
                }
                case Plan.Type_M3U8_Live: {
                    M3U8MergeData data = M3U8LiveTask.buildMergeData(taskId, taskDir);
                    data.plan = plan;
                    M3U8Merger.merge(getContext(), data, type, audioCodec, consumer);
                    break;
                }
                case Plan.Type_Mpd: {
                    MPDMergeData data = SegmentDownloadTask.buildMergedMpd(taskId, taskDir);
                    data.plan = plan;
                    DashMerger.merge(getContext(), data, type, audioCodec, consumer);
                    break;
                }
                case Plan.Type_Mpd_Live: {
                    MPDMergeData data = LiveDownloadTask.buildMergedMpd(taskId, taskDir);
                    data.plan = plan;
                    DashMerger.merge(getContext(), data, type, audioCodec, consumer);
                    break;
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown while building data or starting the merge land here; they
            // close the dialog and show the message, while later outcomes arrive through the
            // consumer.
            e.printStackTrace();
            DialogUtils.dismiss(progress);
            Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Lets the consumer's inner class reach taskDir.
     */
    static String getTaskDir(TaskFilesActivity taskFilesActivity) {
        return taskFilesActivity.taskDir;
    }

    private void onCodecSelected(String[] codecArray, Integer selected) {
        // selected indexes codecArray, so position 1 writes "aac".
        findViewTyped(R.id.codec, TextView.class).setText(codecArray[selected]);
    }


}
