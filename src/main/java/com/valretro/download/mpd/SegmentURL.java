/*
 * Holds one SegmentList entry: mediaRange is kept as raw text and media is resolved against the
 * supplied base URL.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

import app.dialogs.FormatUtils;

public class SegmentURL implements Serializable {

    public String mediaRange;
    public String media;

    public static SegmentURL parse(String baseUrl, Element element) {
        SegmentURL segmentURL = new SegmentURL();
        segmentURL.mediaRange = element.attributeValue("mediaRange");
        segmentURL.media = FormatUtils.resolveUrl(baseUrl, element.attributeValue("media"));
        return segmentURL;
    }

}
