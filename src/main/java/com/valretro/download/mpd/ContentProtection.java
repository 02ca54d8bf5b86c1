package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

import media.merge.DashMerger;

/**
 * A DRM scheme declared on an adaptation set; any of them makes the manifest count as encrypted.
 */
public class ContentProtection implements Serializable {

    public String schemeIdUri;
    public String value;
    public String default_KID; // cenc:default_KID

    /**
     * Fields are filled from the element's attributes through DashMerger.readAttributes; nothing
     * is checked here.
     */
    public static ContentProtection parse(Element element) {
        ContentProtection contentProtection = new ContentProtection();
        DashMerger.readAttributes(contentProtection, element);
        return contentProtection;
    }

}
