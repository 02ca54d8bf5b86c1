/*
 * Parses handwritten HLS playlists with M3U8.parse against a base URL and compares joined strings
 * of the parsed fields. The cases cover master variants and renditions, segment keys, maps and
 * byte ranges, live detection, and the VOD playlist that M3U8Merger builds from segments.
 */
package com.valretro.download.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.m3u8.M3U8Merger;

@RunWith(RobolectricTestRunner.class)
public class M3U8Test {
    private static final String BASE = "http://127.0.0.1/hls/";

    @Test
    public void parsesMasterAndMediaPlaylists() {
        // Relative URIs resolve against the directory of BASE; the absolute 720 variant URL is
        // kept as it is.
        M3U8 master = M3U8.parse(BASE + "master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en/a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",URI=\"de/a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Embedded\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Nolang\",URI=\"n.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e, mp4a.40.2\",AUDIO=\"aud\"\n"
                + "360/v.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f\",AUDIO=aud\n"
                + "http://127.0.0.1/other/720.m3u8\n");
        // highest first, an unknown resolution last; quoted values keep their commas
        assertEquals("[1280x720 avc1.64001f 2500000 aud http://127.0.0.1/other/720.m3u8, "
                        + "640x360 avc1.4d401e, mp4a.40.2 800000 aud " + BASE + "360/v.m3u8, "
                        + "unknown mp4a.40.2 64000 null " + BASE + "audio.m3u8]",
                master.EXT_X_STREAM_INF_LIST.stream().map(s -> s.getSummaryInfo() + " " + s.BANDWIDTH + " " + s.AUDIO
                        + " " + s.url).collect(Collectors.toList()).toString());
        // renditions without URI, and subtitles without LANGUAGE, are left out; the rest sorted by name
        assertEquals("[Deutsch " + BASE + "de/a.m3u8, English en " + BASE + "en/a.m3u8]",
                master.getGroupExtXMedia(ExtXMedia.Type_AUDIO, "aud").stream().map(m -> m.getSummaryInfo() + " " + m.URI)
                        .collect(Collectors.toList()).toString());
        // The only subtitles rendition has no LANGUAGE, so its group comes back empty.
        assertEquals("true 0", master.isMaster() + " " + master.getGroupExtXMedia(ExtXMedia.Type_SUBTITLES, "sub").size());

        // s0 comes before the key and the map, so it has neither. The second s1.m4s has a range
        // without an offset, but its URL differs from /abs/s1.m4s, so its offset stays 0.
        M3U8 media = M3U8.parse(BASE + "v.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:42\n"
                + "#EXTINF:5.5,first\ns0.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\",IV=0x01\n#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"720@0\"\n"
                + "#EXTINF:6,\n#EXT-X-BYTERANGE:1000@720\n/abs/s1.m4s\n#EXTINF:1,\n#EXT-X-BYTERANGE:500\ns1.m4s\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:1,\ns3.m4s\n");
        // key and map carry over to later segments; METHOD=NONE ends the key, not the map
        assertEquals("[5.5 " + BASE + "s0.ts null null 0@0, "
                + "6.0 http://127.0.0.1/abs/s1.m4s AES-128 " + BASE + "init.mp4 1000@720, "
                + "1.0 " + BASE + "s1.m4s AES-128 " + BASE + "init.mp4 500@0, "
                + "1.0 " + BASE + "s3.m4s null " + BASE + "init.mp4 0@0]", segments(media.EXT_INF_LIST));
        // getEncryptMethod still gives AES-128 even though the last key line is METHOD=NONE.
        assertEquals("6 720@0 AES-128 true false", media.EXT_X_TARGETDURATION + " " + media.EXT_INF_LIST.get(3).extXMap.getByteRangeLength()
                + "@" + media.EXT_INF_LIST.get(3).extXMap.getByteRangeOffset() + " " + media.getEncryptMethod()
                + " " + media.isLive() + " " + media.isMaster());

        // a range with no offset follows the previous range of the same file
        List<ExtInf> ranges = M3U8.parse("", "#EXTINF:1,\n#EXT-X-BYTERANGE:100@50\na.ts\n#EXTINF:1,\n#EXT-X-BYTERANGE:200\na.ts\n"
                + "#EXTINF:1,\n#EXT-X-BYTERANGE:300\na.ts\n").EXT_INF_LIST;
        // Offsets chain: the first range ends at 50 + 100 = 150, the second at 150 + 200 = 350,
        // where the third starts.
        assertEquals(350, ranges.get(2).getByteRangeOffset());

        // live needs a media sequence other than 0 and no ENDLIST, after which nothing is read
        assertFalse(M3U8.parse("", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\na.ts\n").isLive());
        // b.ts comes after ENDLIST and is not read, which leaves one segment.
        M3U8 ended = M3U8.parse("", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:3\n#EXTINF:1,\na.ts\n#EXT-X-ENDLIST\n#EXTINF:1,\nb.ts\n");
        assertEquals("false 1", ended.isLive() + " " + ended.EXT_INF_LIST.size());

        // Expected VOD playlist: version 5, target duration 11 for segments of 9.6 and 10 s, the
        // 10 printed as 10.0, and ENDLIST with no trailing newline.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:5\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:11\n"
                + "#EXTINF:9.6,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXT-X-ENDLIST", M3U8Merger.buildM3u8(
                M3U8.parse("", "#EXTINF:9.6,\na.ts\n#EXTINF:10,\nb.ts\n").EXT_INF_LIST));
    }

    /**
     * One entry per segment: duration, URL, key method, map URI and length@offset, with null where
     * there is no key or map.
     */
    private static String segments(List<ExtInf> list) {
        return list.stream().map(s -> s.duration + " " + s.url + " " + (s.extXKey == null ? null : s.extXKey.METHOD) + " "
                + (s.extXMap == null ? null : s.extXMap.URI) + " " + s.getByteRangeLength() + "@" + s.getByteRangeOffset())
                .collect(Collectors.toList()).toString();
    }
}
