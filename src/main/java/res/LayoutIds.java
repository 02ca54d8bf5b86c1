package res;

import app.res2.R;

/**
 * Layouts of the dialogs (DialogUtils, the web view's auth prompt) and of the fullscreen video.
 */
public final class LayoutIds {
    public static final int listDialog = R.layout.dialog_list;
    public static final int listItem = R.layout.item_dialog_list;
    public static final int listItemWrap = R.layout.item_dialog_list_wrap;
    public static final int multiChoiceDialog = R.layout.dialog_multi_choice;
    public static final int multiChoiceItem = R.layout.item_multi_choice;
    public static final int inputDialog = R.layout.dialog_input;
    public static final int textDialog = R.layout.dialog_text;
    public static final int confirmDialog = R.layout.dialog_confirm;
    public static final int loadingDialog = R.layout.dialog_loading;
    public static final int authLayout = R.layout.dialog_auth;
    public static final int fullscreenLayout = R.layout.layout_fullscreen_video;
}
