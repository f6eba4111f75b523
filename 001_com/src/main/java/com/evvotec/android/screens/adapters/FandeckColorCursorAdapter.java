package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvotec.android.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

/**
 * Colour grid with a header per fandeck: the fandeck cursor (_id, name, count) gives, in order,
 * each header's name and how many colours of the colour cursor follow it.
 */
public class FandeckColorCursorAdapter extends ColorCursorAdapter implements StickyGridHeadersBaseAdapter {

    private final LayoutInflater inflater;
    private Cursor fandecks;

    public FandeckColorCursorAdapter(Context context, Cursor colors, Cursor fandecks) {
        super(context, colors);
        this.inflater = LayoutInflater.from(context);
        this.fandecks = fandecks;
    }

    public void setFandecks(Cursor fandecks) {
        if (this.fandecks != null && this.fandecks != fandecks) {
            this.fandecks.close();
        }
        this.fandecks = fandecks;
        notifyDataSetChanged();
    }

    /**
     * The colour cursor moved to the given position.
     */
    public Cursor getItemAt(int position) {
        return (Cursor) getItem(position);
    }

    @Override
    public int getNumHeaders() {
        return fandecks == null ? 0 : fandecks.getCount();
    }

    @Override
    public int getCountForHeader(int header) {
        fandecks.moveToPosition(header);
        return fandecks.getInt(fandecks.getColumnIndex("count"));
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        TextView headerView = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.search_by_color_result_color_header, parent, false));
        fandecks.moveToPosition(header);
        headerView.setText(fandecks.getString(fandecks.getColumnIndex("name")));
        return headerView;
    }
}
