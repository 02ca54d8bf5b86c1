package res;

import app.res2.R;

/**
 * Layouts of the web activities and the tab fragments.
 */
public final class Layouts {
    public static final int activity_yt_video = R.layout.activity_yt_video;
    public static final int activity_yt_shorts = R.layout.activity_yt_shorts;
    public static final int homeFragment = R.layout.fragment_home;
    public static final int subscriptionsFragment = R.layout.fragment_subscriptions;
    public static final int libraryFragment = R.layout.fragment_library;
}
