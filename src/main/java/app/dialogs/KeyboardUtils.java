package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    /**
     * The step that runs once the soft keyboard has been asked to hide.
     */
    public abstract static class Callback {
        public abstract void run();
    }

    /**
     * Hides the soft keyboard from the focused view of the activity (its decor view when nothing
     * has focus), then runs the callback, if any.
     */
    public static void hideKeyboard(Activity activity, Callback callback) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view's window token lets the keyboard be hidden even when nothing has
            // focus.
            view = activity.getWindow().getDecorView();
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (callback != null) {
            // This runs right after the hide request, not once the keyboard has finished hiding.
            callback.run();
        }
    }

    /**
     * Focuses the field and shows the soft keyboard for it.
     */
    public static void showKeyboard(Activity activity, EditText text) {
        text.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a hint, and the system may decline to show the keyboard.
        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
    }
}
