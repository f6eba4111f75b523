/*
 * Binds saved palette colours into rows by copying each ColorDetail into a fresh ColorPicker for
 * the swatch view, and tagging the name view and the details button with that picker. One click
 * listener from the caller is attached to the swatch and, in edit mode only, to the delete icon,
 * whose tag is the ColorDetail itself. The two kinds of click therefore carry different tag types.
 * toggleEditMode flips one flag for all rows and forces a rebind.
 */
package com.evvotec.android.screens.favourites.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.screens.favourites.bean.ColorDetail;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.List;

public class PalleteColorAdapter extends BaseAdapter {

    private List<ColorDetail> mItems;
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    private boolean isEditMode = false;

    public PalleteColorAdapter(final Context context, final List<ColorDetail> items,
                               final View.OnClickListener onClickListener) {
        mContext = context;
        // The list is kept by reference, so the caller can remove an item and call
        // notifyDataSetChanged to update the rows.
        mItems = items;
        mOnClickListener = onClickListener;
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
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.pallete_color_row_layout, null);
        }

        final View colorNameTextView = convertView.findViewById(R.id.colorNameTextView);
        final View openDetailsButton = convertView.findViewById(R.id.openDetailsButton);

        final ColorDetail colorDetail = mItems.get(position);
        final SelectedColorView colorView =
                (SelectedColorView) convertView.findViewById(R.id.pallete_item_color_view);

        // A new ColorPicker is built on every bind; name, code, value, id and fandeck id are
        // copied, but ColorDetail.id is not.
        final ColorPicker colorPicker = new ColorPicker();
        colorPicker.color_name = colorDetail.colorName;
        colorPicker.color_code = colorDetail.colorCode;
        colorPicker.color_value = colorDetail.colorValue;
        colorPicker.color_id = colorDetail.colorId;
        colorPicker.fandeck_id = colorDetail.fandeckId;

        colorView.setColor(colorPicker);
        colorView.setOnClickListener(mOnClickListener);

        // These two views only receive tags here, and no listener is set on them in this adapter.
        colorNameTextView.setTag(colorPicker);
        openDetailsButton.setTag(colorPicker);

        ImageView deleteImageView = convertView.findViewById(R.id.delete_image_view);

        // Because rows are recycled, both branches set every property the other branch changes.
        if (isEditMode) {
            deleteImageView.setVisibility(View.VISIBLE);
            deleteImageView.setOnClickListener(mOnClickListener);
            deleteImageView.setTag(colorDetail);
            openDetailsButton.setVisibility(View.GONE);
        } else {
            // The listener and tag are cleared so that a recycled row last bound in edit mode does
            // not keep a delete handler tied to an old ColorDetail.
            deleteImageView.setVisibility(View.GONE);
            deleteImageView.setOnClickListener(null);
            deleteImageView.setTag(null);
            openDetailsButton.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void toggleEditMode() {
        isEditMode ^= true;
        notifyDataSetChanged();
    }

    public boolean isEditModeEnabled() {
        return isEditMode;
    }
}
