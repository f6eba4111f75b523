/*
 * Flattens a list of titled sections into one list-view sequence in which each section gives a
 * header row followed by its items. getCount, getItem, getItemViewType and getTitle repeat the
 * same position arithmetic, walking sections in order with a running offset to the next header.
 * getView chooses the header or item layout from the view type and hands the inflated view and the
 * row's object to subclass hooks. Header rows are disabled, so only item rows can be clicked.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionAdapter extends BaseAdapter {

    public final static int VIEW_TYPE_HEADER = 0;
    public final static int VIEW_TYPE_ITEM = 1;

    private final int resLayoutId;
    private final int resTitleId;
    private final List<SectionItem> mSectionItems;

    private Context context;
    private LayoutInflater layoutInflater;


    /**
     * Sections whose list is null are dropped here, so every later getList() call can rely on a
     * non-null list. Sections with empty lists are kept and still produce a header row.
     */
    public SectionAdapter(Context context, int layoutId, int headerLayoutId, SectionItem... items) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.resLayoutId = layoutId;
        this.resTitleId = headerLayoutId;
        mSectionItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getList() != null)
                mSectionItems.add(items[i]);
        }

    }

    abstract public View getHeaderView(View convertView, Object item);

    abstract public View getItemView(View convertView, Object item);


    /**
     * One row per section header plus every item, so sections of 2 and 3 items give 2 + 2 + 3 = 7.
     */
    @Override
    public int getCount() {
        int count = mSectionItems.size();
        for (int i = 0; i < mSectionItems.size(); i++) {
            count += mSectionItems.get(i).getList().size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // d holds the current section's header position, and after adding c + 1 it marks the next
        // header. The index c - d + position works out to position minus header position minus
        // one. With sections of 2 and 3, position 4 misses the first section (d becomes 3), then d
        // becomes 7 and it maps to 3 - 7 + 4 = 0, the second list's first item. Positions past the
        // end return null.
        int d = 0;
        for (int i = 0; i < mSectionItems.size(); i++) {
            if (position == d)
                return mSectionItems.get(i).getTitle();
            int c = mSectionItems.get(i).getList().size();
            d += c + 1;
            if (position < d) {
                return mSectionItems.get(i).getList().get(c - d + position);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is not reused: each call inflates a fresh layout without a parent and passes it
     * to the hook.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            return getHeaderView(
                    layoutInflater.inflate(this.resTitleId, null),
                    getItem(position));
        } else {
            return getItemView(layoutInflater.inflate(this.resLayoutId, null),
                    getItem(position));
        }
    }


    @Override
    public int getItemViewType(int position) {
        int d = 0;
        for (int i = 0; i < mSectionItems.size(); i++) {
            if (d == position)
                return VIEW_TYPE_HEADER;
            int c = mSectionItems.get(i).getList().size();
            // The loop stops once position is no larger than c, since every later header lies
            // beyond d + c, so such a position can only be an item.
            if (position <= c)
                break;
            d += c + 1;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VIEW_TYPE_ITEM;
    }

    /**
     * Returns the title of the section a position falls in, for its header and its items alike;
     * null past the end.
     */
    public String getTitle(int position) {
        int d = 0;
        for (int i = 0; i < mSectionItems.size(); i++) {
            if (position == d)
                return mSectionItems.get(i).getTitle();
            int c = mSectionItems.get(i).getList().size();
            d += c + 1;
            if (position < d) {
                return mSectionItems.get(i).getTitle();
            }
        }

        return null;
    }

}
