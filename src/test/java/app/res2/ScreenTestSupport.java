package app.res2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.download.DownloadHelper;

/**
 * Shared steps of the screen tests: a task downloaded by DownloadService, a proxy screen started as
 * the app starts it, the shown texts of a view, the popup menu of DialogUtils.PopupMenuBuilder and
 * the app's confirm dialog.
 */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static long download(TestHttpServer server, String name, Uri folder, String status) throws Exception {
        long id = DownloadTestSupport.addPlan(server.url(name), name, folder);
        DownloadHelper.startTask(RuntimeEnvironment.getApplication(), id);
        // Fails if the plan has not reached status within ten seconds.
        DownloadTestSupport.awaitStatus(id, status, 10000);
        return id;
    }

    /** Runs launch from a plain activity and builds the ProxyActivity it starts. */
    public static ActivityController<ProxyActivity> open(Consumer<Activity> launch) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        launch.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // the start is on both lists of started activities
        shadowOf(host).getNextStartedActivityForResult();
        // Built from the captured intent, so the proxy gets whatever extras launch put in it.
        ActivityController<ProxyActivity> screen = Robolectric.buildActivity(ProxyActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** The texts shown under view, in layout order (views that are gone are left out). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE views are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static View row(ListView list, int position) {
        idle();
        // getChildAt counts only the rows laid out from the first visible one, so a row scrolled
        // out of view gives null; idling first lets the list lay out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Clicks the first view under root that shows text. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Hidden views and their children are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Needs the exact text, unlike ScreenSupport.find, which matches a prefix.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        View found = null;
        // Stops at the first match in depth-first order.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static ListView menuList() {
        // The latest popup window's content is read as the menu's ListView.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menuList().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menuList().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    public static void menu(String title) {
        int index = menuTitles().indexOf(title);
        assertTrue("no menu item " + title, index >= 0);
        // The click is by adapter position, which is the index of title in menuTitles().
        menuList().performItemClick(null, index, 0);
        idle();
    }

    /** The message of the latest dialog, without the tab the app appends. */
    public static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString().trim();
    }

    public static void confirm(boolean yes) {
        // Clicks confirm_button for yes and cancel_button for no, then runs the main looper.
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.confirm_button : R.id.cancel_button).performClick();
        idle();
    }
}
