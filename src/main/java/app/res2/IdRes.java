package app.res2;

/**
 * View ids of the task list rows and of the stream pick screens.
 */
public final class IdRes {
    public static final int open = R.id.open;
    public static final int start = R.id.start;
    public static final int resolution = R.id.resolution;
    public static final int pause = R.id.pause;
    public static final int finish = R.id.finish;
    public static final int more = R.id.more;
    public static final int live_auto_end = R.id.live_auto_end;
    public static final int VIDEO_LIST = R.id.videoList;
    public static final int AUDIO_LIST = R.id.audioList;
    public static final int EMPTY_VIEW = R.id.ll_load_fail;
}
