package res;

import app.res2.R;

/**
 * View ids looked up by the web activities and the tab fragments.
 */
public final class Ids {
    public static final int web_view = R.id.web_view;
    public static final int webView = R.id.web_view;
    public static final int loading = R.id.loading_view;
    public static final int loadingView = R.id.loading_view;
    public static final int progress = R.id.progress;
    public static final int controls = R.id.controls;
    public static final int video_container = R.id.video_container;
}
