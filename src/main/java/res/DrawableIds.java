package res;

import app.res2.R;

/**
 * Icons of the fullscreen video's orientation button.
 */
public final class DrawableIds {
    public static final int orientationLandscape = R.drawable.ic_orientation_landscape;
    public static final int orientationRestore = R.drawable.ic_orientation_restore;
}
