/*
 * Lets the user pick one video variant, one audio track and any number of subtitle tracks from a
 * master playlist, returning them as an M3U8ResolutionInfo. pickResolution hands the playlist over
 * as JSON in a cache file that onCreate reads and deletes, and receives the answer through the
 * "resolutionInfo" extra that ok sets. Video and audio rows carry a "selected" flag in their JSON
 * data, one flagged row per list. Choosing a video row rebuilds the audio rows and clears the
 * subtitle choice for the new variant.
 */
package app.resolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.button.MaterialButton;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.m3u8.ExtXMedia;
import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import app.base.BaseActivity;
import app.base.ResultContract;
import app.dialogs.DialogUtils;
import app.res2.IconRes;
import app.res2.R;

/**
 * 支持分辨率选择界面
 */
public class ResolutionSelectActivity extends ActivityProxy {

    /**
     * Parsed from the handed-over file in onCreate; every list and summary on screen is derived
     * from it.
     */
    private M3U8 playlist;

    /**
     * 字幕数量摘要
     */
    private TextView summaryText;

    /**
     * 字幕选择按钮
     */
    private MaterialButton subtitleButton;

    /**
     * 视频列表
     */
    private JListView videoList;

    /**
     * 声音列表
     */
    private JListView audioList;

    /**
     * 已选中
     */
    private M3U8ResolutionInfo selectedResolution = new M3U8ResolutionInfo();


