package com.valretro.download.component;

import android.content.Context;

import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import java.util.function.Consumer;

/**
 * Bridges the Consumer callback from the resolution picker to the click listener, holding the
 * task data captured at click time.
 */
public final class ResolutionConsumer implements Consumer<M3U8ResolutionInfo> {
    public final TaskListClickListener owner;
    public final long taskId;
    public final Context context;
    public final Plan plan;
    public final String url;

    public ResolutionConsumer(TaskListClickListener owner, long taskId, Context context, Plan plan, String url) {
        this.owner = owner;
        this.taskId = taskId;
        this.context = context;
        this.plan = plan;
        this.url = url;
    }

    @Override
    public final void accept(M3U8ResolutionInfo resolutionInfo) {
        TaskListClickListener.runM3u8Resolution(owner, taskId, context, plan, url, resolutionInfo);
    }
}
