/*
 * Plain serializable pairing of a download plan with an MPD file.
 */
package com.valretro.download.mpd;

import com.valretro.download.core.Plan;

import java.io.File;
import java.io.Serializable;

public class MPDMergeData implements Serializable {
    public Plan plan;
    public File mpdFile;
}
