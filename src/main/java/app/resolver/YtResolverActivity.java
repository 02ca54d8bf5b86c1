/*
 * Lets the user pick one video and one audio stream from a saved HTML page and returns their URLs.
 * resolveYoutube passes the page's path as an extra. onCreate reads the page, extracts the JSON
 * assigned to ytInitialPlayerResponse in a script tag, and hands streamingData.adaptiveFormats to
 * DownloadHelper.resolveFormats, with populateFormats as the callback for the resolved lists. Row
 * taps keep one selected row per list. ok returns a YtResolutionInfo holding the selected URLs,
 * which resolveYoutube forwards to its callback only on success.
 */
package app.resolver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ActivityProxy;
import com.valretro.download.yt.YtResolutionInfo;
import com.valretro.juicer.view.JListView;

import app.base.BaseActivity;
import app.base.ResultContract;
import app.download.DownloadHelper;
import app.res2.IconRes;
import app.res2.R;

import java.io.File;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class YtResolverActivity extends ActivityProxy {

    /**
     * Absolute path taken from the "htmlFile" extra; resolveYoutube sets it.
     */
    private String htmlFile;
    private JListView videoListView;
    private JListView audioListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_stream_select);
        htmlFile = getIntent().getStringExtra("htmlFile");

        videoListView = findViewTyped(R.id.videoList, JListView.class);
        audioListView = findViewTyped(R.id.audioList, JListView.class);
        audioListView.setEmptyView(getView(R.id.ll_load_fail));

        videoListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View v, JSONObject item, int position) {
                for (JListView.ListItem li : getVideoList(YtResolverActivity.this).getAdapter().getItems()) {
                    li.data.put("selected", false);
                }
                item.put("selected", true);
                getVideoList(YtResolverActivity.this).getAdapter().notifyDataSetChanged();
            }
        });
        audioListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onRowClick(View v, JSONObject item, int position) {
                for (JListView.ListItem li : getAudioList(YtResolverActivity.this).getAdapter().getItems()) {
                    li.data.put("selected", false);
                }
                item.put("selected", true);
                getAudioList(YtResolverActivity.this).getAdapter().notifyDataSetChanged();
            }
        });

        try {
            String html = FileUtils.readFileToString(new File(htmlFile), "utf-8");
            // Java regex "." does not match line breaks by default, so newlines are removed to let
            // one match span lines that the page originally split.
            html = html.replace("\n", "");
            // The lazy match ends at the first "});</script>" after the assignment, and group 1 is
            // the JSON object, braces included. If nothing matches, no formats are requested and
            // both lists stay empty.
            Matcher matcher = Pattern.compile("<script .*?ytInitialPlayerResponse *= *(\\{.*?\\});</script>").matcher(html);
            if(matcher.find()) {
                JSONObject playerResponse = JSON.parseObject(matcher.group(1));
                // fastjson returns null for a missing key, so a page without streamingData throws
                // NullPointerException here, and the catch below reports it.
                JSONArray formats = playerResponse.getJSONObject("streamingData").getJSONArray("adaptiveFormats");
                // If no resolver is set, resolveFormats only shows a toast and populateFormats is
                // never called.
                DownloadHelper.resolveFormats(getActivity(), formats, this::populateFormats);
            }
        }
        catch (Exception e) {
            // Any failure, whether reading the file, parsing the JSON or looking up keys, ends in
            // a short toast while the activity stays open.
            e.printStackTrace();
            Toast.makeText(getActivity(), "extract error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects "videoList" and "audioList" arrays and replaces any rows added earlier. The icon and
     * selected keys are written into the resolver's own objects.
     */
    private void populateFormats(JSONObject format) {
        videoListView.getAdapter().clear(false);
        JSONArray videoList = format.getJSONArray("videoList");
        for (int i = 0; i < videoList.size(); i++) {
            JSONObject o = videoList.getJSONObject(i);
            o.put("icon", IconRes.ICON_VIDEO);
            // The list was just cleared, so only the first row sees it empty; the audio loop gets
            // the same effect with i == 0. For example, 3 entries give row 0 true and rows 1 and 2
            // false.
            o.put("selected", videoListView.getAdapter().getItems().isEmpty());
            videoListView.addItem(o, R.layout.layout_icon_list_item2, false);
        }
        videoListView.getAdapter().notifyDataSetChanged();
        audioListView.getAdapter().clear(false);
        JSONArray audioList = format.getJSONArray("audioList");
        for (int i = 0; i < audioList.size(); i++) {
            JSONObject o = audioList.getJSONObject(i);
            o.put("icon", IconRes.ICON_AUDIO);
            o.put("selected", i == 0);
            audioListView.addItem(o, R.layout.layout_icon_list_item2, false);
        }
        audioListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Reads "url" from the first selected row of each list; a list with no rows leaves that URL
     * unset.
     */
    public void ok(View v) {
        Intent i = new Intent();
        YtResolutionInfo resolutionInfo = new YtResolutionInfo();
        for (JListView.ListItem li : videoListView.getAdapter().getItems()) {
            if (li.data.getBooleanValue("selected")) {
                resolutionInfo.videoUrl = li.data.getString("url");
                break;
            }
        }
        for (JListView.ListItem li : audioListView.getAdapter().getItems()) {
            if (li.data.getBooleanValue("selected")) {
                resolutionInfo.audioUrl = li.data.getString("url");
                break;
            }
        }
        i.putExtra("resolutionInfo", resolutionInfo);
        getActivity().setResult(Activity.RESULT_OK, i);
        finish();
    }

    static JListView getVideoList(YtResolverActivity activity) {
        return activity.videoListView;
    }

    static JListView getAudioList(YtResolverActivity activity) {
        return activity.audioListView;
    }

    /**
     * Only the path is passed, so the file must still exist when onCreate reads it; the callback
     * runs only when onResult reports success.
     */
    public static void resolveYoutube(BaseActivity activity, File htmlFile, Consumer<YtResolutionInfo> callback) {
        activity.startForResult(new ResultContract<YtResolutionInfo>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = ActivityProxy.createIntent(activity, YtResolverActivity.class);
                intent.putExtra("htmlFile", htmlFile.getAbsolutePath());
                return intent;
            }

            @Override
            public YtResolutionInfo parseResult(int resultCode, Intent data) {
                return (YtResolutionInfo) data.getSerializableExtra("resolutionInfo");
            }

            @Override
            public void onResult(boolean success, YtResolutionInfo output) {
                if (success) {
                    callback.accept(output);
                }
            }
        });
    }
}
