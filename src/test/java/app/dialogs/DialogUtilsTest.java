/*
 * Robolectric tests that drive DialogUtils through its views on a ProxyActivity hosting
 * SettingsActivity. Each test opens a dialog and fetches it with ShadowDialog.getLatestDialog. It
 * then clicks buttons or list rows by resource id and checks whether the dialog is still showing
 * and what its callback received. The last two tests cover reading text from a content Uri in
 * FileHelper and DialogUtils.showSafely.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valretro.common.proxy.ActivityProxy;
import com.valretro.common.proxy.ProxyActivity;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import app.res2.R;
import app.screen.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private final ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class,
            ActivityProxy.createIntent(app, SettingsActivity.class)).setup().get();

    /**
     * Builds the row view from the adapter and passes it to performItemClick, which fires the
     * list's item click listener as a tap would. The position also serves as the row id.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listDialogReturnsTheTappedRowAndCancelReturnsNothing() {
        List<Integer> picked = new ArrayList<>();
        DialogUtils.showItemsDialog(activity, null, new String[]{"a", "b", "c"}, picked::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please select", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        tapRow(dialog.findViewById(R.id.list_view), 1);
        assertFalse(dialog.isShowing());

        DialogUtils.showListDialog(activity, "title", new String[]{"a"}, false, picked::add);
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.cancel_button).performClick();
        assertFalse(list.isShowing());
        assertEquals(List.of(1), picked);
    }

    @Test
    public void inputDialogShowsKeyboardAndReportsConfirmAndCancel() throws InterruptedException {
        List<String> results = new ArrayList<>();
        DialogUtils.TextInputCallback callback = new DialogUtils.TextInputCallback() {
            @Override
            public void onResult(boolean ok, String text) {
                results.add(ok + ":" + text);
            }
        };
        DialogUtils.showInputDialog(activity, "hint", "start", callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input_text);
        assertEquals("start", input.getText().toString());

        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        assertFalse(keyboard.isSoftInputVisible());
        long end = System.currentTimeMillis() + 5000;
        // The keyboard is shown after a delay, so the loop idles the main looper and polls for up
        // to five seconds.
        while (!keyboard.isSoftInputVisible() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(keyboard.isSoftInputVisible());

        // Confirming empty text keeps the dialog open without calling back, which is why results
        // has no entry for it.
        input.setText("");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(dialog.isShowing());
        input.setText("hello");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(keyboard.isSoftInputVisible());

        // Null hint and null start text still open a dialog. Cancel reports false together with
        // the text typed so far.
        DialogUtils.showInputDialog(activity, null, null, callback);
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.input_text)).setText("typed");
        second.findViewById(R.id.cancel_button).performClick();
        assertFalse(second.isShowing());
        assertEquals(List.of("true:hello", "false:typed"), results);
    }

    @Test
    public void textDialogCopiesItsTextToTheClipboard() {
        DialogUtils.showTextDialog(activity, "some text");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The copy button puts the dialog's text on the system clipboard.
        dialog.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.confirm_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmDialogAnswersYesAndNo() {
        List<Boolean> answers = new ArrayList<>();
        DialogUtils.showConfirmDialog(activity, "sure?", answers::add);
        Dialog yes = ShadowDialog.getLatestDialog();
        yes.findViewById(R.id.confirm_button).performClick();
        DialogUtils.showConfirmDialog(activity, "sure?", answers::add);
        Dialog no = ShadowDialog.getLatestDialog();
        no.findViewById(R.id.cancel_button).performClick();
        assertFalse(yes.isShowing() || no.isShowing());
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void multiChoiceDialogReturnsTheCheckedIndexes() {
        AtomicReference<Integer[]> checked = new AtomicReference<>();
        String[] items = {"a", "b", "c"};
        DialogUtils.showMultiChoiceDialog(activity, "pick", items, checked::set);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        // A tap before cancel is discarded: cancel delivers nothing, so checked stays null.
        tapRow(cancelled.findViewById(R.id.list_view), 2);
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertNull(checked.get());

        DialogUtils.showMultiChoiceDialog(activity, "pick", items, checked::set);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Select all checks rows 0 to 2, and tapping row 0 unchecks it, leaving the indexes 1 and
        // 2.
        dialog.findViewById(R.id.select_all_button).performClick();
        tapRow(dialog.findViewById(R.id.list_view), 0);
        dialog.findViewById(R.id.confirm_button).performClick();
        assertArrayEquals(new Integer[]{1, 2}, checked.get());
    }

    @Test
    public void loadingDialogShowsDefaultTextAndReportsCancel() {
        List<Boolean> cancels = new ArrayList<>();
        // Creating the dialog does not show it. A null text falls back to "Loading…". The cancel
        // listener runs only after the main looper is idled.
        Dialog dialog = DialogUtils.createLoadingDialog(activity, null, true, d -> cancels.add(true));
        assertFalse(dialog.isShowing());
        assertEquals("Loading…", ((TextView) dialog.findViewById(R.id.loading_text)).getText().toString());
        dialog.show();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), cancels);
    }

    @Test
    public void popupMenuItemRunsItsAction() {
        List<String> ran = new ArrayList<>();
        DialogUtils.createPopupMenu(activity, activity.findViewById(R.id.pro_item))
                .addItem("one", () -> ran.add("one"))
                .addItem("two", () -> ran.add("two"))
                .show();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // Tapping row 1 runs only the second item's action.
        tapRow(list, 1);
        assertEquals(List.of("two"), ran);
    }

    @Test
    public void uriTextIsReadToItsEnd() throws Exception {
        Uri uri = Uri.parse("content://x/a.m3u8");
        // A SequenceInputStream returns "a" and "b" from separate reads, so "ab" shows that
        // readUriText keeps reading until the end of the stream.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream("a".getBytes()), new ByteArrayInputStream("b".getBytes())));
        assertEquals("ab", FileHelper.readUriText(app, uri));
    }

    @Test
    public void dialogsShowOnlyOverAnActivity() {
        // A dialog built on the application context, not an activity, is not shown by showSafely.
        Dialog overApp = new Dialog(app);
        DialogUtils.showSafely(overApp);
        assertFalse(overApp.isShowing());
    }
}
