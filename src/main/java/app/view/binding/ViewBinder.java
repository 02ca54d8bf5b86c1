/*
 * Pushes a JSON object onto one bindable view in a single pass. It binds the data, sets visibility
 * and enabled state from boolean keys with '!' inversion, sets a background drawable id, and sets
 * height and width from integer keys. Unlike DataBinder.refresh, it strips only the leading '!'.
 * Any exception is printed and skips the steps after it.
 */
package app.view.binding;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class ViewBinder {

    public static void apply(final Bindable b, final JSONObject data) {
        try {

            if (b.getConfig().bind != null) {
                b.bind(data);
            }

            if (b.getConfig().visible != null) {
                View v = (View) b;
                String vs = b.getConfig().visible;
                boolean visible;
                if (vs.charAt(0) == '!') {
                    visible = !JsonPaths.getBoolean(data, vs.substring(1), false);
                } else {
                    visible = JsonPaths.getBoolean(data, vs, false);
                }
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            if (b.getConfig().enable != null) {
                View v = (View) b;
                String enableKey = b.getConfig().enable;
                // Example: enable="!locked" with {locked:false} reads false, inverts, and enables
                // the view.
                boolean enable = enableKey.charAt(0) != '!' ? JsonPaths.getBoolean(data, enableKey, false) : !JsonPaths.getBoolean(data, enableKey.substring(1), false);
                v.setEnabled(enable);
            }

            if (b.getConfig().background != null) {
                View v = (View) b;
                // A missing key reads as 0 and clears the background; only positive values are
                // loaded as drawable resources.
                final int id = data.getIntValue(b.getConfig().background);
                if (id > 0) {
                    v.setBackground(v.getContext().getDrawable(id));
                } else {
                    v.setBackground(null);
                }
            }

            if (b.getConfig().height != null) {
                View v = (View) b;
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // A missing key sets height 0; the value goes straight into the layout params, so
                // layout constants such as -1 pass through unchanged.
                lp.height = data.getIntValue(b.getConfig().height);
                v.setLayoutParams(lp);
            }

            if (b.getConfig().width != null) {
                View v = (View) b;
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = data.getIntValue(b.getConfig().width);
                v.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
