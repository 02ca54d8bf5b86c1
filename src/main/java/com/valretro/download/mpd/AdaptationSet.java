/*
 * Builds one adaptation set from an MPD AdaptationSet element. It reads attributes first, then the
 * ContentProtection children, then one Representation per child that yields segments, narrowing
 * the base URL by any BaseURL child. Representations are then ordered tallest first. When no
 * contentType attribute is present, the type is inferred from the set's mimeType or from its
 * representations. Period.parse calls this and keeps only sets that end with at least one
 * representation and a type of video or audio.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import app.dialogs.FormatUtils;

import media.merge.DashMerger;

public class AdaptationSet implements Serializable {

    public final static String ContentType_Audio = "audio";
    public final static String ContentType_Video = "video";

    /**
     * Back-reference to the owning period, left out of JSON so it forms no cycle;
     * Mpd.readMpdFromFile restores it after loading.
     */
    @JSONField(serialize = false)
    public Period period;

    public List<ContentProtection> contentProtectionList = new LinkedList<>();
    public List<Representation> representationList = new LinkedList<>();

    public String par;
    public String width;
    public String mimeType;
    public String startWithSAP;
    public String maxWidth;
    public String audioSamplingRate;
    public String frameRate;
    public String sar;
    public String height;
    public String contentType;
    public String maxHeight;
    public String codecs;
    public String lang;

    public static AdaptationSet parse(Period period, String baseUrl, Element element) {
        AdaptationSet adaptationSet = new AdaptationSet();
        adaptationSet.period = period;

        // Runs before the Representation loop because Representation.parse falls back to this
        // set's frameRate, width and height.
        DashMerger.readAttributes(adaptationSet, element);

        for (Element item : element.elements("ContentProtection")) {
            ContentProtection e = ContentProtection.parse(item);
            adaptationSet.contentProtectionList.add(e);
        }

        Element BaseURL = element.element("BaseURL");
        // Resolved against the period's base, so a relative BaseURL here only affects this set's
        // representations.
        if (BaseURL != null) baseUrl = FormatUtils.resolveUrl(baseUrl, BaseURL.getText());

        for (Element item : element.elements("Representation")) {
            Representation e = Representation.parse(adaptationSet, baseUrl, item);
            // A null result means the representation had no SegmentBase, SegmentList or
            // SegmentTemplate, so it is dropped.
            if (e != null) {
                adaptationSet.representationList.add(e);
            }
        }

        // Orders by height descending, so heights 480, 1080 and 720 become 1080, 720 and 480. A
        // missing or non-numeric height compares equal to anything, which leaves that pair where
        // it was.
        adaptationSet.representationList.sort((r1, r2) -> {
            if (r1.height == null || r2.height == null) return 0;
            try {
                int t1 = Integer.parseInt(r1.height);
                int t2 = Integer.parseInt(r2.height);
                if (t1 > t2) return -1;
                if (t1 < t2) return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        });

        // If mimeType holds both prefixes, the audio check runs last and wins.
        if (StringUtils.isEmpty(adaptationSet.contentType) && adaptationSet.mimeType != null) {
            if (adaptationSet.mimeType.contains("video/")) adaptationSet.contentType = ContentType_Video;
            if (adaptationSet.mimeType.contains("audio/")) adaptationSet.contentType = ContentType_Audio;
        }

        // Falls back to the representations, where the first one that gives any evidence decides.
        // It checks mimeType, then a sampling rate for audio, then width and height together for
        // video.
        if (StringUtils.isEmpty(adaptationSet.contentType)) {
            for (Representation representation : adaptationSet.representationList) {
                if (representation.mimeType != null) {
                    if (representation.mimeType.contains("video/")) {
                        adaptationSet.contentType = ContentType_Video;
                        break;
                    }
                    if (representation.mimeType.contains("audio/")) {
                        adaptationSet.contentType = ContentType_Audio;
                        break;
                    }
                }

                if (StringUtils.isNotEmpty(representation.audioSamplingRate)) {
                    adaptationSet.contentType = ContentType_Audio;
                    break;
                }

                if (StringUtils.isNotEmpty(representation.width)
                        && StringUtils.isNotEmpty(representation.height)) {
                    adaptationSet.contentType = ContentType_Video;
                    break;
                }
            }
        }

        return adaptationSet;
    }

}
