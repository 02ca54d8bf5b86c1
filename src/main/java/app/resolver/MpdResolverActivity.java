/*
 * Lets the user pick one video and one audio representation from a DASH manifest and returns their
 * ids. resolveMpd serialises the Mpd to intent_data.json in the cache directory and then launches
 * this activity; onCreate reads and deletes that file, parses it, and links every representation
 * back to its adaptation set. Representations from video sets fill one list and those from audio
 * sets fill the other, with the first row of each list selected. A row tap moves the selection
 * within its list. ok sends back an MPDResolutionInfo, and resolveMpd forwards it to its callback
 * only on success.
 */
package app.resolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;
import com.valretro.juicer.view.JListView;

import app.base.BaseActivity;
import app.base.ResultContract;
import app.res2.IconRes;
import app.res2.R;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

public class MpdResolverActivity extends ActivityProxy {

    /**
     * Set once in onCreate from the cached JSON.
     */
    private Mpd mpd;
    private JListView videoListView;
    private JListView audioListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_stream_select);

        // load mpd from intent data file
        String json;
        try {
            // Same path that resolveMpd writes; when the file is missing the activity finishes
            // without setting any result.
            File temp = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (!temp.exists()) {
                finish();
                return;
            }
            json = FileUtils.readFileToString(temp, "utf-8");
            // Removed once it has been read; resolveMpd writes a fresh copy before every launch.
            temp.delete();
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so onCreate fails instead of finishing
            // quietly.
            throw new RuntimeException(e);
        }

        // parse mpd and link each representation to its adaptation set
        mpd = JSON.parseObject(json, Mpd.class);
        // For every set in the period, each of its representations gets its adaptationSet field
        // pointed at that set.
        mpd.period.adaptationSetList.forEach(MpdResolverActivity::linkRepresentations);

        // fill video/audio list
        videoListView = findViewTyped(R.id.videoList, JListView.class);
        audioListView = findViewTyped(R.id.audioList, JListView.class);
        // When no audio rows are added, the ll_load_fail view is shown in place of the audio list.
        audioListView.setEmptyView(getView(R.id.ll_load_fail));
        videoListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View v, JSONObject item, int position) {
                // Clears the flag on every row and then sets it on the tapped row, so each list
                // holds exactly one selected row after any tap.
                for (JListView.ListItem li : getVideoList(MpdResolverActivity.this).getAdapter().getItems()) {
                    li.data.put("selected", false);
                }
                item.put("selected", true);
                getVideoList(MpdResolverActivity.this).getAdapter().notifyDataSetChanged();
            }
        });
        audioListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View v, JSONObject item, int position) {
                for (JListView.ListItem li : getAudioList(MpdResolverActivity.this).getAdapter().getItems()) {
                    li.data.put("selected", false);
                }
                item.put("selected", true);
                getAudioList(MpdResolverActivity.this).getAdapter().notifyDataSetChanged();
            }
        });
        for (AdaptationSet as : mpd.period.adaptationSetList) {
            if (AdaptationSet.ContentType_Video.equals(as.contentType)) {
                for (Representation r : as.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", r.id);
                    item.put("icon", IconRes.ICON_VIDEO);
                    item.put("text", r.getSummaryInfo());
                    // Only the first video row ever added is selected, because the list is empty
                    // only at that point. For example, two video sets with 3 and 2 representations
                    // give 5 rows, and only row 0 is selected.
                    item.put("selected", videoListView.getAdapter().getItems().isEmpty());
                    videoListView.addItem(item, R.layout.layout_icon_list_item2, false);
                }
                // Refreshed once per adaptation set, after all of that set's rows have been added.
                videoListView.getAdapter().notifyDataSetChanged();
            }
            else if (AdaptationSet.ContentType_Audio.equals(as.contentType)) {
                for (Representation r : as.representationList) {
                    JSONObject item = new JSONObject();
                    item.put("id", r.id);
                    item.put("icon", IconRes.ICON_AUDIO);
                    item.put("text", r.getSummaryInfo());
                    item.put("selected", audioListView.getAdapter().getItems().isEmpty());
                    audioListView.addItem(item, R.layout.layout_icon_list_item2, false);
                }
                audioListView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Called once per adaptation set from onCreate; it assigns the set to each of its
     * representations through linkAdaptationSet.
     */
    private static void linkRepresentations(AdaptationSet parent) {
        parent.representationList.forEach(r -> linkAdaptationSet(parent, r));
    }

    private static void linkAdaptationSet(AdaptationSet parent, Representation child) {
        child.adaptationSet = parent;
    }

    /**
     * Takes the first selected row in each list; when a list has no rows, that id stays as it was
     * when MPDResolutionInfo was built. The result travels as a serializable extra under
     * "resolutionInfo".
     */
    public void ok(View v) {
        Intent i = new Intent();
        MPDResolutionInfo resolutionInfo = new MPDResolutionInfo();
        for (JListView.ListItem li : videoListView.getAdapter().getItems()) {
            if (li.data.getBooleanValue("selected")) {
                resolutionInfo.videoRepresentationId = li.data.getString("id");
                break;
            }
        }
        for (JListView.ListItem li : audioListView.getAdapter().getItems()) {
            if (li.data.getBooleanValue("selected")) {
                resolutionInfo.audioRepresentationId = li.data.getString("id");
                break;
            }
        }
        i.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Static accessors used by the anonymous click listeners to reach the lists.
     */
    static JListView getVideoList(MpdResolverActivity activity) {
        return activity.videoListView;
    }

    static JListView getAudioList(MpdResolverActivity activity) {
        return activity.audioListView;
    }

    /**
     * createIntent replaces any old cache file with the serialised mpd before building the intent,
     * so the file already exists when onCreate runs.
     */
    public static void resolveMpd(BaseActivity activity, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        activity.startForResult(new ResultContract<MPDResolutionInfo>() {
            @Override
            public Intent createIntent(Context context) {
                try {
                    File temp = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
                    if (temp.exists()) {
                        temp.delete();
                    }
                    FileUtils.writeStringToFile(temp, JSON.toJSONString(mpd), "utf-8");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return ActivityProxy.createIntent(activity, MpdResolverActivity.class);
            }

            @Override
            public MPDResolutionInfo parseResult(int resultCode, Intent data) {
                // Reads the extra that ok puts under "resolutionInfo".
                return (MPDResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public void onResult(boolean success, MPDResolutionInfo output) {
                if (success) {
                    callback.accept(output);
                }
            }
        });
    }
}
