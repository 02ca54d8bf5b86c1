/*
 * Posts the download component's notifications and handles taps on completion notices. The
 * completion and resolution methods each post one high-importance notification per plan on the
 * shared DownloadComplete channel. The downloading method writes a single low-importance summary
 * of all running tasks and makes the calling Service foreground with it. Tapping a completion
 * notice broadcasts back to this receiver, and onReceive opens the downloaded file. Each channel
 * is created the first time it is needed, and the static methods are synchronized on the class, so
 * concurrent posts run one at a time.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.dialogs.FileHelper;
import app.dialogs.FileOpener;
import app.dialogs.FormatUtils;
import app.dialogs.ManifestUtils;
import app.res2.IconRes;

import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.yt.YtDownloader.ProgressInfo;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载通知广播接收器
 */
public class DownloadNotificationReceiver extends BroadcastReceiver
{
    /**
     * long转int
     */
    private static int toIntId(long id)
    {
        // Converts through the decimal string, so an id outside the int range makes parseInt throw
        // NumberFormatException. Callers therefore need plan ids that fit in an int.
        return Integer.parseInt(id + "");
    }

    /**
     * 比较任务
     */
    private static int compareTasks(DownloadTask o1, DownloadTask o2)
    {
        // Orders tasks by ascending id, e.g. ids 7 and 3 give 1, so 3 sorts first. The long ids
        // are compared directly rather than subtracted, so the sign cannot overflow.
        return o1.getTaskId() > o2.getTaskId() ? 1 : o1.getTaskId() < o2.getTaskId() ? -1 : 0;
    }

