/*
 * Builds one quality level from a Representation element and summarizes it for display. Missing
 * frameRate, width and height are inherited from the owning adaptation set. The base URL is
 * narrowed by a BaseURL child before segments are parsed. Segment addressing comes from the first
 * source found, in the order SegmentBase, SegmentList, own SegmentTemplate, then the parent's
 * SegmentTemplate.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import app.dialogs.FormatUtils;

import media.merge.DashMerger;

public class Representation implements Serializable {

    public String mimeType; // 媒体类型
    public String height; // 视频高度
    public String width; // 视频宽度
    public String scanType;
    public String audioSamplingRate;
    public String id;
    public String bandwidth;
    public String frameRate; // 视频帧率
    public String codecs; // 视频编码或音频编码

    public SegmentBase segmentBase;
    public SegmentList segmentList;
    public SegmentTemplate segmentTemplate;

    /**
     * Excluded from JSON; restored by Mpd.readMpdFromFile and by Mpd.getRepresentation.
     */
    @JSONField(serialize = false)
    public AdaptationSet adaptationSet;

    public static Representation parse(AdaptationSet adaptationSet, String baseUrl, Element element) {
        Representation representation = new Representation();
        representation.adaptationSet = adaptationSet;
        DashMerger.readAttributes(representation, element);
        // Inherits from the adaptation set, whose attributes must already have been read.
        if (StringUtils.isEmpty(representation.frameRate)) {
            representation.frameRate = adaptationSet.frameRate;
        }
        if (StringUtils.isEmpty(representation.width)) {
            representation.width = adaptationSet.width;
        }
        if (StringUtils.isEmpty(representation.height)) {
            representation.height = adaptationSet.height;
        }

        Element BaseURL = element.element("BaseURL");
        if (BaseURL != null) baseUrl = FormatUtils.resolveUrl(baseUrl, BaseURL.getText());

        Element segmentBaseElement = element.element("SegmentBase");
        if (segmentBaseElement != null) {
            representation.segmentBase = SegmentBase.parse(baseUrl, segmentBaseElement);
            // Each branch returns at once, so later segment sources are ignored when an earlier
            // one exists.
            return representation;
        }

        Element segmentListElement = element.element("SegmentList");
        if (segmentListElement != null) {
            representation.segmentList = SegmentList.parse(baseUrl, segmentListElement);
            return representation;
        }

        Element segmentTemplateElement = element.element("SegmentTemplate");
        if (segmentTemplateElement != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseUrl, segmentTemplateElement);
            return representation;
        }

        Element parent = element.getParent();

        // A SegmentTemplate on the parent element is parsed separately for each representation, so
        // $RepresentationID$ and $Bandwidth$ take this representation's values.
        segmentTemplateElement = parent.element("SegmentTemplate");
        if (segmentTemplateElement != null) {
            representation.segmentTemplate = SegmentTemplate.parse(representation, baseUrl, segmentTemplateElement);
            return representation;
        }

        // No segment source was found; AdaptationSet.parse drops null results.
        return null;
    }

    /**
     * Joins the non-empty fields, each followed by a space; for example, width 1920, height 1080,
     * lang en and codecs avc1 give "1920x1080 en avc1 ". With nothing set, it returns "unknown".
     */
    public String getSummaryInfo() {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(width)) {
            builder.append(width + "x" + height + " ");
        }
        if (adaptationSet != null && StringUtils.isNotEmpty(adaptationSet.lang)) {
            builder.append(adaptationSet.lang);
            builder.append(" ");
        }
        if (StringUtils.isNotEmpty(bandwidth)) {
            builder.append(bandwidth + " ");
        }
        if (StringUtils.isNotEmpty(codecs)) {
            builder.append(codecs + " ");
        }
        if (StringUtils.isNotEmpty(audioSamplingRate)) {
            builder.append(audioSamplingRate + " ");
        }
        if (builder.length() == 0) {
            return "unknown";
        }
        return builder.toString();
    }

}
