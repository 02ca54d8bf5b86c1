/*
 * Collects the Bindable views under a root, root included, depth-first in pre-order. It does not
 * descend into a bindable container unless that container's config sets recurse, so the bindables
 * inside it are left out.
 */
package app.view.binding;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public final class ViewCollector {

    public static List<Bindable> collect(View v) {
        List<Bindable> items = new LinkedList<>();
        collectInto(v, items);
        return items;
    }

    private static void collectInto(View v, List<Bindable> items) {
        boolean isBindable = v instanceof Bindable;
        if (isBindable) {
            items.add((Bindable) v);
        }
        if (v instanceof ViewGroup && (!isBindable || ((Bindable) v).getConfig().recurse)) {
            ViewGroup g = (ViewGroup) v;
            View cv;
            int cnt = g.getChildCount();
            for (int i = 0; i < cnt; i++) {
                cv = g.getChildAt(i);
                collectInto(cv, items);
            }
        }
    }
}
