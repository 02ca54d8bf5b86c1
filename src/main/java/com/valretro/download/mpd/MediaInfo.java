/*
 * Describes one downloadable piece of a representation, either an initialization segment or a
 * media segment, tagged with audio or video.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MediaInfo implements Serializable {

    public String media;
    public String initialization;

    public String contentType; // 音频 或 视频
    public String filePath; // 文件路径

    /**
     * Used for the initialization entry that Mpd.getMediaList places ahead of the media segments;
     * media stays null.
     */
    public static MediaInfo parseInitialization(String initialization, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.initialization = initialization;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    public static MediaInfo parseMedia(String media, String contentType) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.media = media;
        mediaInfo.contentType = contentType;
        return mediaInfo;
    }

    /**
     * Media wins when set, so initialization entries fall back to their initialization URL; this
     * getter is not written to JSON.
     */
    @JSONField(serialize = false)
    public String getMediaUrl() {
        String url = initialization;
        if (StringUtils.isNotEmpty(media)) {
            url = media;
        }
        return url;
    }

}
