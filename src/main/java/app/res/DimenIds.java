package app.res;

import app.res2.R;

/**
 * Window backgrounds of the dialogs (drawables).
 */
public final class DimenIds {
    public static final int dimenSmall = R.drawable.bg_dialog;
    public static final int dimenMedium = R.drawable.bg_loading_dialog;
}
