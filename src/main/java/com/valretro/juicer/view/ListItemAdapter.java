/*
 * Adapter for a JListView whose items each carry a layout, a view type and data. A new row is
 * inflated from its item's layout, and its bindable parts are collected once and kept in the row's
 * tag. Every call then binds the item's data into those parts. Parts flagged for click or
 * long-click get this adapter as their listener and keep the row position in their own tag.
 * onClick and onLongClick read that tag back to report the item to the list's listener.
 */
package com.valretro.juicer.view;

import app.view.binding.ListAdapter;
import app.view.binding.Bindable;
import app.view.binding.ViewBinder;
import app.view.binding.ViewCollector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends ListAdapter<JListView.ListItem> implements View.OnClickListener, View.OnLongClickListener
{
    private JListView listView;

    public ListItemAdapter(Context context, JListView listView) {
        super(context);
        this.listView = listView;
    }

    @Override
    public int getItemViewType(int position) {
        // With one view type, every row is type 0 and the items' own type is not read.
        if(getViewTypeCount() == 1){
            return 0;
        }
        JListView.ListItem item = (JListView.ListItem) getItem(position);
        return item.itemType;
    }

    @Override
    public int getViewTypeCount() {
        return listView.itemTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        List<Bindable> bindables;
        JListView.ListItem item = (JListView.ListItem) getItem(position);
        View view = convertView;
        if (view == null) {
            bindables = new ArrayList<>();
            // Inflating with a null parent means the layout root's layout params are not applied
            // against a parent.
            view = inflater.inflate(item.layoutId, null);
            bindables.addAll(ViewCollector.collect(view));
            for (Bindable bindable : bindables) {
                if (bindable.getConfig().listPartClick) {
                    ((View)bindable).setOnClickListener(this);
                }
                if (bindable.getConfig().listPartLongClick) {
                    ((View)bindable).setOnLongClickListener(this);
                }
            }
            // Recycled rows reuse this list instead of searching the view tree again.
            view.setTag(bindables);
        }else{
            bindables = (List<Bindable>) view.getTag();
        }
        // Runs for new and recycled rows alike, so a reused row shows the new item and its
        // clickable parts carry the new position.
        for (Bindable bindable : bindables) {
            ViewBinder.apply(bindable, item.data);
            if (bindable.getConfig().listPartClick) {
                ((View)bindable).setTag(position);
            }
            if (bindable.getConfig().listPartLongClick) {
                ((View)bindable).setTag(position);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The position was stored in this part's tag by getView's binding loop.
        int position = (int) v.getTag();
        if (listView.listener != null) {
            JListView.ListItem item = (JListView.ListItem) getItem(position);
            if (item != null) {
                listView.listener.onItemClick(v, item.data, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag();
        if (listView.listener != null) {
            JListView.ListItem item = (JListView.ListItem) getItem(position);
            if (item != null) {
                listView.listener.onItemLongClick(v, item.data, position);
            }
        }
        // Returning false reports the long-click as not consumed.
        return false;
    }
}
