/*
 * Base for list adapters whose rows all share one layout. getView inflates a row only when no
 * recycled view is offered, attaches a ViewHolder to it as its tag, and hands the holder and the
 * row's item to the subclass's init. The holder caches each child view by id, so rebinding a
 * recycled row repeats no view search.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of a list whose rows all use one layout: each row keeps a ViewHolder that remembers
 * the views found in it, and init binds an item into the holder.
 */
public abstract class AbstractAdapterWithViewHolder<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int layoutResId;
    private final List<T> items;

    public AbstractAdapterWithViewHolder(Context context, int layoutResId, List<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.items = items;
    }

    public abstract void init(ViewHolder viewHolder, T data);

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows and getItem is not reached
        // with it.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows come from this adapter's own inflation above, so their tag is the
            // holder set there.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        init(viewHolder, getItem(position));
        return convertView;
    }

    /**
     * The views of one row, each looked up once.
     */
    public static class ViewHolder {
        private final View view;
        private final SparseArray<View> views = new SparseArray<View>();

        public ViewHolder(View view) {
            this.view = view;
        }

        public View findViewById(int id) {
            View found = views.get(id);
            // A lookup that finds nothing stores null, so that id is searched again on each call.
            if (found == null) {
                found = view.findViewById(id);
                views.put(id, found);
            }
            return found;
        }
    }
}
