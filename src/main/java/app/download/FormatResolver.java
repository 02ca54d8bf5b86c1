package app.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;

/**
 * Splits a video page's adaptiveFormats into "videoList" and "audioList" items holding "url" and
 * a readable "text". Formats without a plain "url" are left out; nothing is deciphered.
 */
public final class FormatResolver implements Consumer<ResolveRequest> {

    @Override
    public void accept(ResolveRequest request) {
        JSONArray videoList = new JSONArray();
        JSONArray audioList = new JSONArray();
        for (int i = 0; i < request.formats.size(); i++) {
            JSONObject format = request.formats.getJSONObject(i);
            String url = format.getString("url");
            String mimeType = StringUtils.defaultString(format.getString("mimeType"));
            // Formats without a plain url are skipped and get an entry in neither list.
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("url", url);
            // Mime types that are neither video nor audio are dropped after the url check.
            if (mimeType.startsWith("video/")) {
                item.put("text", describe(format.getString("qualityLabel"), mimeType, format));
                videoList.add(item);
            } else if (mimeType.startsWith("audio/")) {
                // Integer division: a bitrate of 128000 gives 128kbps and 999 gives 0kbps. A
                // missing bitrate reads as 0.
                item.put("text", describe(format.getIntValue("bitrate") / 1000 + "kbps", mimeType, format));
                audioList.add(item);
            }
        }
        JSONObject result = new JSONObject();
        result.put("videoList", videoList);
        result.put("audioList", audioList);
        // The callback always gets both keys, with empty arrays when nothing matched.
        request.callback.accept(result);
    }

    /**
     * For example "1080p mp4 avc1.640028 12.5 MB" or "128kbps mp4 mp4a.40.2 3.1 MB".
     */
    private static String describe(String quality, String mimeType, JSONObject format) {
        // mimeType looks like: video/mp4; codecs="avc1.640028"
        String container = StringUtils.substringBetween(mimeType + ";", "/", ";").trim();
        // This is empty when the mime type names no codecs.
        String codecs = StringUtils.defaultString(StringUtils.substringBetween(mimeType, "codecs=\"", "\""));
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotEmpty(quality)) {
            text.append(quality).append(" ");
        }
        text.append(container).append(" ").append(codecs);
        long contentLength = format.getLongValue("contentLength");
        // The size is appended only when known; a missing contentLength reads as 0.
        if (contentLength > 0) {
            text.append(" ").append(FormatUtils.formatSize(contentLength));
        }
        // trim drops the trailing space left when codecs is empty.
        return text.toString().trim();
    }
}
