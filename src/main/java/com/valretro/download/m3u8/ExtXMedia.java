/*
 * Describes one alternative rendition, such as an audio or subtitle track, from an #EXT-X-MEDIA
 * line. Attributes come from M3U8Merger.parseAttributes. URI is resolved only when present, and
 * NAME falls back to "unknown". M3U8.parse keeps only entries that have a URI and sorts them by
 * getSummaryInfo. M3U8.getGroupExtXMedia then selects them by TYPE and GROUP_ID.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;

import app.download.m3u8.M3U8Merger;

public class ExtXMedia implements Serializable {

    public static final String Type_AUDIO = "AUDIO";
    public static final String Type_SUBTITLES = "SUBTITLES";

    public String TYPE;
    public String GROUP_ID;
    public String NAME;
    public String LANGUAGE;
    public String URI;

    public static ExtXMedia parse(
            String m3uUrl,
            String line
    ) {
        ExtXMedia extXMedia = new ExtXMedia();
        Map<String, String> kvMap = M3U8Merger.parseAttributes(line);
        extXMedia.TYPE = kvMap.get("TYPE");
        extXMedia.GROUP_ID = kvMap.get("GROUP-ID");
        extXMedia.NAME = kvMap.get("NAME");
        extXMedia.LANGUAGE = kvMap.get("LANGUAGE");
        // When URI is absent it stays null, and M3U8.parse then drops the entry.
        if (kvMap.get("URI") != null) {
            extXMedia.URI = FormatUtils.resolveUrl(m3uUrl, kvMap.get("URI"));
        }

        if (StringUtils.isEmpty(extXMedia.NAME)) {
            extXMedia.NAME = "unknown";
        }

        return extXMedia;
    }

    @JSONField(serialize = false)
    public String getSummaryInfo() {
        // After parse, NAME is not empty. For example, NAME "English" with LANGUAGE "en" gives
        // "English en", and the same name without a language gives "English".
        String summaryInfo = this.NAME;
        if (StringUtils.isNotEmpty(this.LANGUAGE)) {
            summaryInfo += " " + this.LANGUAGE;
        }
        return summaryInfo;
    }
}
