package app.res2;

/**
 * Layouts of the task list and of the stream pick screens.
 */
public final class LayoutRes2 {
    public static final int task_list_view = R.layout.task_list_view;
    public static final int task_list_item = R.layout.task_list_item;
    public static final int RESOLVER_MPD = R.layout.activity_stream_select;
    public static final int RESOLVER_YT = R.layout.activity_stream_select;
    public static final int ITEM_MPD = R.layout.layout_icon_list_item2;
    public static final int ITEM_YT = R.layout.layout_icon_list_item2;
}
