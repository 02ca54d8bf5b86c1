/*
 * Holds an initialization segment reference read from an XML element: the range attribute is kept
 * as raw text, while sourceURL is resolved against the supplied base URL.
 */
package com.valretro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

import app.dialogs.FormatUtils;

public class Initialization implements Serializable {

    public String range;
    public String sourceURL;

    public static Initialization parse(String baseUrl, Element element) {
        Initialization initialization = new Initialization();
        initialization.range = element.attributeValue("range");
        initialization.sourceURL = FormatUtils.resolveUrl(baseUrl, element.attributeValue("sourceURL"));
        return initialization;
    }

}
