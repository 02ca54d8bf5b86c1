/*
 * Parses HLS playlist text into a model of either a master playlist, with variant streams and
 * alternative media, or a media playlist of segments, and answers questions about that model.
 * parse walks the lines once. It records header tags directly, remembers the current key and map,
 * and buffers other tags until a URI line turns the buffer into one ExtXStreamInf or ExtInf.
 * Afterwards, variants are ordered by height and media by summary text. The query methods read the
 * resulting lists. toLocalM3U8File writes a playlist of only the segments already on disk, using
 * M3U8Merger.buildM3u8.
 */
package com.valretro.download.m3u8;

import android.util.Log;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.download.m3u8.M3U8Merger;

public final class M3U8 implements Serializable {
    /*
#EXT-X-MEDIA-SEQUENCE:608069
#EXT-X-VERSION:4
#EXT-X-PART-INF:PART-TARGET=0.33400
     */

    private final static String tag = "M3U8";

    public String m3u8Url;

    public long EXT_X_TARGETDURATION = 0;
    public boolean EXT_X_ENDLIST = false;
    /**
     * The media sequence is kept as text, and isLive compares it against "0".
     */
    public String EXT_X_MEDIA_SEQUENCE;
    public List<ExtInf> EXT_INF_LIST = new LinkedList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new LinkedList<>();
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new LinkedList<>();
    public static M3U8 parse(String m3uUrl, String m3uContent) {
        Log.d(tag, "加载m3u8内容:" + m3uContent);

        M3U8 m3U8 = new M3U8();
        m3U8.m3u8Url = m3uUrl;

        List<String> tmp = new LinkedList<>();
        // The limit keeps trailing empty entries, and the loop skips them. trim also removes a
        // "\r" left by CRLF line endings.
        String[] m3uLinesArray = m3uContent.split("\n", Integer.MAX_VALUE);
        // The key and map carry over to every later segment until another key or map line replaces
        // them.
        ExtXKey lastExtXKey = null;
        ExtXMap lastExtXMap = null;
        for (String line : m3uLinesArray) {
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }

            if (line.startsWith("#")) {
                // Only this dispatch ignores case. Lines buffered in tmp are later matched with
                // their original case.
                String uLine = line.toUpperCase();
                if (uLine.startsWith("#EXT-X-ENDLIST")) {
                    m3U8.EXT_X_ENDLIST = true;
                    //发现m3u结束，不再处理后面内容
                    break;
                } else if (uLine.startsWith("#EXT-X-DISCONTINUITY")) {
                    //ignore this tag
                } else if (uLine.startsWith("#EXT-X-TARGETDURATION")) {
                    // "#EXT-X-TARGETDURATION:10" gives 10. A non-integer value throws out of
                    // parse.
                    m3U8.EXT_X_TARGETDURATION = Long.parseLong(line.split(":")[1]);
                } else if (uLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    m3U8.EXT_X_MEDIA_SEQUENCE = line.split(":")[1].trim();
                } else if (uLine.startsWith("#EXT-X-MEDIA")) {
                    ExtXMedia extXMedia = ExtXMedia.parse(m3uUrl, line);

                    if (!StringUtils.isEmpty(extXMedia.URI)) {
                        //字幕必须要has language
                        if (!ExtXMedia.Type_SUBTITLES.equals(extXMedia.TYPE)
                                || !StringUtils.isEmpty(extXMedia.LANGUAGE)) {
                            m3U8.EXT_X_MEDIA_LIST.add(extXMedia);
                        }
                    }
                } else if (uLine.startsWith("#EXT-X-KEY")) {
                    lastExtXKey = ExtXKey.parse(m3uUrl, line);
                } else if (uLine.startsWith("#EXT-X-MAP")) {
                    lastExtXMap = ExtXMap.parse(m3uUrl, line);
                } else {
                    // #EXTINF, #EXT-X-STREAM-INF, #EXT-X-BYTERANGE and unknown tags wait here
                    // until the next URI line.
                    tmp.add(line);
                }
            } else {
                tmp.add(line);

                //put：遇到URI行时，将收集的标签行与该URI组合成一个条目
                for (String x : tmp) {
                    Object obj = null;
                    List targetList = null;

                    if (x.startsWith("#EXT-X-STREAM-INF")) {
                        obj = ExtXStreamInf.parse(m3uUrl, tmp);
                        targetList = m3U8.EXT_X_STREAM_INF_LIST;
                    } else if (x.startsWith("#EXTINF")) {
                        ExtInf extInf = ExtInf.parse(m3uUrl, tmp, lastExtXKey, lastExtXMap);
                        // A BYTERANGE without an offset starts right after the previous segment's
                        // range of the same file.
                        ExtInf previous = m3U8.EXT_INF_LIST.isEmpty() ? null : m3U8.EXT_INF_LIST.get(m3U8.EXT_INF_LIST.size() - 1);
                        // Previous range "1000@0" and current "500" on the same url become
                        // "500@1000".
                        if (previous != null && extInf.byteRange != null && !extInf.byteRange.contains("@") && previous.url.equals(extInf.url)) {
                            extInf.byteRange += "@" + (previous.getByteRangeOffset() + previous.getByteRangeLength());
                        }
                        obj = extInf;
                        targetList = m3U8.EXT_INF_LIST;
                    }

                    if (obj == null || targetList == null) {
                        continue;
                    }

                    targetList.add(obj);
                    break;
                }
                // Clearing the buffer keeps this entry's tags from leaking into the next one.
                tmp.clear();
            }

        }
        Log.d(tag, "加载完成");

