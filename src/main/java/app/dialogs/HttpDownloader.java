/*
 * Performs HTTP GET requests for file downloads and header probes. openConnection builds every
 * request with 10-second timeouts, a browser User-Agent unless one is given, no Accept-Encoding
 * and the CookieManager cookie for the URL, and logs the headers without the cookie. download
 * streams the body to a file, following 301 and 302 by calling itself, and reports progress per
 * chunk. fetchHeaders reads response headers on a new thread, and fetchContentLength turns them
 * into a length through parseContentLength.
 */
package app.dialogs;

import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载
 */
public class HttpDownloader {
    private static final String TAG = "u";

    /**
     * Lets the anonymous thread in fetchHeaders log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * 打开http连接
     *
     * @param videoUrl 链接
     * @param headers  头
     * @return 连接
     * @throws IOException IO异常
     */
    public static HttpURLConnection openConnection(String videoUrl, Map<String, String> headers) throws IOException {
        // 获取链接
        URL url = new URL(videoUrl.trim());

        // Nothing is sent yet; the request goes out on connect() in download or on
        // getHeaderFields() in fetchHeaders.
        HttpURLConnection con = ((HttpURLConnection) url.openConnection());
        con.setRequestMethod("GET");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);

        // 默认参数
        if (headers == null) {
            // A null map is replaced by a fresh one; a map passed in is changed in place, gaining
            // User-Agent and Cookie and losing Accept-Encoding.
            headers = new HashMap<>();
        }

        // The key check is case-sensitive, so a caller's "user-agent" does not stop the default
        // from being added.
        if (!headers.containsKey("User-Agent")) {
            // 模拟浏览器
            headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");
        }

        // 去掉Accept-Encoding
        headers.remove("Accept-Encoding");

        try {
            String cookie = CookieManager.getInstance().getCookie(videoUrl);

            if (StringUtils.isNotEmpty(cookie)) {
                // cookie
                headers.put("Cookie", cookie);
            }
        } catch (Exception ex) {
            // Any failure reading the cookie is printed and the request goes on without one.
            ex.printStackTrace();
        }

        for (String key : headers.keySet()) {
            con.setRequestProperty(key, headers.get(key));
        }

        // 日志中不输出cookie
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        loggedHeaders.keySet().removeIf(key -> "cookie".equalsIgnoreCase(key));

        JSONObject infoObj = new JSONObject();
        infoObj.put("url", videoUrl);
        infoObj.put("header", loggedHeaders);

        String text = JSONObject.toJSONString(infoObj, true);
        Log.d(TAG, "下载文件: \n" + text);

        return con;
    }

    /**
     * 下载文件
     *
     * @param uri      地址
     * @param headers  头
     * @param path     保存路径
     * @param progress 进度
     */
    public static String download(String uri, Map<String, String> headers, String path, Consumer<Long> progress) throws IOException {
        // 删除旧的文件
        FileHelper.deleteFile(new File(path));

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection con = null;

        try {
            // 提示
            Log.d(TAG, "下载文件: " + uri);

            con = openConnection(uri, headers);
            con.connect();

            // HTTP 重定向
            int status = con.getResponseCode();
            // Only 301 and 302 are followed here, by recursion with the same path and progress;
            // other statuses fall through to getInputStream.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = con.getHeaderField("Location");

                if (StringUtils.isNotBlank(location)) {
                    // The first host's cookie is not sent on to another host; openConnection adds
                    // the new host's own cookie.
                    if (headers != null && !con.getURL().getHost().equalsIgnoreCase(new URL(con.getURL(), location).getHost())) {
                        // Copied so the caller's own map keeps its cookie.
                        headers = new HashMap<>(headers);
                        headers.keySet().removeIf(key -> "cookie".equalsIgnoreCase(key));
                    }
                    // 继续下载
                    return download(location, headers, path, progress);
                }
            }

            // 输入输出流
            input = con.getInputStream();
            // Creates or truncates the file at path; the old file was already deleted at the
            // start.
            output = new FileOutputStream(path);

            // 缓冲区
            byte[] buf = new byte[1024 * 1024];
            int read;

            while (true) {
                if ((read = input.read(buf)) == -1) {
                    break;
                }

                output.write(buf, 0, read);

                // 已下载的数据大小
                if (progress != null) {
                    // progress gets each chunk's size, not a running total: a body read as
                    // 1,048,576 then 3,000 bytes reports those two numbers, which the caller must
                    // add up.
                    progress.accept((long) read);
                }
            }
            output.flush();

            // The result is the connection's final URL, which can differ from uri if the
            // connection itself followed a redirect.
            Log.d(TAG, "下载文件成功: " + uri);

            // 返回最终地址
            return con.getURL().toString();
        } finally {
            // Runs on success, on failure and on the redirect return alike, closing whichever
            // streams were opened.
            FileHelper.closeQuietly(input, output);
        }
    }

    /**
     * 获取内容长度
     *
     * @param uri  地址
     * @param callback 回调
     */
    public static void fetchContentLength(String uri, Map<String, String> headers, Consumer<Long> callback) {
        // 读取响应头后解析内容长度
        fetchHeaders(uri, headers, map -> parseContentLength(callback, map));
    }

    /**
     * 读取响应头
     *
     * @param uri  地址
     * @param callback 回调
     */
    public static void fetchHeaders(String uri, Map<String, String> headers, Consumer<Map<String, String>> callback) {
        // 在新线程中读取响应头
        new Thread(new Runnable() {
            @Override
            public void run() {
                // http头
                Map<String, String> map = new HashMap<>();
                // The requested uri is stored under "url" next to the headers, so the callback
                // gets it even if the request fails.
                map.put("url", uri);

                try {
                    // 读取头
                    HttpURLConnection con = openConnection(uri, headers);

                    // getHeaderFields sends the request; its null key, which holds
                    // HttpURLConnection's status line, is skipped below.
                    Map<String, List<String>> fields = con.getHeaderFields();

                    for (String key : fields.keySet()) {
                        if (StringUtils.isEmpty(key)) {
                            continue;
                        }

                        List<String> values = fields.get(key);
                        // Only the first value of a repeated header is kept.
                        map.put(key, values.get(0));
                    }
                } catch (Exception ex) {
                    // On failure the callback still runs, with whatever entries were collected.
                    ex.printStackTrace();
                }

                // 日志中不输出set-cookie
                Map<String, String> loggedMap = new HashMap<>(map);
                loggedMap.keySet().removeIf(key -> "set-cookie".equalsIgnoreCase(key));

                Log.d(getTag(), "读取响应头:" + JSONObject.toJSONString(loggedMap, true));

                // callback runs on this background thread, not on the caller's.
                callback.accept(map);
            }
        }).start();
    }

    /**
     * 解析内容头大小
     */
    private static void parseContentLength(Consumer<Long> callback, Map<String, String> map) {
        // Stays 0 when no header matches or map is null.
        long contentLength = 0;

        if (map != null) {
            for (String key : map.keySet()) {
                String name = key.toLowerCase();

                // 如果是大小
                if ("content-length".equals(name)) {
                    // Header names are matched case-insensitively: {"Content-Length": "5120"}
                    // gives 5120.
                    contentLength = Long.parseLong(map.get(key));
                    break;
                }
            }
        }

        // 内容长度
        callback.accept(contentLength);
    }
}
