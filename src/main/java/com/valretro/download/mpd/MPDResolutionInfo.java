package com.valretro.download.mpd;

import java.io.Serializable;

/**
 * The representations picked from a DASH manifest; an id stays null when nothing of that type was
 * chosen.
 */
public class MPDResolutionInfo implements Serializable {
    /**
     * Matched against Representation ids when the manifest's video media are looked up.
     */
    public String videoRepresentationId;
    public String audioRepresentationId;
}
