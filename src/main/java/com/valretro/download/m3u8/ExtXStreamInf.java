/*
 * Describes one variant stream of a master playlist, built from the tag lines collected up to its
 * URI line. Only the #EXT-X-STREAM-INF line's attributes are read, and other tags in the list are
 * skipped. The non-tag line becomes the variant URL, resolved against the master URL. AUDIO, VIDEO
 * and SUBTITLES hold group ids that can be looked up with M3U8.getGroupExtXMedia.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;

import app.download.m3u8.M3U8Merger;

public class ExtXStreamInf implements Serializable {

    public String RESOLUTION;
    public String CODECS;
    public String BANDWIDTH;
    public String AUDIO;
    public String VIDEO;
    public String SUBTITLES;
    public String url;

    public static ExtXStreamInf parse(
            String m3uUrl,
            List<String> lines
    ) {
        ExtXStreamInf extXStreamInf = new ExtXStreamInf();

        for (String line : lines) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    Map<String, String> kvMap = M3U8Merger.parseAttributes(line);
                    extXStreamInf.RESOLUTION = kvMap.get("RESOLUTION");
                    extXStreamInf.CODECS = kvMap.get("CODECS");
                    extXStreamInf.BANDWIDTH = kvMap.get("BANDWIDTH");
                    extXStreamInf.AUDIO = kvMap.get("AUDIO");
                    extXStreamInf.VIDEO = kvMap.get("VIDEO");
                    extXStreamInf.SUBTITLES = kvMap.get("SUBTITLES");

                    // "unknown" contains no "x", so the height parse in M3U8.parse's sort fails
                    // and places this variant after every variant with a readable height.
                    if (StringUtils.isEmpty(extXStreamInf.RESOLUTION)) {
                        extXStreamInf.RESOLUTION = "unknown";
                    }
                }
            } else {
                extXStreamInf.url = FormatUtils.resolveUrl(m3uUrl, line);
            }
        }

        return extXStreamInf;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // For RESOLUTION "1920x1080" and CODECS "avc1.640028,mp4a.40.2", this gives "1920x1080
        // avc1.640028,mp4a.40.2".
        String summaryInfo = this.RESOLUTION;
        if (StringUtils.isNotEmpty(this.CODECS)) {
            summaryInfo += " " + this.CODECS;
        }
        return summaryInfo;
    }
}
