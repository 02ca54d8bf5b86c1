/*
 * Base list adapter that keeps its items in memory and leaves row views to subclasses. Reads and
 * writes synchronize on the adapter. add and clear take a doNotify flag, so callers can batch
 * several changes and notify once.
 */
package app.view.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class ListAdapter<E> extends BaseAdapter {
    protected Context context;
    protected List<E> items;
    protected LayoutInflater inflater;

    public ListAdapter(Context c) {
        this.context = c;
        this.items = new LinkedList<>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public synchronized void add(E item, boolean doNotify) {
        items.add(item);
        if (doNotify) {
            this.notifyDataSetChanged();
        }
    }

    public synchronized void clear(boolean doNotify) {
        items.clear();
        if (doNotify) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it skip the lock and the change
     * notification.
     */
    public synchronized List<E> getItems() {
        return items;
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        // A position past the end returns null instead of throwing; a negative position still
        // throws.
        if (items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public synchronized long getItemId(int position) {
        // Ids are positions, so an item's id changes when earlier items are added or removed.
        return position;
    }
}
