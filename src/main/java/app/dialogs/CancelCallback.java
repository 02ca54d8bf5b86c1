/*
 * Passed to KeyboardUtils.hideKeyboard by the input dialog's cancel handler; when run, it
 * dismisses the dialog and then reports ok false with the field's current text.
 */
package app.dialogs;

import android.app.Dialog;
import android.widget.EditText;

class CancelCallback extends KeyboardUtils.Callback {
    final Dialog dialog;
    final DialogUtils.TextInputCallback callback;
    final EditText text;

    CancelCallback(Dialog dialog, DialogUtils.TextInputCallback callback, EditText textInput) {
        this.dialog = dialog;
        this.callback = callback;
        this.text = textInput;
    }

    @Override
    public void run() {
        DialogUtils.dismiss(dialog);

        // 回调结果
        this.callback.onResult(false, text.getText().toString());
    }
}