    /**
     * 下载完成通知
     */
    public static synchronized void showCompleteNotification(Context context, Plan plan)
    {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int icon = IconRes.ICON_SUBTITLE;
        final String title = plan.fileName;
        final String channelName = "DownloadComplete";

        // The channel is built only when it is missing; later calls reuse the existing channel
        // unchanged.
        if(notificationManager.getNotificationChannel(channelName) == null)
        {
            NotificationChannel channel =
                    new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context, channelName);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download Complete");
        builder.setContentText(title);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        {
            // Explicit broadcast to this receiver. The action and the uri and fileName extras are
            // exactly what onReceive reads back.
            Intent intent = new Intent(context, DownloadNotificationReceiver.class);
            intent.setAction("DownloadComplete");
            intent.putExtra("uri", plan.targetUri);
            intent.putExtra("fileName", plan.fileName);
            // The request code is the plan id, so FLAG_CANCEL_CURRENT replaces only this plan's
            // earlier PendingIntent and every complete notification keeps a working tap target.
            builder.setContentIntent(PendingIntent.getBroadcast(context, toIntId(plan.getId()), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
        }

        // The id is Integer.MAX_VALUE minus the plan id, e.g. plan 5 gets 2147483642, which keeps
        // small plan ids away from the fixed progress id 12580. The resolution notice uses the
        // same formula, so a plan's completion notice replaces its resolution prompt.
        notificationManager.notify(Integer.MAX_VALUE - toIntId(plan.getId()), builder.build());
    }

    /**
     * 正在下载通知
     */
    public static synchronized void showDownloadingNotification(Service context, Collection<DownloadTask> tasks)
    {
        // Sorts a copy, so the caller's task pool is left untouched while the lines are listed in
        // id order.
        LinkedList<DownloadTask> list = new LinkedList<>();
        list.addAll(tasks);
        list.sort((t1, t2) -> compareTasks(t1, t2));

        StringBuilder builder = new StringBuilder();
        for(int a=0;a<list.size();a++)
        {
            DownloadTask task = list.get(a);
            ProgressInfo progress = task.getProgress();
            String type = null;
            // Maps the plan type to a label. A type not listed here leaves type null, and
            // StringBuilder then appends the text null.
            switch(task.plan.type)
            {
                case Plan.Type_Common:
                {
                    type = "file";
                    break;
                }
                case Plan.Type_M3U8:
                {
                    type = "m3u8";
                    break;
                }
                case Plan.Type_M3U8_Live:
                {
                    type = "m3u8-live";
                    break;
                }
                case Plan.Type_Parallel:
                {
                    type = "parallel";
                    break;
                }
                case Plan.Type_Mpd:
                {
                    type = "mpd";
                    break;
                }
                case Plan.Type_Mpd_Live:
                {
                    type = "mpd-live";
                    break;
                }
                case Plan.Type_Flv_Live:
                {
                    type = "flv-live";
                    break;
                }
                case Plan.Type_Ts_Live:
                {
                    type = "ts-live";
                    break;
                }
                case Plan.Type_Yt:
                {
                    type = "yt-video";
                    break;
                }
            }
            // Each line holds the index, the label, the progress text with spaces removed (or 0%
            // when empty), the speed per second and the file name. For example, a first task of
            // type m3u8 with progress "45 %" starts "1. m3u8   45%   ".
            builder.append((a+1)).append(". ").append(type).append("   ")
                    .append(StringUtils.isNotEmpty(progress.getProgressText()) ? progress.getProgressText().replace(" ", "") : "0%").append("   ")
                    .append(FormatUtils.formatSize(progress.getSpeed())).append("/s   ").append(task.plan.fileName).append("\n");
        }
        // Drops the newline after the last line. With no tasks the builder stays empty, so the
        // content is empty.
        if(builder.length() > 0)
        {
            builder.deleteCharAt(builder.length() - 1);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "";
        String summary = "Downloading Tasks";
        String content = builder.toString();
        int icon = IconRes.ICON_ITEM;
        String channelName = "DownloadContent";
        // Low importance, with no sound, vibration, lights or badge and hidden on the lock screen,
        // so frequent progress refreshes stay quiet.
        if(notificationManager.getNotificationChannel(channelName) == null)
        {
            NotificationChannel channel =
                    new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder notificationBuilder = new Notification.Builder(context, channelName);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setSubText(summary);
        notificationBuilder.setContentText(content);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setAutoCancel(true);

        // The tap target activity is named by manifest meta-data. When that entry is absent or
        // Class.forName fails, the notification has no content intent.
        String activityClassName = ManifestUtils.getMetaData(context, "DownloadContentActivity", null);
        if(StringUtils.isNotEmpty(activityClassName))
        {
            try
            {
                Intent intent = new Intent(context, Class.forName(activityClassName));
                intent.setAction(channelName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code is fixed at 9999, so with FLAG_CANCEL_CURRENT each refresh
                // replaces the previous pending intent.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 9999, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.setSummaryText(summary);
        bigTextStyle.bigText(content);
        notificationBuilder.setStyle(bigTextStyle);

        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR stops the user from clearing the posted summary.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        int id = 12580;
        notificationManager.notify(id, notification);

        // startForeground uses the same id 12580, so the posted notification and the foreground
        // notification share one slot. This call is why the method takes a Service rather than a
        // Context.
        context.startForeground(id, notificationBuilder.build());
    }

    /**
     * 选择分辨率通知
     */
    public static synchronized void showResolutionNotification(Context context, Plan plan)
    {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final int icon = IconRes.ICON_SUBTITLE;
        final String title = plan.url;
        // Shares the high-importance DownloadComplete channel and its lazy creation with the
        // completion notice.
        final String channelName = "DownloadComplete";

        if(notificationManager.getNotificationChannel(channelName) == null)
        {
            NotificationChannel channel =
                    new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context, channelName);
        builder.setSmallIcon(icon);
        builder.setContentTitle("Select Resolution");
        builder.setContentText(title);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        // Like the progress notification, the tap opens the activity named in manifest meta-data,
        // and nothing is attached when that entry is absent or fails to load.
        String activityClassName = ManifestUtils.getMetaData(context, "DownloadContentActivity", null);
        if(StringUtils.isNotEmpty(activityClassName))
        {
            try
            {
                Intent intent = new Intent(context, Class.forName(activityClassName));
                intent.setAction("DownloadContent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code is the plan id, so FLAG_CANCEL_CURRENT does not cancel the
                // pending intent of another plan's notification.
                builder.setContentIntent(PendingIntent.getActivity(context, toIntId(plan.getId()), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        notificationManager.notify(Integer.MAX_VALUE - toIntId(plan.getId()), builder.build());
    }

    /**
     * 广播事件
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Intents without an action are ignored, and DownloadComplete is the only action handled.
        if(StringUtils.isEmpty(action))
        {
            return;
        }
        switch(action)
        {
            case "DownloadComplete":
            {
                try
                {
                    String uriText = intent.getStringExtra("uri");
                    String fileName = intent.getStringExtra("fileName");
                    // Opens the file with a MIME type derived from its file name. Any exception is
                    // caught and printed.
                    FileOpener.openFile(context, Uri.parse(uriText), FileHelper.getMimeType(fileName));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
