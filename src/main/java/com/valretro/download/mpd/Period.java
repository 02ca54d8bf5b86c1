/*
 * Represents one MPD period, holding the adaptation sets that survive parsing and a duration that
 * template segment counts are derived from.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import app.dialogs.FormatUtils;

import media.merge.DashMerger;

public class Period implements Serializable {

    @JSONField(serialize = false)
    public Mpd mpd;

    public String duration;

    public List<AdaptationSet> adaptationSetList = new LinkedList<>();

    public static Period parse(Mpd mpd, String baseUrl, Element element) {
        Period period = new Period();
        period.mpd = mpd;
        // Kept as raw text; getDurationSecond converts it.
        period.duration = element.attributeValue("duration");

        Element BaseURL = element.element("BaseURL");
        if (BaseURL != null) baseUrl = FormatUtils.resolveUrl(baseUrl, BaseURL.getText());

        for (Iterator<Element> it = element.elements("AdaptationSet").iterator(); it.hasNext(); ) {
            Element item = it.next();
            AdaptationSet adaptationSet = AdaptationSet.parse(period, baseUrl, item);
            // Sets with no usable representation, or whose contentType ended as neither video nor
            // audio, are not kept.
            if (adaptationSet.representationList.isEmpty()) continue;
            if (!AdaptationSet.ContentType_Video.equals(adaptationSet.contentType)
                    && !AdaptationSet.ContentType_Audio.equals(adaptationSet.contentType)) continue;
            period.adaptationSetList.add(adaptationSet);
        }
        return period;
    }

    @JSONField(serialize = false)
    public double getDurationSecond() {
        String duration = this.duration;
        if (StringUtils.isEmpty(duration)) {
            // With no period duration, the presentation's overall duration is used, which needs
            // the mpd back-reference to be set.
            duration = mpd.mediaPresentationDuration;
        }
        return DashMerger.parseDuration(duration);
    }

}
