package res;

import app.res2.R;

/**
 * View ids of the dialog layouts and of the web view's fullscreen layout.
 */
public final class ViewIds {
    public static final int titleText = R.id.title_text;
    public static final int messageText = R.id.message_text;
    public static final int listView = R.id.list_view;
    public static final int cancelButton = R.id.cancel_button;
    public static final int confirmButton = R.id.confirm_button;
    public static final int okButton = R.id.ok_button;
    public static final int copyButton = R.id.copy_button;
    public static final int selectAllButton = R.id.select_all_button;
    public static final int inputLayout = R.id.input_layout;
    public static final int inputText = R.id.input_text;
    public static final int loadingText = R.id.loading_text;
    public static final int usernameInput = R.id.username_input;
    public static final int passwordInput = R.id.password_input;
    public static final int orientationButton = R.id.orientation_button;
    public static final int hintView = R.id.hint_view;
    public static final int hintCloseButton = R.id.hint_close_button;
}
