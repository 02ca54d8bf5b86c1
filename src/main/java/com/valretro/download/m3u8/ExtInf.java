/*
 * Holds one media segment of an HLS playlist and builds it from the tag lines gathered up to its
 * URI line. M3U8.parse passes those lines along with the key and map in force at that point. parse
 * reads the duration and byte range from the tags and resolves the URI line against the playlist
 * URL. The byte-range getters read a "length@offset" string, and getFileName hashes the URL,
 * offset and length, so segments that share one file still get distinct local names.
 */
package com.valretro.download.m3u8;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.dialogs.FormatUtils;

public class ExtInf implements Serializable {

    public double duration;
    public String url;
    public String byteRange; //#EXT-X-BYTERANGE
    public ExtXKey extXKey;

    public ExtXMap extXMap;

    public static ExtInf parse(
            String m3uUrl,
            List<String> lines,
            ExtXKey extXKey,
            ExtXMap extXMap
    ) {
        ExtInf extInf = new ExtInf();
        // A key is attached only when it has a method. ExtXKey.parse clears METHOD for NONE, so a
        // key line that turns encryption off leaves extXKey null and the segment counts as
        // unencrypted.
        if (extXKey != null && StringUtils.isNotEmpty(extXKey.METHOD)) {
            extInf.extXKey = extXKey;
        }
        if (extXMap != null) {
            extInf.extXMap = extXMap;
        }
        for (String line : lines) {
            if (line.startsWith("#")) {
                if (line.startsWith("#EXTINF")) {
                    try {
                        // For "#EXTINF:9.009,title", the text after ":" is "9.009,title", and the
                        // part before "," gives 9.009. A malformed line is only logged and leaves
                        // duration at 0.
                        extInf.duration = Double.parseDouble(line.split(":")[1].split(",")[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                    extInf.byteRange = line.split(":")[1].trim();
                }
            } else {
                // Only the last non-tag line counts. M3U8.parse calls this with exactly one, the
                // URI line that ends the gathered lines.
                extInf.url = FormatUtils.resolveUrl(m3uUrl, line);
            }
        }

        return extInf;
    }

    @JSONField(serialize = false)
    public long getByteRangeLength() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        // For "1000@500" this returns 1000. A value that is not a number throws
        // NumberFormatException.
        return Long.parseLong(byteRange.split("@")[0]);
    }

    @JSONField(serialize = false)
    public long getByteRangeOffset() {
        if (StringUtils.isEmpty(byteRange)) {
            return 0;
        }
        String[] split = byteRange.split("@");
        // With no "@" part the offset is reported as 0; M3U8.parse has already added the offset
        // of a range that follows the previous segment's range of the same file.
        if (split.length < 2) {
            return 0;
        }
        return Long.parseLong(split[1]);
    }

    @JSONField(serialize = false)
    public String getFileName() {
        // For a url u and range "1000@500", the name is the hash of "u@500-1000" plus ".ts". A
        // segment without a range hashes "u@0-0".
        return FormatUtils.hash(this.url + "@" + getByteRangeOffset() + "-" + getByteRangeLength()) + ".ts";
    }
}
