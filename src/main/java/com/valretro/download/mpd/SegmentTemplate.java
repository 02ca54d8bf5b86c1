/*
 * Expands a DASH SegmentTemplate into the full list of segment URLs for one representation.
 * Identifier placeholders are substituted first, then the URL is resolved against the base, and
 * numbers or times are filled in per segment. Segments come either from a SegmentTimeline, which
 * gives explicit durations and repeat counts, or from a fixed duration and timescale divided into
 * the period length.
 */
package com.valretro.download.mpd;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

import app.dialogs.FormatUtils;

public class SegmentTemplate implements Serializable {

    public String initialization;
    public List<String> segmentUrlList = new LinkedList<>();

    public static SegmentTemplate parse(Representation representation, String baseUrl, Element element) {
        SegmentTemplate segmentTemplate = new SegmentTemplate();

        String initialization = element.attributeValue("initialization");
        if (StringUtils.isNotEmpty(initialization)) {
            if (initialization.contains("$RepresentationID$")) {
                // Only $RepresentationID$ and $Bandwidth$ are applied to the initialization URL;
                // it gets no number or time.
                initialization = initialization.replace("$RepresentationID$", representation.id);
            }
            if (initialization.contains("$Bandwidth$")) {
                initialization = initialization.replace("$Bandwidth$", representation.bandwidth);
            }
            segmentTemplate.initialization = FormatUtils.resolveUrl(baseUrl, initialization);
        }

        String media = element.attributeValue("media");
        if (media.contains("$RepresentationID$")) {
            media = media.replace("$RepresentationID$", representation.id);
        }
        if (media.contains("$Bandwidth$")) {
            media = media.replace("$Bandwidth$", representation.bandwidth);
        }

        media = FormatUtils.resolveUrl(baseUrl, media);

        Element SegmentTimeline = element.element("SegmentTimeline");

        if (SegmentTimeline != null) {

            // Segment numbers start at startNumber, default 1, and keep counting across all S
            // elements.
            int i = Integer.parseInt(element.attributeValue("startNumber", "1"));

            // Running start time in timescale units, carried from one S element to the next.
            long t = 0;
            for (Iterator<Element> it = SegmentTimeline.elements("S").iterator(); it.hasNext(); ) {
                Element item = it.next();

                // 片段的数量: r 是第一个片段之后重复的次数, 共 r+1 个片段
                long r = Long.parseLong(item.attributeValue("r", "0")) + 1;
                // 开始的时刻
                long T = Long.parseLong(item.attributeValue("t", "0"));
                // 每个片段的长度
                long d = Long.parseLong(item.attributeValue("d", "0"));

                // A positive t resets the running time; an absent or zero t continues from where
                // the previous S ended.
                if (T > 0) t = T;

                // For t=0, d=2000 and r=2, this yields three URLs whose $Time$ values are 0, 2000
                // and 4000, and the next S starts at 6000.
                long time = t;
                for (long j = 0; j < r; j++) {
                    String url = fillNumber(media, i);
                    if (url.contains("$Time$")) {
                        url = url.replace("$Time$", time + "");
                    }
                    segmentTemplate.segmentUrlList.add(url);
                    time += d;
                    i++;
                }

                // Advances past all r+1 segments of this S.
                t += d * r;
            }

        } else {

            String duration = element.attributeValue("duration");
            String timescale = element.attributeValue("timescale", "1");

            // For example, duration 4000 with timescale 1000 gives 4-second segments, so a
            // 10-second period needs ceil(2.5) = 3 segments.
            double segmentSeconds = (Double.parseDouble(duration) / Double.parseDouble(timescale));
            // Needs representation.adaptationSet.period to be set, which the parse chain does
            // before reaching here.
            int count = (int) Math.ceil(representation.adaptationSet.period.getDurationSecond() / segmentSeconds);
            int number = Integer.parseInt(element.attributeValue("startNumber", "1"));
            for (int i = 0; i < count; i++) {
                String url = fillNumber(media, number);
                segmentTemplate.segmentUrlList.add(url);
                number++;
            }
        }

        return segmentTemplate;
    }

    /**
     * Fills $Number$ plainly, or a padded form such as $Number%05d$, where the format is reduced
     * to a pad character and a width, so 7 becomes 00007.
     */
    private static String fillNumber(String url, int number) {
        if (url.contains("$Number$")) {
            url = url.replace("$Number$", number + "");
        } else if (url.contains("$Number%")) {
            String regex = "\\$Number(.*?)\\$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);
            matcher.find();
            String padding = matcher.group(1);
            // Removes every % and d, leaving the pad character followed by the width, so %05d
            // becomes 05.
            String pd = padding.replace("%", "").replace("d", "");
            String ch = pd.charAt(0) + "";
            pd = pd.substring(1);
            int len = Integer.parseInt(pd);
            String a = number + "";
            while (a.length() < len) a = ch + a;
            url = url.replace("$Number" + padding + "$", a);
        }
        return url;
    }

}
