/*
 * Backs a list of chosen colors, one row per ColorPicker, each row with a tappable color swatch
 * and a delete icon. getView reuses rows and tags both the swatch and the delete icon with the
 * row's ColorPicker, and each click handler reads that tag back. A delete tap is passed to the
 * caller's OnCapsureColorItemListener. A swatch tap opens ColorInfoActivity for that color.
 */
package com.evvotec.android.screens.capsure.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.selectedcolor.SelectedColorView;
import com.evvotec.android.screens.activities.ColorInfoActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

public class CapsureDeviceColorSelectionAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    /**
     * Holds the caller's list by reference, so the adapter shows whatever that list holds. After
     * the caller removes a deleted color, it must notify the adapter before the row goes away.
     */
    private ArrayList<ColorPicker> mColors;
    private OnCapsureColorItemListener mListener;

    public interface OnCapsureColorItemListener {
        void OnColorDelete(ColorPicker color);
    }

    public CapsureDeviceColorSelectionAdapter(Context context, ArrayList<ColorPicker> colors, OnCapsureColorItemListener listener) {
        mContext = context;
        mColors = colors;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mColors.size();
    }

    @Override
    public Object getItem(int pos) {
        return mColors.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift when an earlier color is removed.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new SelectedColorView(mContext).getView();
        } else {
            new SelectedColorView(mContext, convertView);
        }

        final ColorPicker color = mColors.get(pos);

        View view = CommonUtils.showSingleColorView(convertView, color, true, false, false, false);

        ImageView deleteBtn = (ImageView) convertView.findViewById(R.id.search_by_colour_delete_iv);
        // The tag carries the color to the shared onClick below, because one listener serves every
        // row's delete icon.
        deleteBtn.setTag(color);
        deleteBtn.setOnClickListener(this);

        view.setTag(color);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPicker pickedColor = (ColorPicker) v.getTag();
                Intent colorInfoIntent = new Intent(mContext, ColorInfoActivity.class);
                colorInfoIntent.putExtra("color_details", pickedColor);
                // False keeps the action buttons on the info screen, whose controller hides them
                // only when this extra is true.
                colorInfoIntent.putExtra("remove_title_button", Boolean.FALSE);
                mContext.startActivity(colorInfoIntent);
            }
        });

        convertView.setTag(color);
        convertView.setBackgroundResource(R.drawable.selector_favourite_pallete_middle);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads the color stored on the icon in getView, so the listener gets the row's color
        // rather than a position that may have moved.
        ColorPicker color = (ColorPicker) v.getTag();
        mListener.OnColorDelete(color);
    }
}
