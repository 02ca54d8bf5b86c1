/*
 * Searches an activity's view tree depth first for a clickable TextView whose text matches
 * exactly, then clicks it. The main looper is idled before the click, so pending layout work runs,
 * and again after, so work the click posted runs too.
 */
package app.res2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Taps the shown clickable view whose text is text, as a user would, running the main looper around it. */
public final class ViewFinder {

    private ViewFinder() {
    }

    public static void click(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing visible matches, find returns null and performClick throws a
        // NullPointerException.
        find(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // A child that is not VISIBLE is skipped along with its whole subtree, so hidden or
            // gone buttons are never matched.
            View found = child.getVisibility() == View.VISIBLE ? find(child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
