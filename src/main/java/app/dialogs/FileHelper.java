/*
 * Static file and stream helpers: an extension-to-MIME lookup, quiet closing, file and directory
 * deletion, reading text from assets or content URIs, and copying a local file to a content URI
 * with progress reports. MIME_TYPES is filled once in the static initializer and only read by
 * getMimeType. The URI methods go through the context's ContentResolver, and readUriText decodes
 * as UTF-8 by delegating to readUriTextWithCharset.
 */
package app.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class FileHelper {

    /**
     * mime
     */
    private final static Map<String, String> MIME_TYPES = new HashMap<>();
    static {
        MIME_TYPES.put(".apk", "application/vnd.android.package-archive");
        MIME_TYPES.put(".pdf", "application/pdf");
        MIME_TYPES.put(".zip", "application/zip");
        MIME_TYPES.put(".rar", "application/x-rar-compressed");
        MIME_TYPES.put(".tar", "application/x-tar");
        MIME_TYPES.put(".gz", "application/x-gzip");
        MIME_TYPES.put(".jar", "application/java-archive");
        MIME_TYPES.put(".7z", "application/x-7z-compressed");

        MIME_TYPES.put(".dll", "application/x-msdownload");
        MIME_TYPES.put(".exe", "application/octet-stream");
        MIME_TYPES.put(".doc", "application/msword");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".jpg", "image/jpg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".svg", "image/svg+xml");

        MIME_TYPES.put(".3gp", "video/3gpp");
        MIME_TYPES.put(".m3u", "audio/x-mpegurl");
        MIME_TYPES.put(".m3u8", "application/x-mpegurl");
        MIME_TYPES.put(".mp4", "video/mp4");
        MIME_TYPES.put(".mpeg", "video/mpeg");
        MIME_TYPES.put(".avi", "video/x-msvideo");
        MIME_TYPES.put(".ts", "video/mp2t");
        MIME_TYPES.put(".mkv", "video/x-matroska");
        MIME_TYPES.put(".webm", "video/webm");
        MIME_TYPES.put(".rmvb", "audio/x-pn-realaudio");
        MIME_TYPES.put(".flv", "video/x-flv");

        MIME_TYPES.put(".aac", "audio/aac");
        MIME_TYPES.put(".aacp", "audio/aacp");
        MIME_TYPES.put(".ogg", "audio/ogg");
        MIME_TYPES.put(".mp3", "audio/x-mpeg");
        MIME_TYPES.put(".flac", "audio/flac");
        MIME_TYPES.put(".wav", "audio/x-wav");
        MIME_TYPES.put(".wma", "audio/x-ms-wma");

        MIME_TYPES.put(".xml", "text/plain");
        MIME_TYPES.put(".html", "text/html");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".sh", "text/plain");
        MIME_TYPES.put(".log", "text/plain");
        MIME_TYPES.put(".css", "text/css");
        MIME_TYPES.put(".js", "application/x-javascript");
        MIME_TYPES.put(".json", "application/json");

        MIME_TYPES.put(".srt", "application/x-subrip");//srt
        MIME_TYPES.put(".ssa", "text/x-ssa");//SubStation Alpha
        MIME_TYPES.put(".ass", "text/x-ssa");//Advanced SubStation Alpha
        MIME_TYPES.put(".smi", "application/x-sami");//SAMI

    }

    /**
     * close stream
     */
    public static void closeQuietly(Closeable... closeables) {
        // Each argument is closed on its own: null entries are skipped, and an IOException from
        // one close is printed so the remaining closeables are still closed.
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void deleteRecursively(File file) {
        // A missing path is a no-op, so a second call on an already deleted tree does nothing.
        if (!file.exists()) {
            return;
        }
        // Children are removed depth-first before the directory itself, because File.delete only
        // removes empty directories; when listFiles returns null, only the final delete is
        // attempted.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File item : files) {
                    deleteRecursively(item);
                }
            }
        }
        file.delete();
    }

    public static void deleteFile(File file) {
        // Only regular files are removed; null, missing paths and directories are ignored, unlike
        // deleteRecursively.
        if (file != null && file.exists() && file.isFile()) {
            file.delete();
        }
    }

    public static String getMimeType(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) {
            return "*/*";
        }

        // Lowercasing lets "CLIP.MKV" map to "video/x-matroska"; a trailing dot yields ".", which
        // is not a key.
        String end = fileName.substring(dotIndex, fileName.length()).toLowerCase();

        String type = MIME_TYPES.get(end);
        if (type != null) {
            return type;
        }

        return "*/*";
    }

    public static String readAssetText(Context context, String fileName) {
        // The asset is read into a buffer sized by available() and decoded as UTF-8; any failure,
        // including a missing asset, is rethrown as a RuntimeException instead of a checked
        // IOException.
        try (InputStream in = context.getResources().getAssets().open(fileName)) {
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String readUriText(Context context, Uri uri) throws IOException {
        return readUriTextWithCharset(context, uri, "utf-8");
    }

    /**
     * Reads the stream to its end, whatever available() reports. openInputStream may return null,
     * and the code then throws NullPointerException.
     */
    public static String readUriTextWithCharset(Context context, Uri uri, String charset) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return IOUtils.toString(in, charset);
        }
    }

    /**
     * Copies in 1 MiB chunks; a non-null progress receives the running byte total after each
     * chunk, e.g. a 2.5 MiB file read in full chunks reports 1048576, 2097152, then 2621440.
     */
    public static void copyToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        ContentResolver content = context.getContentResolver();

        // The nested try-with-resources closes the output before the input, even when a write
        // throws.
        try (InputStream in = new FileInputStream(file)) {
            try (OutputStream out = content.openOutputStream(uri)) {
                int maxBufferSize = 1024 * 1024;
                byte[] buffer = new byte[maxBufferSize];
                int read;

                long current = 0;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (progress != null) {
                        current += read;
                        progress.accept(current);
                    }
                }
                // Flushing before the inner block ends pushes buffered bytes to the provider ahead
                // of the close.
                out.flush();
            }
        }
    }
}
