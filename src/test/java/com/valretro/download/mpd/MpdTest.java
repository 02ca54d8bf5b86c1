/*
 * Parses DASH manifests with Mpd.parse and checks the segment URLs that getMediaList builds for
 * each representation id and type, with BASE removed for easier reading. One test uses a manifest
 * from DashMedia.make and also round-trips it through writeMpd2File and readMpdFromFile. The other
 * uses a handwritten manifest covering nested BaseURLs, numbered and timeline templates, segment
 * lists, segment bases, content-type detection, protection and live settings.
 */
package com.valretro.download.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res2.DashMedia;

@RunWith(RobolectricTestRunner.class)
public class MpdTest {
    private static final String BASE = "http://127.0.0.1/m/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Removes BASE wherever it appears in each media URL, leaving the relative paths that the
     * assertions compare.
     */
    private static List<String> urls(Mpd mpd, String id, String type) {
        List<String> urls = new ArrayList<>();
        for (MediaInfo media : mpd.getMediaList(id, type)) {
            urls.add(media.getMediaUrl().replace(BASE, ""));
        }
        return urls;
    }

    @Test
    public void parsesFfmpegManifestAndReadsItBackFromFile() throws Exception {
        File dir = tmp.newFolder();
        Mpd mpd = Mpd.parse(BASE + "out.mpd", FileUtils.readFileToString(DashMedia.make(dir), "utf-8"));
        assertFalse(mpd.isLive() || mpd.isEncrypted());
        // minimumUpdatePeriod is read in whole seconds.
        assertEquals(3, mpd.getMinimumUpdatePeriodSecond());
        // every segment of the SegmentTimeline (r repeats after the first)
        String video = "[init-stream1.m4s, chunk-stream1-00001.m4s, chunk-stream1-00002.m4s, chunk-stream1-00003.m4s]";
        assertEquals(video, urls(mpd, "1", "video").toString());
        // Five audio URLs, each of which must be a real file that DashMedia wrote into dir.
        assertEquals(5, urls(mpd, "2", "audio").size());
        for (String name : urls(mpd, "2", "audio")) {
            assertTrue(name, new File(dir, name).isFile());
        }
        String taskDir = tmp.newFolder().getAbsolutePath() + "/";
        Mpd.writeMpd2File(taskDir, mpd);
        Mpd read = Mpd.readMpdFromFile(taskDir, BASE + "out.mpd");
        // The copy read back from the file serializes to the same JSON as the parsed one.
        assertEquals(JSON.toJSONString(mpd), JSON.toJSONString(read));
        AdaptationSet set = read.period.adaptationSetList.get(0);
        // After reading from the file, each representation points back to the AdaptationSet that
        // holds it.
        assertSame(set, set.representationList.get(1).adaptationSet);
        assertEquals(video, urls(read, "1", "video").toString());
        // The durations must match exactly (delta 0).
        assertEquals(mpd.period.getDurationSecond(), read.period.getDurationSecond(), 0);
    }

    @Test
    public void resolvesBaseUrlsTemplatesListsAndContentTypes() throws Exception {
        // BaseURLs nest as c/ for the MPD, p/ for the Period and v/ for the video set, plus h/ for
        // the hi representation alone.
        Mpd mpd = Mpd.parse(BASE + "x.mpd", "<MPD type='dynamic' minimumUpdatePeriod='PT2S' mediaPresentationDuration='PT1H2M3.5S'>"
                + "<BaseURL>c/</BaseURL><Period><BaseURL>p/</BaseURL><AdaptationSet mimeType='video/mp4'>"
                + "<ContentProtection schemeIdUri='urn:mpeg:dash:mp4protection:2011' value='cenc'/><BaseURL>v/</BaseURL>"
                + "<SegmentTemplate initialization='$RepresentationID$_$Bandwidth$.mp4' media='$RepresentationID$_$Number%05d$.m4s'"
                + " duration='4' timescale='2' startNumber='7'/><Representation id='lo' bandwidth='1' height='240'/>"
                + "<Representation id='hi' bandwidth='9' height='720'><BaseURL>h/</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet><Representation id='a' audioSamplingRate='8000'><SegmentTemplate media='$Time$-$Number$.m4a'>"
                + "<SegmentTimeline><S t='100' d='10' r='1'/><S d='5'/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet>"
                + "<AdaptationSet><Representation id='l' mimeType='audio/mp4'><SegmentList><Initialization sourceURL='i.mp4'/>"
                + "<SegmentURL media='1.m4s'/><SegmentURL media='2.m4s'/></SegmentList></Representation></AdaptationSet>"
                + "<AdaptationSet><Representation id='b' width='64' height='48'><BaseURL>b.mp4</BaseURL>"
                + "<SegmentBase indexRange='10-99'><Initialization range='0-9'/></SegmentBase></Representation></AdaptationSet>"
                + "<AdaptationSet contentType='text'><Representation id='t'><SegmentBase/></Representation></AdaptationSet></Period></MPD>");
        List<String> sets = new ArrayList<>();
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            sets.add(set.contentType + " " + set.representationList.get(0).id);
        }
        // content type from mimeType, from audioSamplingRate, from a representation's mimeType, from width and height
        assertEquals("[video hi, audio a, audio l, video b]", sets.toString());
        // 1h2m3.5s is 3723.5 s, and duration 4 at timescale 2 gives 2 s segments. 1861.75 rounds
        // up to 1862 segments numbered 7 to 1868, and with the initialization that makes 1863. The
        // template fills in $Bandwidth$ as 9 and pads the number to five digits.
        List<String> hi = urls(mpd, "hi", "video");
        // 1h2m3s in 2 s segments numbered from 7, the last one partial, after the initialization
        assertEquals("1863 c/p/v/h/hi_9.mp4 c/p/v/h/hi_00007.m4s c/p/v/h/hi_01868.m4s",
                hi.size() + " " + hi.get(0) + " " + hi.get(1) + " " + hi.get(1862));
        // lo has no BaseURL of its own, so its path stops at c/p/v/.
        assertEquals("c/p/v/lo_00007.m4s", urls(mpd, "lo", "video").get(1));
        // The timeline S with t=100, d=10, r=1 gives 100 and 110, and d=5 goes on at 120. Numbers
        // start at 1 because there is no startNumber, and the path is only c/p/ because this set
        // has no BaseURL.
        assertEquals("[c/p/100-1.m4a, c/p/110-2.m4a, c/p/120-3.m4a]", urls(mpd, "a", "audio").toString());
        // The list is the initialization URL followed by each SegmentURL in order.
        assertEquals("[c/p/i.mp4, c/p/1.m4s, c/p/2.m4s]", urls(mpd, "l", "audio").toString());
        // SegmentBase gives one URL for the whole BaseURL file; its index and initialization
        // ranges are not split out.
        assertEquals("[c/p/b.mp4]", urls(mpd, "b", "video").toString());
        // The cenc ContentProtection marks the manifest as encrypted, type dynamic marks it as
        // live, and PT2S gives 2.
        assertTrue(mpd.isEncrypted() && mpd.isLive());
        assertEquals(2, mpd.getMinimumUpdatePeriodSecond());
    }
}
