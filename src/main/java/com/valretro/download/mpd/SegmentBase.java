package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * A representation held in one file at its BaseURL; the index and initialization are byte ranges
 * of that file.
 */
public class SegmentBase implements Serializable {

    public String media;
    public String indexRange;
    public Initialization initialization;

    public static SegmentBase parse(String baseUrl, Element element) {
        SegmentBase segmentBase = new SegmentBase();
        // The whole representation is one file, so its media url is the base url itself.
        segmentBase.media = baseUrl;
        // Null when the element has no indexRange attribute.
        segmentBase.indexRange = element.attributeValue("indexRange");
        Element initializationElement = element.element("Initialization");
        // Initialization stays null when the element has none.
        if (initializationElement != null) {
            segmentBase.initialization = Initialization.parse(baseUrl, initializationElement);
        }
        return segmentBase;
    }

}
