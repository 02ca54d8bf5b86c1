/*
 * Builds the encryption key state from one #EXT-X-KEY line, reading its attributes with
 * M3U8Merger.parseAttributes and resolving URI against the playlist URL. M3U8.parse keeps the
 * latest result and hands it to every later segment.
 */
package com.valretro.download.m3u8;

import java.io.Serializable;
import java.util.Map;

import app.dialogs.FormatUtils;

import app.download.m3u8.M3U8Merger;

public class ExtXKey implements Serializable {
    public String METHOD;
    public String IV;
    public String URI;

    public static ExtXKey parse(
            String m3uUrl,
            String line
    ) {
        ExtXKey extXKey = new ExtXKey();
        Map<String, String> kvMap = M3U8Merger.parseAttributes(line);
        extXKey.METHOD = kvMap.get("METHOD");
        extXKey.IV = kvMap.get("IV");
        extXKey.URI = FormatUtils.resolveUrl(m3uUrl, kvMap.get("URI"));

        // Clearing METHOD here is what makes ExtInf.parse leave a segment without a key.
        if ("none".equals(extXKey.METHOD) || "NONE".equals(extXKey.METHOD)) {
            extXKey.METHOD = null;
            extXKey.URI = null;
            extXKey.IV = null;
        }

        return extXKey;
    }
}
