package app.dialogs;

import android.net.Uri;

public class UrlNameUtil {

    /**
     * Parses the text (for example a content:// address) into a Uri.
     */
    public static Uri toUri(String url) {
        // Uri.parse does not validate, so malformed text still gives a Uri.
        return Uri.parse(url);
    }
}
