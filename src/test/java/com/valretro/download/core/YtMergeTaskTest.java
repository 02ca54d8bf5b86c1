/*
 * Robolectric tests for the task that turns a watch page into separate video and audio streams and
 * merges them. The page embeds a player response whose adaptiveFormats list the streams. The task
 * stops in Resolution status until the task list opens a resolver screen, whose selection comes
 * back as a YtResolutionInfo. The task then downloads both URLs and merges them into the picked
 * folder. Two more tests put the chosen URLs straight into the plan's extral data to check the
 * failure remarks for a missing length and for a failed merge.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.addPlan;
import static app.res2.DownloadTestSupport.awaitStatus;
import static app.res2.DownloadTestSupport.pickedFolder;
import static app.res2.MediaTestSupport.PICTURE_AND_TONE;
import static app.res2.MediaTestSupport.make;
import static app.res2.MediaTestSupport.streams;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.component.TaskListView;
import com.valretro.download.yt.YtResolutionInfo;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JMaterialButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.download.DownloadHelper;
import app.res2.DownloadTestSupport;
import app.res2.R;
import app.screen.DownloadTaskActivity;

@RunWith(RobolectricTestRunner.class)
public class YtMergeTaskTest extends DownloadTestSupport.Case {
    @Test
    public void thePageIsResolvedAndTheChosenStreamsAreMerged() throws Exception {
        // Builds two single-track files from the same picture-and-tone source: one with only
        // video, one with only audio.
        make(new File(server.root, "v.mp4"), PICTURE_AND_TONE, "-map", "0:v", "-c:v", "libx264");
        make(new File(server.root, "a.mp4"), PICTURE_AND_TONE, "-map", "1:a", "-c:a", "aac");
        // Three formats: a direct video URL, a 1080p entry that has only a signatureCipher, and a
        // direct audio URL. Single quotes become double quotes when the page is written.
        String formats = "[{'url':'" + server.url("v.mp4") + "','mimeType':'video/mp4; codecs=\\\"avc1.64000a\\\"','qualityLabel':'48p'},"
                + "{'signatureCipher':'s=x&url=" + server.url("v2.mp4") + "','mimeType':'video/mp4','qualityLabel':'1080p'},"
                + "{'url':'" + server.url("a.mp4") + "','mimeType':'audio/mp4; codecs=\\\"mp4a.40.2\\\"','bitrate':128000}]";
        Files.write(new File(server.root, "watch").toPath(), ("<html><body><script nonce=\"n\">var ytInitialPlayerResponse = "
                + "{'streamingData':{'adaptiveFormats':" + formats + "}};</script></body></html>").replace('\'', '"')
                .getBytes(StandardCharsets.UTF_8));
        server.types.put("watch", "text/html; charset=utf-8");

        // the type-1 task saves the page and waits for a choice
        long id = addPlan(server.url("watch"), "video.mp4", tree);
        DownloadHelper.startTask(app, id);
        assertEquals(Plan.Type_Yt, awaitStatus(id, Plan.Status_Resolution, 10000).type);

        // the task list's resolution action opens the resolver screen
        ActivityController<ProxyActivity> list = Robolectric.buildActivity(ProxyActivity.class,
                ActivityProxy.createIntent(app, DownloadTaskActivity.class)).setup();
        JListView rows = ((TaskListView) list.get().findViewById(R.id.task_list)).getListView();
        ((TaskListView) list.get().findViewById(R.id.task_list)).reload();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.resolution).performClick();
        // The click starts the resolver for a result; Robolectric records the intent here, and the
        // resolver is built from it.
        ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
        ProxyActivity resolver = Robolectric.buildActivity(ProxyActivity.class, request.intent).setup().get();

        JListView videos = resolver.findViewById(R.id.videoList);
        JListView audios = resolver.findViewById(R.id.audioList);
        // Only the 48p entry appears, so the signatureCipher format is left out; that single video
        // is selected from the start.
        assertEquals(1, videos.getAdapter().getItems().size());
        JSONObject video = videos.getAdapter().getItems().get(0).data;
        // The label joins the quality label, the container from the mime type, and the codecs
        // parameter; the audio label turns a bitrate of 128000 into 128kbps.
        assertEquals("48p mp4 avc1.64000a", video.getString("text"));
        assertTrue(video.getBooleanValue("selected"));
        assertEquals(1, audios.getAdapter().getItems().size());
        assertEquals("128kbps mp4 mp4a.40.2", audios.getAdapter().getItems().get(0).data.getString("text"));

        // The first JMaterialButton under the content view confirms the choice and sets the result
        // intent.
        findButton(resolver.findViewById(android.R.id.content)).performClick();
        YtResolutionInfo chosen = (YtResolutionInfo) shadowOf(resolver).getResultIntent().getSerializableExtra("resolutionInfo");
        assertEquals(server.url("v.mp4"), chosen.videoUrl);
        assertEquals(server.url("a.mp4"), chosen.audioUrl);

        // Passing the resolver's result back to the list activity lets the task go on to download
        // and merge.
        shadowOf(list.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(resolver).getResultIntent());
        awaitStatus(id, Plan.Status_Finish, 20000);
        list.destroy();
        assertEquals("h264,aac", streams(new File(folder, "video.mp4")));
    }

    @Test
    public void aStreamWithoutLengthFailsTheTask() throws Exception {
        make(new File(server.root, "a.mp4"), PICTURE_AND_TONE, "-map", "1:a", "-c:a", "aac");
        server.noLength("a.mp4");
        assertEquals("fail to read content length", awaitStatus(startYt("a.mp4"), Plan.Status_Failed, 10000).remark);
    }

    @Test
    public void aFailingMergeFailsTheTask() throws Exception {
        // Nine zero bytes serve as both streams, and ffmpeg cannot merge them.
        Files.write(new File(server.root, "x").toPath(), new byte[9]);
        String remark = awaitStatus(startYt("x"), Plan.Status_Failed, 10000).remark;
        assertTrue(remark, remark.startsWith("merge failed for ffmpeg error code: "));
        // A failed merge leaves nothing in the picked folder.
        assertEquals(0, folder.list().length);
    }

    /** Starts a type-9 task whose chosen audio and video are both path. */
    private long startYt(String path) {
        long id = addPlan(server.url("watch"), "video.mp4", tree);
        // Sets the Yt type and stores the chosen URLs in extral, so the test skips the page and
        // the resolver screen.
        Plan.changeType(id, server.url("watch"), Plan.Type_Yt);
        Plan plan = Plan.getPlan(id);
        YtResolutionInfo info = new YtResolutionInfo();
        info.audioUrl = server.url(path);
        info.videoUrl = server.url(path);
        plan.setExtralYtResolutionInfo(info);
        // setExtralYtResolutionInfo changes plan.extral on this copy; updateExtral saves it under
        // the id before the task starts.
        Plan.updateExtral(id, plan.extral);
        DownloadHelper.startTask(app, id);
        return id;
    }

    /**
     * Depth-first search that returns the first JMaterialButton in child order, or null if there
     * is none.
     */
    private static View findButton(View view) {
        if (view instanceof JMaterialButton) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
