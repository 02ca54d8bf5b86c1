/*
 * Tests the ranged downloader against a local HTTP server: a 1200 KB file is fetched in 512 KB
 * ranges, a range already on disk is not requested again, and the parts are merged into the output
 * file. The same scenario then uses a length that ends exactly on a range boundary, with download
 * called twice. A pending interrupt must surface as InterruptedException rather than a finished
 * download.
 */
package com.valretro.download.yt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res2.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class YtDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void fetchesIn512KbRangesAndSkipsAFinishedRange() throws Exception {
        // 1200 KB is 1228800 bytes; with closed ranges of 524289 bytes this splits into 524289 +
        // 524289 + 180222 bytes, which gives three chunks.
        byte[] data = new byte[1200 * 1024];
        // A fixed seed makes the content repeatable, so any misplaced or missing byte fails the
        // array comparison.
        new Random(8).nextBytes(data);
        File temp = tmp.newFolder("task");
        try (TestHttpServer server = new TestHttpServer(tmp.newFolder("www"))) {
            Files.write(new File(server.root, "v").toPath(), data);
            // ranges 0-524288, 524289-1048577, 1048578-; the first is already on disk
            Files.write(new File(temp, "video0_524288").toPath(), Arrays.copyOf(data, 524289));
            File output = new File(temp, "video.mp4");

            YtDownloader downloader = new YtDownloader(server.url("v"), null, temp + "/video", output.getPath(), 512 * 1024);
            downloader.download();

            assertArrayEquals(data, Files.readAllBytes(output.toPath()));
            // The count includes the range that was already on disk, not only the ones fetched.
            assertEquals(3, downloader.getChunkCount());
            // the length probe and the two missing ranges
            assertEquals(3, (int) server.hits.get("v"));

            // a length whose closed range ends at the last byte: two ranges, both already on disk, merged
            // at once; a second call plans them anew
            byte[] edge = Arrays.copyOf(data, 1048578);
            Files.write(new File(server.root, "e").toPath(), edge);
            Files.write(new File(temp, "e0_524288").toPath(), Arrays.copyOf(data, 524289));
            // 1048578 bytes is exactly two closed ranges of 524289 bytes; the last part name has
            // an empty end, like the open final range of the first download.
            Files.write(new File(temp, "e524289_").toPath(), Arrays.copyOfRange(data, 524289, 1048578));
            downloader = new YtDownloader(server.url("e"), null, temp + "/e", output.getPath(), 512 * 1024);
            downloader.download();
            downloader.download();
            assertArrayEquals(edge, Files.readAllBytes(output.toPath()));
            assertEquals(2, downloader.getChunkCount());

            // an interrupted caller gets the interruption, not a success
            server.slow.put("v", 3000);
            // The interrupt flag is set before download starts and a fresh "/i" prefix leaves no
            // parts on disk, so the call has to fetch and must notice the interrupt instead of
            // completing.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedException.class, new YtDownloader(server.url("v"), null, temp + "/i", output.getPath(), 512 * 1024)::download);
        }
    }
}
