/*
 * The confirm-button counterpart of CancelCallback: when KeyboardUtils runs it after the keyboard
 * is hidden, it dismisses the input dialog and reports ok true with the entered text.
 */
package app.dialogs;

import android.app.Dialog;
import android.widget.EditText;

class ConfirmCallback extends KeyboardUtils.Callback {
    final Dialog dialog;
    final DialogUtils.TextInputCallback callback;
    final EditText text;

    ConfirmCallback(Dialog dialog, DialogUtils.TextInputCallback callback, EditText text) {
        this.dialog = dialog;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        DialogUtils.dismiss(dialog);

        this.callback.onResult(true, text.getText().toString());
    }
}
