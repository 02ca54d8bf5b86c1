/*
 * Waits 50 ms in doInBackground. Then onPostExecute shows the keyboard for the listener's text
 * field, but only if that dialog is still showing, so a dialog closed during the wait gets no
 * keyboard.
 */
package app.dialogs;

class DelayedKeyboardTask extends AsyncTasks.Task {
    final ShowListener listener;

    DelayedKeyboardTask(ShowListener listener) {
        this.listener = listener;
    }

    @Override
    public Object doInBackground(AsyncTasks.TaskContext context) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        if (listener.dialog != null && listener.dialog.isShowing()) {
            KeyboardUtils.showKeyboard(listener.activity, listener.text);
        }
    }
}
