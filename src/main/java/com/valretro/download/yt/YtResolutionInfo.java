/*
 * Carries a pair of audio and video stream URLs as one serializable value.
 */
package com.valretro.download.yt;

import java.io.Serializable;

public class YtResolutionInfo implements Serializable {

	public String audioUrl;
	public String videoUrl;
}
