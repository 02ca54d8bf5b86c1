package app.res;

import app.res2.R;

/**
 * Default texts of the dialogs.
 */
public final class StringIds {
    public static final int stringMessage = R.string.dialog_default_title;
    public static final int stringTitle = R.string.loading;
}
