/*
 * Parses a DASH manifest into a tree of Mpd, Period, AdaptationSet, Representation and segment
 * objects, and caches that tree as JSON in the movie directory. parse reads only the first Period
 * and resolves BaseURL at each level against the level above. Every child keeps a back-reference
 * to its parent. Those back-references are excluded from JSON, so readMpdFromFile must re-link
 * them after loading. getMediaList then turns a chosen representation id and content type into the
 * ordered list of initialization and media URLs to fetch.
 */
package com.valretro.download.mpd;

import com.alibaba.fastjson.annotation.JSONField;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import app.dialogs.FormatUtils;

import media.merge.DashMerger;

public class Mpd implements Serializable {

    public final static String Type_Static = "static";
    public final static String Type_Dynamic = "dynamic";

    /**
     * Only one period is kept; parse stops after the first Period element.
     */
    public Period period;

    public String type; // 类型 static 静态 dynamic 动态 直播啥的
    public String profiles;
    public String mediaPresentationDuration; // 整个影片的时长
    public String minimumUpdatePeriod;
    /**
     * The manifest URL as given to parse, not the BaseURL-resolved one; it names the cached JSON
     * file.
     */
    public String mpdUrl;

    public static Mpd parse(String mpdUrl, String data) throws UnsupportedEncodingException, DocumentException {
        SAXReader reader = new SAXReader();
        // Manifests come from the network: do not resolve external entities
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        InputStream inputStream = new ByteArrayInputStream(data.getBytes("utf-8"));
        Document document = reader.read(inputStream);
        Element root = document.getRootElement();
        Mpd mpd = new Mpd();
        DashMerger.readAttributes(mpd, root);
        // Set before BaseURL is applied to mpdUrl below, so the stored value stays the manifest
        // address and matches the file name used by writeMpd2File and readMpdFromFile.
        mpd.mpdUrl = mpdUrl;

        Element BaseURL = root.element("BaseURL");
        if (BaseURL != null) mpdUrl = FormatUtils.resolveUrl(mpdUrl, BaseURL.getText());

        for (Iterator<Element> it = root.elements("Period").iterator(); it.hasNext(); ) {
            Element element = it.next();
            mpd.period = Period.parse(mpd, mpdUrl, element);
            break;
        }

        return mpd;
    }

    /**
     * 从文件中读取mpd
     */
    public static Mpd readMpdFromFile(String moviesDir, String url) throws IOException {
        // The directory string is joined without a separator, so it must already end with one; a
        // missing file gives null rather than an exception.
        File file = new File(moviesDir + FormatUtils.toFileName(url) + ".json");
        if (!file.exists()) return null;
        Mpd mpd = JSON.parseObject(FileUtils.readFileToString(file, "utf-8"), Mpd.class);
        // 重新关联对象
        mpd.period.mpd = mpd;
        // Parent links are excluded from JSON, so without this loop any code that walks up from a
        // representation or set would find null parents.
        mpd.period.adaptationSetList.forEach(adaptationSet -> {
            adaptationSet.period = mpd.period;
            if (adaptationSet.representationList != null) {
                adaptationSet.representationList.forEach(representation -> {
                    representation.adaptationSet = adaptationSet;
                });
            }
        });
        return mpd;
    }

    /**
     * 保存mpd到文件
     */
    public static void writeMpd2File(String movieDir, Mpd mpd) throws IOException {
        // Uses the same file-name rule as readMpdFromFile, so a saved manifest can be found again
        // by its URL.
        File file = new File(movieDir + FormatUtils.toFileName(mpd.mpdUrl) + ".json");
        String json = JSON.toJSONString(mpd);
        FileUtils.writeStringToFile(file, json, "utf-8");
    }

    /**
     * 获取这个清晰度对应的 片段
     *
     * @param representationId 准备下载的清晰度
     * @param contentType      类型，audio 或 video
     */
    @JSONField(serialize = false)
    public List<MediaInfo> getMediaList(String representationId, String contentType) {
        if (StringUtils.isEmpty(representationId)) {
            return new LinkedList<>();
        }
        // Returns an empty list, not null, when the id is empty or no representation matches.
        Representation representation = getRepresentation(representationId, contentType);
        if (representation == null) return new LinkedList<>();
        List<MediaInfo> mediaList = new LinkedList<>();
        // Representation.parse fills at most one of the three segment sources, so normally only
        // one branch below adds entries, and initialization entries come before their media
        // segments.
        if (representation.segmentBase != null) {
            mediaList.add(MediaInfo.parseMedia(representation.segmentBase.media, contentType));
        }
        if (representation.segmentList != null) {
            if (representation.segmentList.initialization != null) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentList.initialization.sourceURL, contentType));
            }
            for (SegmentURL segmentURL : representation.segmentList.segmentURLList) {
                mediaList.add(MediaInfo.parseMedia(segmentURL.media, contentType));
            }
        }
        if (representation.segmentTemplate != null) {
            if (StringUtils.isNotEmpty(representation.segmentTemplate.initialization)) {
                mediaList.add(MediaInfo.parseInitialization(representation.segmentTemplate.initialization, contentType));
            }
            for (String url : representation.segmentTemplate.segmentUrlList) {
                mediaList.add(MediaInfo.parseMedia(url, contentType));
            }
        }
        return mediaList;
    }

    /**
     * 从清晰度id获取清晰度对象
     */
    @JSONField(serialize = false)
    public Representation getRepresentation(String representationId, String contentType) {
        // The first representation whose id and set contentType both match is returned, so the
        // same id under audio and video is told apart by contentType; the adaptationSet link is
        // re-set on the way out.
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            for (Representation representation : adaptationSet.representationList) {
                if (representation.id.equals(representationId) && adaptationSet.contentType.equals(contentType)) {
                    representation.adaptationSet = adaptationSet;
                    return representation;
                }
            }
        }
        return null;
    }

    /**
     * 是否是加密的
     */
    @JSONField(serialize = false)
    public boolean isEncrypted() {
        for (AdaptationSet adaptationSet : period.adaptationSetList) {
            // Only ContentProtection elements at the adaptation-set level are counted.
            if (!adaptationSet.contentProtectionList.isEmpty()) return true;
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isLive() {
        // True only for type dynamic.
        return Type_Dynamic.equals(type);
    }

    @JSONField(serialize = false)
    public int getMinimumUpdatePeriodSecond() {
        // An empty minimumUpdatePeriod gives a default of 3 seconds.
        if (StringUtils.isEmpty(minimumUpdatePeriod)) return 3;
        return DashMerger.parseDuration(minimumUpdatePeriod);
    }

}
