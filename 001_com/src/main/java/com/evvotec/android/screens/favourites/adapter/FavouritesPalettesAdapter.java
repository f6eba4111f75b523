/*
 * Supplies list rows for saved palettes, each showing the palette name plus either a delete icon
 * or an edit icon, chosen by one edit-mode flag shared by every row. Callers flip the flag with
 * toggleEditMode or set it with setToggleMode, and both call notifyDataSetChanged so every visible
 * row is rebound with the new icons.
 */
package com.evvotec.android.screens.favourites.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.database.model.Palette;

import java.util.List;

public class FavouritesPalettesAdapter extends BaseAdapter {

    /**
     * The list is kept by reference, so changes made to it by the caller show after
     * notifyDataSetChanged.
     */
    private List<Palette> mItems;
    private Context mContext;

    private boolean isEditMode = false;

    public FavouritesPalettesAdapter(final Context context, final List<Palette> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are; the name and both icon visibilities are set again
        // below, so nothing from the previous palette stays.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.favourites_palette_row_layout, null);
        }

        final Palette item = mItems.get(position);

        CustomTextView titleTextView = (CustomTextView) convertView
                .findViewById(R.id.favourite_pallate_name_view);
        titleTextView.setText(item.name);

        ImageView deleteImageView = (ImageView) convertView.findViewById(R.id.delete_image_view);

        ImageView editImageView = (ImageView) convertView.findViewById(R.id.edit_image_view);

        // In edit mode the edit icon is GONE and takes no space, while outside edit mode the
        // delete icon is only INVISIBLE and still keeps its space in the row.
        if (isEditMode) {
            deleteImageView.setVisibility(View.VISIBLE);
            editImageView.setVisibility(View.GONE);
        } else {
            deleteImageView.setVisibility(View.INVISIBLE);
            editImageView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void toggleEditMode() {
        // XOR with true flips the flag, turning false into true and true into false.
        isEditMode ^= true;
        notifyDataSetChanged();
    }

    public boolean isEditModeEnabled() {
        return isEditMode;
    }

    /**
     * The Boolean is unboxed into the primitive field, so it must not be null.
     */
    public void setToggleMode(Boolean stats) {
        isEditMode = stats;
        notifyDataSetChanged();
    }
}
