/*
 * Helpers shared by the app.screen tests, which open screens with open and press actions with
 * click instead of searching by text or id.
 */
package app.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.common.proxy.ProxyActivity;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.view.binding.Bindable;

/**
 * Opens a proxied screen as the app does (its launch from an activity, then ProxyActivity with the
 * started intent) and clicks the view whose jclick names a screen method.
 */
final class ProxyScreens {
    private ProxyScreens() {
    }

    static ProxyActivity open(Consumer<Context> launch) {
        // The launch method needs an Activity context, and the activity built here is used only to
        // start the intent that the application shadow records.
        launch.accept(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building ProxyActivity from that intent runs the proxied screen through the full
        // create-to-resume setup.
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    static void click(Activity activity, String method) {
        find(activity.getWindow().getDecorView(), method).performClick();
    }

    /**
     * Searches depth-first in child order, and the first Bindable whose config click equals the
     * method name wins. It returns null when nothing matches, so click then fails with a
     * NullPointerException.
     */
    private static View find(View view, String method) {
        if (view instanceof Bindable && method.equals(((Bindable) view).getConfig().click)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), method);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
