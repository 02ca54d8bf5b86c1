/*
 * Show listener for the input dialog: once the dialog appears, it runs a DelayedKeyboardTask
 * through AsyncTasks with cancellable off, and that task brings up the keyboard for the text field
 * a moment later.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

class ShowListener implements DialogInterface.OnShowListener {
    final Activity activity;
    final Dialog dialog;
    final EditText text;

    ShowListener(Activity activity, Dialog dialog, EditText textInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = textInput;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AsyncTasks.Options options = new AsyncTasks.Options();
        options.cancellable = false;

        AsyncTasks.execute(activity, options, new DelayedKeyboardTask(this));
    }
}
