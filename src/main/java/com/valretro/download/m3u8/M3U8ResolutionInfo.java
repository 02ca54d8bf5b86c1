package com.valretro.download.m3u8;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The variant picked from a master playlist: the video stream with its bandwidth and codecs, the
 * audio rendition (null when none) and the chosen subtitle renditions.
 */
public class M3U8ResolutionInfo implements Serializable {
    public String videoUrl;
    public String videoBANDWIDTH;
    public String videoCODECS;
    public ExtXMedia audio;
    /**
     * Starts empty, so a pick without subtitles needs no null check.
     */
    public List<ExtXMedia> subtitleList = new LinkedList<>();
}
