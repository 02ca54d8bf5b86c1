/*
 * Offers three processing modes for a task and opens the task-file screen with the matching mode
 * string; the task id comes from the launch intent and is forwarded as is.
 */
package app.resolver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.core.Plan;

import app.res2.R;

/**
 * 转码方式选择
 */
public final class TranscodeModeActivity extends ActivityProxy {

    private long taskId;


    public static void launchWithTaskId(Context context, long taskId) {
        Intent intent = createIntent(context, TranscodeModeActivity.class);
        intent.putExtra("taskId", taskId);
        context.startActivity(intent);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_transcode_mode);
        // Defaults to 0 when the extra is missing.
        taskId = getIntent().getLongExtra("taskId", 0);
    }


    public void hardware(View v) {
        TaskFilesActivity.launchWithType(getActivity(), taskId, "hardware");
    }


    public void software(View v) {
        TaskFilesActivity.launchWithType(getActivity(), taskId, "software");
    }


    public void withoutTranscoding(View v) {
        Plan plan = Plan.getPlan(taskId);
        // Only M3U8 and live M3U8 plans may skip transcoding; any other plan type gets a toast and
        // no screen opens.
        if (plan.type == Plan.Type_M3U8 || plan.type == Plan.Type_M3U8_Live) {
            TaskFilesActivity.launchWithType(getActivity(), taskId, "without-transcoding");
        } else {
            Toast.makeText(getContext(), "mpd not support", Toast.LENGTH_SHORT).show();
        }
    }

}
