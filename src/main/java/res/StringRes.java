package res;

import app.res2.R;

/**
 * Labels of a download task's menu.
 */
public final class StringRes {
    public static final int cast = R.string.cast;
    public static final int copy_url = R.string.copy_url;
    public static final int share_url = R.string.share_url;
    public static final int delete = R.string.delete;
    public static final int delete_with_file = R.string.delete_with_file;
    public static final int transcode = R.string.transcode;
    public static final int view_log = R.string.view_log;
    public static final int save_location = R.string.save_location;
    public static final int open_url = R.string.open_url;
}
