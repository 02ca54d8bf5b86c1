/*
 * Holds an #EXT-X-MAP initialization section, with its URI resolved against the playlist URL and
 * an optional BYTERANGE attribute. M3U8.parse keeps the latest one and ExtInf.parse attaches it to
 * every following segment. The byte-range getters and getFileName work as in ExtInf: they read
 * "length@offset", report 0 for a missing part, and hash URI, offset and length into a local .ts
 * name.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;

import app.download.m3u8.M3U8Merger;

public class ExtXMap implements Serializable {
    public String URI;
    public String byteRange; //#EXT-X-BYTERANGE

    public static ExtXMap parse(
            String m3uUrl,
            String line
    ) {
        ExtXMap extXMap = new ExtXMap();
        Map<String, String> kvMap = M3U8Merger.parseAttributes(line);
        extXMap.URI = FormatUtils.resolveUrl(m3uUrl, kvMap.get("URI"));
        extXMap.byteRange = kvMap.get("BYTERANGE");
        return extXMap;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        return Long.parseLong(byteRange.split("@")[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        String[] split = byteRange.split("@");
        // M3U8.parse does not complete a map range that has no offset, so such a range reads as
        // offset 0.
        if (split.length < 2) {
            return 0;
        }
        return Long.parseLong(split[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        return FormatUtils.hash(this.URI + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
    }
}
