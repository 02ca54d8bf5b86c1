/*
 * List view whose rows are JSON objects, each paired with a layout id. addItem wraps the data in a
 * ListItem and hands it to the ListItemAdapter this view creates and owns. Each distinct layout id
 * gets a view-type index in order of first use, capped by the itemTypeCount attribute. Row clicks
 * and long clicks become OnListClickListener calls that carry the row's JSON data.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.res2.R;

public class JListView extends ListView {

    private ListItemAdapter adapter;
    protected OnListClickListener listener;
    /**
     * Maps a layout id to its view-type index.
     */
    private Map<Integer, Integer> itemTypes = new ConcurrentHashMap<>();
    /**
     * Number of distinct layouts the list accepts, read from the itemTypeCount attribute; 1 by
     * default.
     */
    protected int itemTypeCount = 1;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JListView);
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.JListView_itemTypeCount) {
                    this.itemTypeCount = a.getInt(attr, 1);
                }
            }
            a.recycle();

            this.adapter = new ListItemAdapter(context, this);
            setAdapter(adapter);
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // The click position includes header views, so the header count is
                        // subtracted to index the adapter; the listener still gets the raw
                        // position.
                        ListItem item = (ListItem) adapter.getItem(position - getHeaderViewsCount());
                        listener.onRowClick(view, item.data, position);
                    }
                }
            });
            setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Runs the view's own long-click handling as well. Returning true marks the
                    // long click as handled.
                    performLongClick();
                    if (listener != null) {
                        ListItem item = (ListItem) adapter.getItem(position - getHeaderViewsCount());
                        listener.onRowLongClick(view, item.data, position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Indexes are given out in order of first use: layouts A, B, A get 0, 1, 0. With itemTypeCount
     * 2, a third distinct layout gets 2 and throws, but the id stays mapped, so later rows with it
     * throw too. Synchronized so two new layouts never take the same index.
     */
    private synchronized int getItemTypeIndex(int type) {
        Integer itemType = itemTypes.get(type);
        if (itemType == null) {
            itemType = itemTypes.size();
            itemTypes.put(type, itemType);
        }
        if (itemType >= itemTypeCount) {
            throw new RuntimeException("JListView itemType类型超过" + itemTypeCount);
        }
        return itemType;
    }

    /**
     * Null data is ignored; doNotify is passed to the adapter's add unchanged.
     */
    public void addItem(JSONObject itemData, int layoutId, boolean doNotify) {
        if (itemData == null) {
            return;
        }
        getAdapter().add(createItem(itemData, layoutId), doNotify);
    }

    /**
     * Protected so subclasses can build rows; the layout id also fixes the row's view type.
     */
    protected ListItem createItem(JSONObject itemData, int layoutId) {
        ListItem item = new ListItem();
        item.layoutId = layoutId;
        item.itemType = getItemTypeIndex(layoutId);
        item.data = itemData;
        return item;
    }

    @Override
    public ListItemAdapter getAdapter() {
        return adapter;
    }

    /**
     * Assumes every row has the first visible child's height: first visible position 5, height 100
     * and top -30 give 5 * 100 + 30 = 530. With no children it gives 0.
     */
    public int getScrollHeight() {
        View child = getChildAt(0);
        if (child == null) {
            return 0;
        } else {
            return getFirstVisiblePosition() * child.getHeight() - child.getTop();
        }
    }

    public void setOnListClickListener(OnListClickListener listener) {
        this.listener = listener;
    }

    public void setOnRenderListener(OnRenderListener listener) {
    }

    /**
     * Only onRowClick must be implemented; this view calls it and onRowLongClick, and the other
     * methods default to doing nothing.
     */
    public static abstract class OnListClickListener {

        public void onItemRendered(View view, JSONObject data, int position) {
        }

        public void onItemUnbound(View view, JSONObject data, int position) {
        }

        // a clicked part of a row (a view with jlistPartClick / jlistPartLongClick)
        public void onItemClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }

        // the whole row
        public abstract void onRowClick(View view, JSONObject data, int position);

        public void onRowLongClick(View view, JSONObject data, int position) {
        }
    }

    public interface OnRenderListener {

    }

    /**
     * One adapter row: its data, the layout id passed to addItem, and the view-type index derived
     * from that id.
     */
    public static class ListItem {

        public JSONObject data;
        public int layoutId;
        public int itemType;
    }
}