        //按分辨率从高到低排序
        if (!m3U8.EXT_X_STREAM_INF_LIST.isEmpty()) {
            // Variants are sorted by the height after "x", highest first. For "1280x720" against
            // "1920x1080", 720 < 1080 returns 1, so 1080 comes first. A side whose height can't be
            // read sorts after the other.
            m3U8.EXT_X_STREAM_INF_LIST.sort((a, b) -> {
                String aStr = a.RESOLUTION;
                String bStr = b.RESOLUTION;
                aStr = aStr == null ? "" : aStr;
                bStr = bStr == null ? "" : bStr;
                if (aStr.equals(bStr)) {
                    return 0;
                }

                int aHeight = -1;
                try {
                    aHeight = Integer.parseInt(aStr.split("x")[1]);
                } catch (Exception e) {
                    return 1;
                }

                int bHeight = -1;
                try {
                    bHeight = Integer.parseInt(bStr.split("x")[1]);
                } catch (Exception e) {
                    return -1;
                }

                if (aHeight > bHeight) {
                    return -1;
                } else if (aHeight < bHeight) {
                    return 1;
                } else {
                    return 0;
                }
            });
        }

        //按名称和语言排序
        if (!m3U8.EXT_X_MEDIA_LIST.isEmpty()) {
            // Media are sorted alphabetically by the "NAME LANGUAGE" summary.
            m3U8.EXT_X_MEDIA_LIST.sort((a, b) -> {
                return a.getSummaryInfo().compareTo(b.getSummaryInfo());
            });
        }

        return m3U8;
    }

    @JSONField(serialize = false)
    public String getEncryptMethod() {
        // The first segment method other than AES-128 wins. Otherwise the result is "AES-128" if
        // any segment uses it, or null with no keys. METHOD is non-empty here because ExtInf.parse
        // attaches only keys that have one.
        String encryptMethod = null;
        for (ExtInf it : this.EXT_INF_LIST) {
            if (it.extXKey == null) {
                continue;
            }
            if (it.extXKey.METHOD.equals("AES-128")) {
                encryptMethod = "AES-128";
                continue;
            }
            encryptMethod = it.extXKey.METHOD;
            break;
        }
        return encryptMethod;
    }

    @JSONField(serialize = false)
    public List<ExtXMedia> getGroupExtXMedia(String type, String groupId) {
        List<ExtXMedia> result = new LinkedList<>();
        for (ExtXMedia extXMedia : this.EXT_X_MEDIA_LIST) {
            // StringUtils.equals treats two nulls as equal, so a null type or group matches
            // entries that lack that attribute.
            if (StringUtils.equals(type, extXMedia.TYPE)) {
                if (StringUtils.equals(groupId, extXMedia.GROUP_ID)) {
                    result.add(extXMedia);
                }
            }
        }
        return result;
    }

    @JSONField(serialize = false)
    public boolean isEncrypted() {
        //若有一个ts是加密的，则整个过程都属于加密状态
        for (ExtInf extInf : this.EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                return true;
            }
        }
        return false;
    }

    @JSONField(serialize = false)
    public boolean isLive() {
        //若EXT_X_ENDLIST为true，则表示直播结束，不再更新m3u8；mediaSequence：表示起始序号。这两者作为判断直播的条件
        boolean isLive = !this.EXT_X_ENDLIST && StringUtils.isNotEmpty(EXT_X_MEDIA_SEQUENCE) && !EXT_X_MEDIA_SEQUENCE.equals("0");
        Log.d(tag, "判断是否是直播:EXT_X_ENDLIST=" + this.EXT_X_ENDLIST + ", EXT_X_MEDIA_SEQUENCE=" + EXT_X_MEDIA_SEQUENCE + ", isLive=" + isLive);
        return isLive;
    }

    @JSONField(serialize = false)
    public boolean isMaster() {
        // A playlist is a master as soon as one variant stream was parsed.
        return !this.EXT_X_STREAM_INF_LIST.isEmpty();
    }

    /**
     * 通过删除未下载的分段，转换m3u8 -> 本地m3u8。将剔除不存在或为空文件的分段。
     */
    @JSONField(serialize = false)
    public void toLocalM3U8File(File targetM3U8File, String baseDirPath)
            throws IOException {
        // The old file is removed first, so when no segment is on disk no playlist file remains.
        if (targetM3U8File.exists()) {
            targetM3U8File.delete();
        }

        // The separator is needed because file names are appended by string concatenation.
        if (!baseDirPath.endsWith("/")) {
            baseDirPath += "/";
        }

        List<ExtInf> localExtInfList = new LinkedList<>();
        for (ExtInf extInf : this.EXT_INF_LIST) {
            File segFile = new File(baseDirPath + extInf.getFileName());
            // A file that is missing, a directory, or zero bytes is left out of the local
            // playlist.
            boolean exists = segFile.exists() && segFile.isFile() && segFile.length() > 0;
            if (exists) {
                ExtInf localExtInf = new ExtInf();
                localExtInf.duration = extInf.duration;
                // The local entry keeps only the duration and the bare file name. Key, map and
                // byte range are not copied.
                localExtInf.url = segFile.getName();
                localExtInfList.add(localExtInf);
            }
        }

        if (!localExtInfList.isEmpty()) {
            String m3uContent = M3U8Merger.buildM3u8(localExtInfList);
            FileUtils.writeStringToFile(targetM3U8File, m3uContent, StandardCharsets.UTF_8);
        }
    }
}
