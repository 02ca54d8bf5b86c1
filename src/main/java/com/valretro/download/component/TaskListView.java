/*
 * Custom frame layout that shows every download Plan as a row of an inflated JListView and
 * rebuilds all rows from Plan.getPlanList() on each reload. Each row is a JSON object whose flags
 * (canPause, canStart, canFinish, canResolution and others) come from the plan's status and type,
 * for the row layout to use. startPolling starts a minimum-priority thread that posts a reload to
 * the UI thread about every 1.5 seconds until stopPolling clears the volatile running flag. Taps
 * go to a TaskListClickListener, which reads the cast flag and Listener through the static
 * accessors. setFilter keeps only plans whose file name contains the given text, ignoring case.
 */
package com.valretro.download.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;
import app.dialogs.UiHelper;

import app.res2.R;

public final class TaskListView extends FrameLayout {

    /**
     * Stored lowercased by setFilter; null or blank shows every plan.
     */
    private String filter;
    private JListView listView;

    /**
     * 投屏功能
     */
    private boolean castEnabled = false;

    /**
     * volatile so the polling thread sees the false written by stopPolling; the loop ends within
     * about one sleep afterwards.
     */
    private volatile boolean running;

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflation is skipped in the layout editor, so listView stays null there and reload()
        // must not be called in that mode.
        if (!isInEditMode()) {
            LayoutInflater factory = LayoutInflater.from(context);
            listView = (JListView)factory.inflate(R.layout.task_list_view, null);
            addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            listView.setOnListClickListener(new TaskListClickListener(this, context));
        }
    }

    /**
     * Package-level accessors that let TaskListClickListener read the private cast flag and
     * listener.
     */
    static boolean isCastEnabled(TaskListView view) {
        return view.castEnabled;
    }

    static Listener getListener(TaskListView view) {
        return view.listener;
    }

    /**
     * 刷新列表数据
     */
    private void refreshData() {
        reload();
    }

    /**
     * Each call starts a new thread. Two calls without a stop run two loops on the same flag, and
     * a single stopPolling ends both.
     */
    public void startPolling() {
        running = true;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");

                while (running) {
                    // reload() touches the adapter, so it is posted to the UI thread; the view's
                    // context must be an Activity or this cast throws.
                    UiHelper.postToUi((Activity) TaskListView.this.getContext(), () -> refreshData());
                    try {
                        // The wait is 1500 ms between posts. An interrupt is only printed and the
                        // loop goes on; only running going false ends it.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        };
        Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stopPolling() {
        running = false;
    }

    public void reload() {
        // The adapter is emptied and refilled with false passed to clear and addItem, and the
        // single notifyDataSetChanged at the end redraws the list.
        listView.getAdapter().clear(false);

        for (Plan plan: Plan.getPlanList()) {
            // A blank filter matches every plan. Otherwise both sides are lowercase, so the filter
            // "mp4" matches "Clip.MP4".
            if (StringUtils.isBlank(filter)
                    || StringUtils.isNotBlank(filter) && plan.fileName.toLowerCase().contains(filter)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", plan.getId());
                jsonObject.put("type", plan.type);
                jsonObject.put("url", plan.url);
                jsonObject.put("targetUri", plan.targetUri);
                jsonObject.put("fileName", plan.fileName);

                jsonObject.put("size", FormatUtils.formatSize(plan.fileSize));
                jsonObject.put("status", plan.status);

                // Speed is formatted like size with " / s" appended, e.g. formatSize(speed) + " /
                // s".
                jsonObject.put("speed", FormatUtils.formatSize(plan.speed) + " / s");
                jsonObject.put("progress", plan.progressText);
                // liveAutoEnd is stored as an int, and only 1 counts as on.
                jsonObject.put("liveAutoEnd", plan.liveAutoEnd == 1);

                jsonObject.put("canOperate", true);
                jsonObject.put("isM3U8Encrypted", StringUtils.isNotEmpty(plan.m3u8EncryptMethod));
                if (StringUtils.isNotEmpty(plan.m3u8EncryptMethod)) {
                    jsonObject.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
                }

                jsonObject.put("isFinish", Plan.Status_Finish.equals(plan.status));  // 是否下载完成
                jsonObject.put("canPause", Plan.Status_Downloading.equals(plan.status)); // 是否可以暂停
                jsonObject.put("canStart", Plan.Status_Failed.equals(plan.status)); // 是否可以开始下载
                // Speed is shown only for downloading tasks; the live branch below turns it off
                // again.
                jsonObject.put("canShowSpeed", jsonObject.getBooleanValue("canPause")); // 是否显示下载速度

                // 直播类任务
                if (plan.type == Plan.Type_M3U8_Live
                        || plan.type == Plan.Type_Mpd_Live
                        || plan.type == Plan.Type_Flv_Live
                        || plan.type == Plan.Type_Ts_Live) {
                    // Live tasks can be finished exactly when they can be paused, and the auto-end
                    // switch is hidden once they are finished.
                    jsonObject.put("canFinish", jsonObject.getBooleanValue("canPause"));
                    jsonObject.put("canShowSpeed", false);
                    jsonObject.put("showLiveAutoEnd", !jsonObject.getBooleanValue("isFinish"));
                }

                // A task waiting for a resolution shows 100% and the resolution button, whose tap
                // goes to the resolution branch of the click listener.
                if (Plan.Status_Resolution.equals(plan.status)) {
                    jsonObject.put("canResolution", true);
                    jsonObject.put("progress", "100%");
                }

                if (StringUtils.isNotEmpty(plan.targetUri)) {
                    jsonObject.put("hasTargetUri", true);
                }

                // Plan types not listed here get no taskType key.
                if (plan.type == Plan.Type_Common) {
                    jsonObject.put("taskType", "File");
                }
                else if (plan.type == Plan.Type_M3U8) {
                    jsonObject.put("taskType", "M3U8");
                }
                else if (plan.type == Plan.Type_M3U8_Live) {
                    jsonObject.put("taskType", "M3U8 Live");
                }
                else if (plan.type == Plan.Type_Parallel) {
                    jsonObject.put("taskType", "Parallel");
                }
                else if (plan.type == Plan.Type_Mpd) {
                    jsonObject.put("taskType", "MPD");
                }
                else if (plan.type == Plan.Type_Mpd_Live) {
                    jsonObject.put("taskType", "MPD Live");
                }
                else if (plan.type == Plan.Type_Flv_Live) {
                    jsonObject.put("taskType", "FLV Live");
                }
                else if (plan.type == Plan.Type_Ts_Live) {
                    jsonObject.put("taskType", "TS Live");
                }
                else if (plan.type == Plan.Type_Yt) {
                    jsonObject.put("taskType", "YT Video");
                }


                jsonObject.put("remark", plan.remark);
                // The remark is shown only for failed tasks that have a non-empty remark.
                jsonObject.put("showRemark", Plan.Status_Failed.equals(plan.status) && StringUtils.isNotEmpty(plan.remark));
                
                listView.addItem(jsonObject, R.layout.task_list_item, false);
            }
        }

        listView.getAdapter().notifyDataSetChanged();
    }

    public JListView getListView() {
        return listView;
    }

    /**
     * Read when the popup menu is built, so a change affects the next menu that opens.
     */
    public void setCastEnable(boolean castEnabled) {
        this.castEnabled = castEnabled;
    }

    public void setFilter(String filter) {
        // filter must not be null; the list reloads at once with the new filter.
        this.filter = filter.toLowerCase();
        reload();
    }

    /**
     * Receives the plan url from the popup menu's cast and open-url entries.
     */
    public interface Listener {
        void onOpenUrl(String url);
        void onCastUrl(String url);
    }

    /**
     * null until setListener is called; TaskListClickListener checks for null before each call.
     */
    private Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
