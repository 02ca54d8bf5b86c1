package app.res2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretro.juicer.view.JListView;

/** Finding the views of a screen that have no id, and reading a list's rows. */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** The first TextView under root whose text starts with prefix, or null. */
    public static TextView find(View root, String prefix) {
        // The view is checked before its children, so the first match in depth-first order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return (TextView) root;
        }
        // For a view that is not a ViewGroup, the loop runs zero times.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView v = find(((ViewGroup) root).getChildAt(i), prefix);
            if (v != null) return v;
        }
        return null;
    }

    /** Each row's "text", with " *" after a selected one: "a *, b". */
    public static String rows(JListView list) {
        StringBuilder sb = new StringBuilder();
        for (JListView.ListItem item : list.getAdapter().getItems()) {
            // ", " goes only between rows, so a single row has no separator.
            sb.append(sb.length() > 0 ? ", " : "").append(item.data.getString("text"))
                    .append(item.data.getBooleanValue("selected") ? " *" : "");
        }
        return sb.toString();
    }
}
