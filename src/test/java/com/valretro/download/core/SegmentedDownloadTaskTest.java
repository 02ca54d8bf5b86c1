/*
 * Robolectric tests for parallel range downloads of a 6 MB random file served by the
 * DownloadTestSupport.Case server. A plan added with DownloadInfo.parallel becomes a parallel-type
 * task. The task splits the file into byte ranges, keeps them in the task directory as files named
 * start_end, and joins them into the picked folder. The tests check that the bytes end up in
 * order, count the requests, check that ranges already on disk are reused, and check the failure
 * remark when Content-Length is missing.
 */
package com.valretro.download.core;

import static app.res2.DownloadTestSupport.awaitStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valretro.download.api.DownloadInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadHelper;
import app.res2.DownloadTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SegmentedDownloadTaskTest extends DownloadTestSupport.Case {
    /** The first range is bytes 0 to 5 MB inclusive; six MB give two ranges. */
    private static final int END = 5242880;
    /**
     * 6 MB is 6291456 bytes, so the second range runs from 5242881 to 6291455.
     */
    private final byte[] data = new byte[6 * 1024 * 1024];

    @Before
    public void setUp() throws Exception {
        // The fixed seed gives the same content on every run, so the whole file can be compared
        // byte for byte.
        new Random(4).nextBytes(data);
        Files.write(new File(server.root, "big.bin").toPath(), data);
    }

    /** Adds a parallel task, as a caller setting DownloadInfo.parallel does. */
    private long addParallel(String path) {
        DownloadInfo info = new DownloadInfo(server.url(path), server.url(path));
        info.fileName = "big.bin";
        info.location = tree.toString();
        info.parallel = true;
        long id = Plan.addPlan(info);
        assertEquals(Plan.Type_Parallel, Plan.getPlan(id).type);
        return id;
    }

    @Test
    public void rangesAreFetchedAndMergedInOrder() throws Exception {
        long id = addParallel("big.bin");
        DownloadHelper.startTask(app, id);

        Plan plan = awaitStatus(id, Plan.Status_Finish, 20_000);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        assertEquals(data.length, plan.fileSize);
        // Three requests cover two ranges, so one request is made besides the two range fetches.
        assertEquals(3, (int) server.hits.get("big.bin"));
    }

    @Test
    public void aFinishedRangeIsNotFetchedAgain() throws Exception {
        long id = addParallel("big.bin");
        String taskDir = DownloadTask.taskDir(app, id);
        // A finished first range is stored as 0_5242880 and holds END + 1 bytes, because its end
        // is inclusive.
        Files.write(new File(taskDir + "0_" + END).toPath(), Arrays.copyOf(data, END + 1));
        DownloadHelper.startTask(app, id);

        awaitStatus(id, Plan.Status_Finish, 20_000);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        // Only the second range is fetched, as an open-ended request starting at 5242881; the
        // other hit is the same extra request seen in the three-hit case.
        assertEquals(2, (int) server.hits.get("big.bin"));
        assertEquals("bytes=" + (END + 1) + "-", server.lastHeaders.get("range"));
    }

    @Test
    public void aLengthEndingARangeIsOneRangeAndIsMergedWhenAlreadyOnDisk() throws Exception {
        // A file of exactly END + 1 bytes ends on the first range's boundary, so it forms a single
        // range saved as "0_" with no end.
        byte[] edge = Arrays.copyOf(data, END + 1);
        Files.write(new File(server.root, "e.bin").toPath(), edge);
        long id = addParallel("e.bin");
        Files.write(new File(DownloadTask.taskDir(app, id) + "0_").toPath(), edge);
        DownloadHelper.startTask(app, id);

        awaitStatus(id, Plan.Status_Finish, 10_000);
        // The output is still named big.bin because addParallel always sets that file name.
        assertArrayEquals(edge, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        // One request in total; the range itself is taken from disk and not downloaded again.
        assertEquals(1, (int) server.hits.get("e.bin"));
    }

    @Test
    public void noContentLengthFails() throws Exception {
        // The server leaves out Content-Length for big.bin.
        server.noLength("big.bin");
        long id = addParallel("big.bin");
        DownloadHelper.startTask(app, id);

        assertEquals("fail to read content length", awaitStatus(id, Plan.Status_Failed, 10_000).remark);
    }
}
