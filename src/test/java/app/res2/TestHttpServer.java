package app.res2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test HTTP server on 127.0.0.1 serving files of a folder: honours single byte ranges, answers 404
 * for a missing file, and streams paths registered with {@link #noLength} without a length. Each
 * request runs on its own thread, so a slow or unread stream does not hold up the others.
 * A path in {@link #holds} answers only once its latch opens (a download still running).
 */
public class TestHttpServer implements AutoCloseable {
    public final File root;
    public final Map<String, String> types = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    public final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    private final Map<String, Boolean> unsized = new ConcurrentHashMap<>();
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /** Paths whose body is sent in ten pieces spread over the given milliseconds. */
    public final Map<String, Integer> slow = new ConcurrentHashMap<>();
    /** Requests being answered now, and the most ever answered at once. */
    private final AtomicInteger active = new AtomicInteger();
    public final AtomicInteger maxActive = new AtomicInteger();
    private final Map<String, Integer> paced = new ConcurrentHashMap<>();
    /** Paths answered with 404 once they were served this many times (a stream that goes away). */
    public final Map<String, Integer> maxHits = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public TestHttpServer(File root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool runs each request on its own thread, so a held, slow or paced response
        // never blocks the others.
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Serve this path chunked, with no Content-Length (a live stream). */
    public void noLength(String path) {
        unsized.put(path, true);
    }

    /** Serve this path like a live source: no length, 4 KB pieces with a pause of pauseMs after each. */
    public void live(String path, int pauseMs) {
        noLength(path);
        paced.put(path, pauseMs);
    }

    private void handle(HttpExchange ex) throws IOException {
        // Keeps the highest number of requests seen at once, updated atomically so two requests
        // arriving together never lose the larger count.
        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
        try {
            serve(ex);
        } finally {
            active.decrementAndGet();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        // Map keys are paths without the leading slash, such as "out.mpd".
        String path = ex.getRequestURI().getPath().substring(1);
        // Counted before the hold and the 404 check, so refused requests count too. With maxHits 2
        // the third request gets 404.
        hits.merge(path, 1, Integer::sum);
        // Header names are lowercased, only the first value is kept, and each request overwrites
        // the previous one's values.
        ex.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
        CountDownLatch hold = holds.get(path);
        if (hold != null) {
            try {
                // Waits at most ten seconds and then answers anyway; close() opens every latch.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer at once
            }
        }
        File f = new File(root, path);
        if (!f.isFile() || hits.get(path) > maxHits.getOrDefault(path, Integer.MAX_VALUE)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String type = types.get(path);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        int start = 0, end = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Paths without a length ignore Range and always answer 200 with the whole file.
        if (range != null && range.startsWith("bytes=") && !unsized.containsKey(path)) {
            // A limit of -1 keeps the empty part, so "bytes=100-" gives ["100", ""] and se[1]
            // always exists.
            String[] se = range.substring(6).split("-", -1);
            start = Integer.parseInt(se[0]);
            // An end past the file is cut to its last byte: bytes=90-199 on a 100-byte file serves
            // 90-99.
            if (!se[1].isEmpty()) end = Math.min(end, Integer.parseInt(se[1]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        // Never negative, even when start lies past end.
        int len = Math.max(0, end - start + 1);
        // A length of 0 means chunked with no Content-Length, and -1 means no body at all.
        ex.sendResponseHeaders(code, unsized.containsKey(path) ? 0 : (len == 0 ? -1 : len));
        Integer pause = paced.get(path);
        try (OutputStream out = ex.getResponseBody()) {
            // Without a pause the body goes out in one write. The minimum of 1 keeps the loop step
            // positive on an empty body.
            int piece = pause == null ? Math.max(len, 1) : 4096;
            if (slow.containsKey(path)) {
                // Ten pieces: 95 bytes gives pieces of 10, the last one 5. A slow value of 1000
                // pauses 100 ms after each piece, and this overrides any live pause.
                piece = Math.max(1, (len + 9) / 10);
                pause = slow.get(path) / 10;
            }
            for (int i = start; i < start + len; i += piece) {
                out.write(data, i, Math.min(piece, start + len - i));
                out.flush();
                if (pause != null) Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    @Override
    public void close() {
        // Opens held latches first, so waiting handlers finish instead of sitting out their ten
        // seconds.
        holds.values().forEach(CountDownLatch::countDown);
        server.stop(0);
        // Interrupts handlers still sleeping; their catch ends the response quietly.
        executor.shutdownNow();
    }
}
