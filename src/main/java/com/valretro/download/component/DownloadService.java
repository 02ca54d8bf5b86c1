/*
 * Runs download tasks inside a started service driven by intents: the action extra is Start, Stop
 * or Finish, and the taskId extra names a Plan. Starting loads the plan, picks a DownloadTask
 * subclass by plan type, stores it in an id-keyed concurrent pool and starts it. Stopping or
 * removing drops the task and stops the service once the pool is empty, while other changes
 * refresh the foreground summary notification. The pool-changing methods are synchronized on the
 * service, so start, stop, finish and remove never interleave.
 */
package com.valretro.download.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.FileDownloadTask;
import com.valretro.download.core.FlvLiveDownloadTask;
import com.valretro.download.core.LiveDownloadTask;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3u8DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.core.SegmentDownloadTask;
import com.valretro.download.core.SegmentedDownloadTask;
import com.valretro.download.core.TsLiveDownloadTask;
import com.valretro.download.core.YtMergeTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务下载服务
 */
public final class DownloadService extends Service
{
    private static final String TAG = "DownloadService";

    /** 正在执行的任务池 key=ID, value=任务 */
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is driven only through onStartCommand intents.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");
        stopForeground(true);
        // stopTask removes entries while this loop runs, which ConcurrentHashMap allows because
        // its key iterator is weakly consistent and does not throw
        // ConcurrentModificationException.
        for(long id : tasks.keySet())
        {
            stopTask(id);
        }
        tasks.clear();

        // Ends the whole process after every task has been stopped.
        System.exit(0);//杀死自己
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getStringExtra("action");
        // A missing taskId reads as 0.
        long id = intent.getLongExtra("taskId", 0);
        // An empty or unknown action stops the service right away.
        if(StringUtils.isEmpty(action))
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        switch(action)
        {
            case "Start":
            {
                startTask(id);
                break;
            }
            case "Stop":
            {
                stopTask(id);
                break;
            }
            case "Finish":
            {
                finishTask(id);
                break;
            }
            default:
                stopSelf();
                return START_NOT_STICKY;
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
        // start intent.
        return START_NOT_STICKY;
    }

    /**
     * 开始任务，如果已经运行了，直接返回
     */
    private synchronized void startTask(long id)
    {
        // A second start of the same id is ignored, so the other running tasks go on.
        if(tasks.get(id) != null)
        {
            return;
        }
        Plan plan = Plan.getPlan(id);
        if(null == plan)
        {
            // Stops the service only when no other task is running in it.
            if(tasks.isEmpty())
            {
                stopSelf();
            }
            return;
        }
        DownloadTask task;
        // Picks the task class by plan type; Type_Common and any unlisted type fall to
        // FileDownloadTask.
        switch(plan.type)
        {
            case Plan.Type_M3U8:
            {
                task = new M3u8DownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_M3U8_Live:
            {
                task = new M3U8LiveTask(this, plan.getId());
                break;
            }
            case Plan.Type_Parallel:
            {
                task = new SegmentedDownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_Mpd:
            {
                task = new SegmentDownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_Mpd_Live:
            {
                task = new LiveDownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_Flv_Live:
            {
                task = new FlvLiveDownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_Ts_Live:
            {
                task = new TsLiveDownloadTask(this, plan.getId());
                break;
            }
            case Plan.Type_Yt:
            {
                task = new YtMergeTask(this, plan.getId());
                break;
            }
            default:
            {
                task = new FileDownloadTask(this, plan.getId());
                break;
            }
        }
        // Set before start so the task already holds the plan loaded here when it starts running.
        task.plan = plan;
        this.tasks.put(id, task);
        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.start();
        // Refreshing also calls startForeground, so the service becomes foreground once its first
        // task starts.
        refreshNotification();
    }

    /**
     * 结束任务
     */
    private synchronized void finishTask(long id)
    {
        // The task leaves the pool before it is finished. The live types end their stream through
        // their own finish method, and other types are only dropped from the pool, with no further
        // call.
        DownloadTask task = tasks.remove(id);
        if(null == task)
        {
            // Finishing an id that is not running marks its plan Failed and tells the user to
            // start it first.
            Plan.updateStatus(id, Plan.Status_Failed);
            Toast.makeText(this, "task not running, run the task first", Toast.LENGTH_SHORT).show();
            return;
        }
        if(task instanceof M3U8LiveTask)
        {
            ((M3U8LiveTask) task).finishLive();
        }
        else if(task instanceof LiveDownloadTask)
        {
            ((LiveDownloadTask) task).finishLiveDownload();
        }
        else if(task instanceof FlvLiveDownloadTask)
        {
            ((FlvLiveDownloadTask) task).finishLive();
        }
        else if(task instanceof TsLiveDownloadTask)
        {
            ((TsLiveDownloadTask) task).finishLive();
        }
    }

    /**
     * 停止任务
     */
    private synchronized void stopTask(long id)
    {
        DownloadTask task = tasks.get(id);
        if(task != null)
        {
            task.stop();
        }
        // removeTask(false) either stops the service, when the pool is now empty, or refreshes the
        // notification.
        removeTask(id, false);
        // 计划不存在时删除任务目录
        if(Plan.getPlan(id) == null)
        {
            DownloadTask.deleteTaskDir(this, id);
        }
    }

    /**
     * 从tasks中删除任务
     * @param id 任务id
     * @param restart 是否重新开始
     */
    public synchronized void removeTask(long id, boolean restart)
    {
        tasks.remove(id);
        // Restarting recreates the task from its stored plan, since the id is no longer in the
        // pool. Both methods use the same reentrant monitor, so the nested startTask call does not
        // block.
        if(restart)
        {
            startTask(id);
            return;
        }
        if(tasks.isEmpty())
        {
            Log.d(TAG, "停止下载服务");
            stopSelf();
            return;
        }
        refreshNotification();
        Log.d(TAG, "删除正在下载任务:" + id + ", 当前下载任务池:" + tasks.size());
    }

    public void refreshNotification()
    {
        // Passes the pool's live values view; the notification code copies it into a list before
        // sorting.
        DownloadNotificationReceiver.showDownloadingNotification(this, tasks.values());
    }
}
