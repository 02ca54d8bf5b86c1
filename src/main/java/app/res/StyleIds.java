package app.res;

import app.res2.R;

/**
 * Styles of the dialogs, the popup menus and the web view's alert dialog.
 */
public final class StyleIds {
    public static final int styleDialog = R.style.DialogAnimation;
    public static final int styleDialogAlt = R.style.PopupMenuStyle;
    public static final int styleTheme = R.style.AlertDialogTheme;
}
