/*
 * Connects a view tree to one shared JSON store. At construction it collects every Bindable under
 * the root, makes itself their owner, and indexes them by the key each one binds, shows or enables
 * by. setValue writes a possibly dotted key into the store and dispatches a refresh. The refresh
 * runs directly on the main thread or is posted to the root view otherwise, so views are updated
 * on the UI thread. Clicks on views with a click name are routed by reflection to a method of the
 * target object.
 */
package app.view.binding;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.MethodUtils;

public class DataBinder implements View.OnClickListener {

    // bindings grouped by the data key they depend on
    private Map<String, List<Bindable>> bindingsByKey = new HashMap<>();
    /**
     * Keys here have '!' removed, so "busy" and "!busy" share one list; refresh re-reads the
     * prefix from each view's config.
     */
    private Map<String, List<Bindable>> visibleBindings = new HashMap<>();
    private Map<String, List<Bindable>> enabledBindings = new HashMap<>();

    /**
     * The shared store, replaced with an empty object each time bindings are collected.
     */
    private JSONObject data;
    private View root;

    /**
     * Object whose methods onClick invokes; while null, clicks do nothing.
     */
    private Object target;

    public DataBinder(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public DataBinder(Context c, int layoutId) {
        // Inflated with no parent; the caller attaches getRoot() where needed.
        this(LayoutInflater.from(c).inflate(layoutId, null));
    }

    public DataBinder(View root) {
        collectBindings(root);
    }

    private void collectBindings(View root) {
        this.root = root;
        data = new JSONObject();
        // recursively get all the views that implements the Bindable interface
        List<Bindable> bindables = ViewCollector.collect(root);
        for (Bindable b : bindables) {
            BindConfig c = b.getConfig();
            c.owner = this;
            if (c.bind != null) {
                List<Bindable> bl = bindingsByKey.get(c.bind);
                if (bl == null) {
                    bl = new ArrayList<>();
                    bindingsByKey.put(c.bind, bl);
                }
                bl.add(b);
            }
            if (c.visible != null) {
                // Every '!' is removed, not only a leading one; "!ready" indexes under "ready".
                String pk = c.visible.replace("!", "");
                List<Bindable> bl = visibleBindings.get(pk);
                if (bl == null) {
                    bl = new ArrayList<>();
                    visibleBindings.put(pk, bl);
                }
                bl.add(b);
            }
            if (c.enable != null) {
                String pk = c.enable.replace("!", "");
                List<Bindable> bl = enabledBindings.get(pk);
                if (bl == null) {
                    bl = new ArrayList<>();
                    enabledBindings.put(pk, bl);
                }
                bl.add(b);
            }
            if (c.click != null) {
                ((View) b).setOnClickListener(this);
            }
        }
    }

    private synchronized void refresh(final Bindable src, final String key) {
        List<Bindable> bindings;
        // notify GUI components with jbind set to key
        if ((bindings = bindingsByKey.get(key)) != null) {
            for (Bindable b : bindings) {
                // The view that reported the change is not rebound with the value it just
                // supplied.
                if (b != src) {
                    b.bind(data);
                }
            }
        }
        // change visibility of components with jvisible bound to key
        if ((bindings = visibleBindings.get(key)) != null) {
            for (Bindable b : bindings) {
                View v = (View) b;
                // Example: visible="!empty" and data {empty:true} reads true, inverts to false,
                // and the view becomes GONE; a missing key reads false.
                boolean visible;
                // A dotted key is read as a path, as setValue stored it.
                if (b.getConfig().visible.charAt(0) != '!') {
                    visible = JsonPaths.getBoolean(data, key, false);
                } else {
                    visible = !JsonPaths.getBoolean(data, key, false);
                }
                // GONE rather than INVISIBLE, so a hidden view takes no layout space.
                v.setVisibility((visible) ? View.VISIBLE : View.GONE);
            }
        }
        // change enable of components with jenable bound to key
        if ((bindings = enabledBindings.get(key)) != null) {
            for (Bindable b : bindings) {
                View v = (View) b;
                // A missing value reads false, so a non-inverted view stays disabled until its key
                // is set true; a non-boolean value throws ClassCastException.
                boolean enable = JsonPaths.getBoolean(data, key, false);
                if (b.getConfig().enable.charAt(0) != '!') {
                    v.setEnabled(enable);
                } else {
                    v.setEnabled(!enable);
                }
            }
        }
    }

    private void dispatch(final Bindable src, final String key) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh(src, key);
        } else {
            // The posted refresh reads the store when it runs, not when posted, so it sees any
            // later writes made before it runs.
            root.post(new Runnable() {
                @Override
                public void run() {
                    refresh(src, key);
                }
            });
        }
    }

    public View getRoot() {
        return root;
    }

    public View findView(int id) {
        return root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <E> E findViewTyped(int id, Class<E> clz) {
        View v = root.findViewById(id);
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
        // uses the result; an unknown id gives null.
        return (E) v;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * src is excluded from the rebind; for example, setValue(edit, "user.name", "Ann") stores
     * data.user.name and refreshes bindings registered under "user.name".
     */
    public synchronized void setValue(Bindable src, String key, Object value) {
        JsonPaths.putValue(data, key, value);
        dispatch(src, key);
    }

    @Override
    public void onClick(View v) {
        if (target != null) {
            try {
                Bindable b = (Bindable) v;
                // Looks up an accessible method by the click name with one View parameter; if none
                // matches, cm is null and the invoke below fails into the catch.
                Method cm = MethodUtils.getAccessibleMethod(target.getClass(), b.getConfig().click, View.class);
                cm.invoke(target, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
