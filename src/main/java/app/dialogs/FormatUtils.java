package app.dialogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Resolves a link found in a playlist or manifest against that file's URL. An absolute link
     * stays as it is, and so does any link when the base is empty or not a URL (a local playlist
     * is parsed with base ""). Null stays null.
     */
    public static String resolveUrl(String baseUrl, String url) {
        if (url == null) {
            return null;
        }
        // The link is trimmed first, so even a link that is not resolved comes back trimmed.
        url = url.trim();

        try {
            return new URL(new URL(baseUrl), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * A file name safe on any file system for the URL: the hex MD5 of its text.
     */
    public static String toFileName(String url) {
        return hash(url);
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes.
     */
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so negative bytes print as two hex
                // digits. 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is available on Android; the checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Byte count in 1024 steps with at most two decimals, for example 1572864 gives "1.5 MB" and
     * 500 gives "500 B".
     */
    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        // Scaling stops at TB, so larger sizes show as thousands of TB. abs lets negative sizes
        // scale too.
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }

        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value) + " " + SIZE_UNITS[unit];
    }
}
