/*
 * Parses a DASH SegmentList element into its optional initialization and its SegmentURL entries in
 * document order, resolving each against the base URL it is given.
 */
package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class SegmentList implements Serializable {

    public Initialization initialization;
    public List<SegmentURL> segmentURLList = new LinkedList<>();

    public static SegmentList parse(String baseUrl, Element element) {
        SegmentList segmentList = new SegmentList();
        Element initializationElement = element.element("Initialization");
        if (initializationElement != null) {
            segmentList.initialization = Initialization.parse(baseUrl, initializationElement);
        }
        // An element with no SegmentURL children leaves the list empty rather than null.
        for (Element item : element.elements("SegmentURL")) {
            segmentList.segmentURLList.add(SegmentURL.parse(baseUrl, item));
        }
        return segmentList;
    }

}