    public static void pickResolution(BaseActivity activity, M3U8 m3u8, Consumer<M3U8ResolutionInfo> callback) {
        activity.startForResult(new ResultContract<M3U8ResolutionInfo>() {
            @Override
            public Intent createIntent(Context context) {
                try {
                    // onCreate reads and deletes this same path; deleting first removes any
                    // leftover before the new playlist is written, and the intent returned below
                    // carries no playlist of its own.
                    File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (file.exists()) {
                        file.delete();
                    }

                    FileUtils.writeStringToFile(file, JSON.toJSONString(m3u8), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                return ActivityProxy.createIntent(activity, ResolutionSelectActivity.class);
            }

            @Override
            public M3U8ResolutionInfo parseResult(int resultCode, Intent data) {
                // Reads the extra that ok stores under the same key.
                return (M3U8ResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public void onResult(boolean ok, M3U8ResolutionInfo resolutionInfo) {
                // The callback runs only for an OK result; any other result is dropped.
                if (ok) {
                    callback.accept(resolutionInfo);
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_resolution_select);

        try {
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // The file is deleted right after reading, so a later onCreate with no new
            // pickResolution call finds nothing and finishes.
            if (!file.exists()) {
                finish();
                return;
            }

            String text = FileUtils.readFileToString(file, "utf-8");
            file.delete();

            playlist = JSON.parseObject(text, M3U8.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        /**
         * assemble
         */
        summaryText = findViewTyped(R.id.summary, TextView.class);
        subtitleButton = findViewTyped(R.id.btn_select_subtitle, MaterialButton.class);
        videoList = findViewTyped(R.id.videoList, JListView.class);
        audioList = findViewTyped(R.id.audioList, JListView.class);
        audioList.setEmptyView(getView(R.id.ll_load_fail));

        /**
         * interaction
         */
        videoList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View view, JSONObject data, int position) {
                // Single selection: every row's flag is cleared before the tapped row is set, then
                // the list redraws and the audio rows are rebuilt for the new variant.
                for (JListView.ListItem item : getVideoList(ResolutionSelectActivity.this).getAdapter().getItems()) {
                    item.data.put("selected", false);
                }

                data.put("selected", true);

                getVideoList(ResolutionSelectActivity.this).getAdapter().notifyDataSetChanged();
                onVideoSelected(ResolutionSelectActivity.this);
            }
        });

        audioList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View view, JSONObject data, int position) {
                // Same single-selection rule as the video list, but nothing is reloaded because
                // the audio choice changes nothing else on screen.
                for (JListView.ListItem item : getAudioList(ResolutionSelectActivity.this).getAdapter().getItems()) {
                    item.data.put("selected", false);
                }

                data.put("selected", true);
                getAudioList(ResolutionSelectActivity.this).getAdapter().notifyDataSetChanged();
            }
        });

        for (ExtXStreamInf streamInf : playlist.EXT_X_STREAM_INF_LIST) {
            JSONObject data = new JSONObject();
            data.put("icon", IconRes.ICON_VIDEO);
            data.put("text", streamInf.getSummaryInfo());
            // Only the first row is flagged because the list is still empty when it is added:
            // three variants give true, false, false, so a variant is selected before any tap.
            data.put("selected", videoList.getAdapter().getItems().isEmpty());
            videoList.addItem(data, R.layout.layout_icon_list_item2, false);
        }
        videoList.getAdapter().notifyDataSetChanged();
        // Needs a flagged video row, which the default above provides whenever the playlist has at
        // least one variant.
        loadAudioTracks();
    }

    static JListView getAudioList(ResolutionSelectActivity resolutionSelectActivity) {
        return resolutionSelectActivity.audioList;
    }

    static JListView getVideoList(ResolutionSelectActivity resolutionSelectActivity) {
        return resolutionSelectActivity.videoList;
    }

    static void onVideoSelected(ResolutionSelectActivity resolutionSelectActivity) {
        resolutionSelectActivity.loadAudioTracks();
    }

    public void ok(View view) {
        Intent data = new Intent();

        // The flagged row's index matches the playlist position because rows were added in list
        // order.
        ExtXStreamInf streamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        selectedResolution.videoUrl = streamInf.url;
        selectedResolution.videoBANDWIDTH = streamInf.BANDWIDTH;
        selectedResolution.videoCODECS = streamInf.CODECS;

        // The first flagged audio row wins; its "media" entry holds the ExtXMedia object itself
        // rather than the JSON copy. With no audio rows, audio keeps its current value.
        for(JListView.ListItem item : audioList.getAdapter().getItems()) {
            if (item.data.getBooleanValue("selected")) {
                selectedResolution.audio = (ExtXMedia) item.data.get("media");
                break;
            }
        }

        data.putExtra("resolutionInfo", selectedResolution);
        getActivity().setResult(Activity.RESULT_OK, data);
        finish();
    }


    /**
     * Returns the first flagged row's position, or -1 when no row is flagged.
     */
    private int getSelectedIndex(JListView listView) {
        for(int i = 0; i < listView.getAdapter().getItems().size(); i++) {
            boolean selected = listView.getAdapter().getItems().get(i).data.getBooleanValue("selected");
            if (selected) {
                return i;
            }
        }
        return -1;
    }

    private void loadAudioTracks() {
        ExtXStreamInf streamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        // Clearing first keeps tracks from the previously selected variant out of the list.
        audioList.getAdapter().clear(false);
        List<ExtXMedia> audios = playlist.getGroupExtXMedia("AUDIO", streamInf.AUDIO);
        for(ExtXMedia item: audios) {
            // The JSON round trip turns the media's fields into row data, and "media" then keeps
            // the original object for ok.
            JSONObject data = JSON.parseObject(JSON.toJSONString(item));
            data.put("icon", IconRes.ICON_AUDIO);
            data.put("text", item.getSummaryInfo());
            // As with video rows, only the first track starts flagged.
            data.put("selected", audioList.getAdapter().getItems().isEmpty());
            data.put("media", item);
            audioList.addItem(data, R.layout.layout_icon_list_item2, false);
        }
        audioList.getAdapter().notifyDataSetChanged();

        List<ExtXMedia> subtitles = playlist.getGroupExtXMedia("SUBTITLES", streamInf.SUBTITLES);
        String mainSummary = "found " + subtitles.size() + " subtitles";
        summaryText.setText(mainSummary);

        // The subtitle choice belonged to the previous variant, so the button is reset to zero and
        // the list emptied.
        String buttonSummary = "Select " + 0 + " Subtitles";
        subtitleButton.setText(buttonSummary);
        selectedResolution.subtitleList.clear();
    }

    public void selectSubtitle(View view) {
        ExtXStreamInf streamInf = playlist.EXT_X_STREAM_INF_LIST.get(getSelectedIndex(videoList));
        List<ExtXMedia> subtitles = playlist.getGroupExtXMedia("SUBTITLES", streamInf.SUBTITLES);
        // With no subtitles in the variant's group, no dialog opens.
        if (subtitles.isEmpty()) {
            return;
        }

        String[] items = new String[subtitles.size()];
        for (int i = 0; i < subtitles.size(); i++) {
            items[i] = subtitles.get(i).getSummaryInfo();
        }

        // The dialog rows follow the order of subtitles, so the returned positions index straight
        // into that list.
        DialogUtils.showMultiChoiceDialog(getActivity(), "Select Subtitles", items, selected -> this.onSubtitlesSelected(subtitles, selected));
    }

    private void onSubtitlesSelected(List<ExtXMedia> subtitles, Integer[] selected) {
        // Replaces the previous choice instead of adding to it: positions 0 and 2 store the first
        // and third subtitles, and the button then reads "Select 2 Subtitles".
        selectedResolution.subtitleList.clear();
        for (int item : selected) {
            selectedResolution.subtitleList.add(subtitles.get(item));
        }

        String summary = "Select " + selectedResolution.subtitleList.size() + " Subtitles";
        subtitleButton.setText(summary);
    }

}
