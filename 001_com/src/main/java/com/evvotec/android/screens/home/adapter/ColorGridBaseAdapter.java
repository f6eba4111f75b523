/*
 * Binds a list of ColorPicker entries to swatch cells. Each cell gets the colour's ARGB value from
 * CommonUtils.getARGB and its code in black or white depending on lightness. A dark background
 * frames the cell whose position equals the selected position. Item ids are the colours' color_id.
 */
package com.evvotec.android.screens.home.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evvotec.android.R;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Grid of the colours of a list, each a swatch with its code; the colour at the selected position
 * is framed. The list is held by reference, so colours added to it show after
 * notifyDataSetChanged.
 */
public class ColorGridBaseAdapter extends BaseAdapter {

    private static final int SELECTED_FRAME_COLOR = 0xFF212121;

    private final LayoutInflater inflater;
    private final ArrayList<ColorPicker> colors;
    /**
     * -1 frames no cell. The selection is kept by position, so if the list changes order it points
     * at a different colour.
     */
    private int selectedItemPosition = -1;

    public ColorGridBaseAdapter(FragmentActivity context, ArrayList<ColorPicker> colors) {
        this.inflater = LayoutInflater.from(context);
        this.colors = colors;
    }

    public void setSelectedItemPosition(int position) {
        selectedItemPosition = position;
        // Rebinds the visible cells so the frame moves at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null; its size is read live on every call.
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return colors.get(position).color_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.color_grid_item, parent, false);
        ColorPicker color = colors.get(position);
        ((SingleColorView) view.findViewById(R.id.color_grid_item_swatch)).setColorForView(CommonUtils.getARGB(color));
        TextView code = (TextView) view.findViewById(R.id.color_grid_item_code);
        code.setText(color.color_code);
        code.setTextColor(CommonUtils.isColorLight(color) ? Color.BLACK : Color.WHITE);
        // Every bind sets the background, so a recycled cell that was framed before loses its
        // frame when it shows an unselected position.
        view.setBackgroundColor(position == selectedItemPosition ? SELECTED_FRAME_COLOR : Color.TRANSPARENT);
        return view;
    }
}
