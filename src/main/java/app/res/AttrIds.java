package app.res;

import app.res2.R;

/**
 * Window animation style of the loading dialog.
 */
public final class AttrIds {
    public static final int attrId = R.style.DialogAnimation;
}
