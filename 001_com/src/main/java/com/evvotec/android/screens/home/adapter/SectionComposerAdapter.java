/*
 * Flattens a list of (title, colours) pairs into one row sequence for a pinned-header list, where
 * each section contributes a header row followed by its colours. Positions are mapped back by
 * walking the sections and subtracting each one's length plus one, so each lookup takes time in
 * proportion to the number of sections. Two view types keep header rows and colour rows from being
 * recycled into each other. The pinned header gets the title of the section under the given
 * position.
 */
package com.evvotec.android.screens.home.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evvotec.android.R;
import com.evvotec.android.customviews.sectionalheader.AmazingListView;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.List;

/**
 * Search results in sections: each section is a header row with its title (the fandeck name)
 * followed by one row per colour. A colour row carries its ColorPicker as tag; header rows can't
 * be clicked.
 */
public class SectionComposerAdapter extends BaseAdapter implements AmazingListView.PinnedHeaderAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_COLOR = 1;

    private final LayoutInflater inflater;
    private final List<Pair<String, List<ColorPicker>>> sections;

    public SectionComposerAdapter(FragmentActivity context, List<Pair<String, List<ColorPicker>>> sections) {
        this.inflater = LayoutInflater.from(context);
        this.sections = sections;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Pair<String, List<ColorPicker>> section : sections) {
            // Each section adds one header row plus its colours: sizes 2 and 3 give 3 + 4 = 7
            // rows, and an empty section still adds its header.
            count += 1 + section.second.size();
        }
        return count;
    }

    /**
     * The section that the row at the position belongs to.
     */
    private Pair<String, List<ColorPicker>> getSection(int position) {
        for (Pair<String, List<ColorPicker>> section : sections) {
            // Uses <= because local position 0 is the header, so a section of size n covers local
            // positions 0..n. With sizes 2 and 3, position 4 fails the first section (4 > 2),
            // becomes 4 − 3 = 1, and lands in the second section as its first colour.
            if (position <= section.second.size()) {
                return section;
            }
            position -= 1 + section.second.size();
        }
        // Reached only for a position past the last row.
        return null;
    }

    /**
     * The position of the row within its section: 0 for the header, 1 for the first colour.
     */
    private int getPositionInSection(int position) {
        for (Pair<String, List<ColorPicker>> section : sections) {
            if (position <= section.second.size()) {
                return position;
            }
            position -= 1 + section.second.size();
        }
        // Also reached only past the last row.
        return -1;
    }

    @Override
    public Object getItem(int position) {
        int positionInSection = getPositionInSection(position);
        Pair<String, List<ColorPicker>> section = getSection(position);
        // Header rows return the title string and colour rows the ColorPicker; in the example,
        // position 4 gives the second section's colour at index 0.
        return positionInSection == 0 ? section.first : section.second.get(positionInSection - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and colour rows use different layouts, so the view type stops the list from
        // handing a recycled colour row to a header bind, or the reverse.
        return isSectionHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_COLOR;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSectionHeader(position)) {
            View header = convertView != null ? convertView
                    : inflater.inflate(R.layout.search_by_color_result_color_header, parent, false);
            ((TextView) header).setText(getSection(position).first);
            return header;
        }
        View row = convertView != null ? convertView : inflater.inflate(R.layout.view_single_color, parent, false);
        // Also sets the colour as the row's tag.
        CommonUtils.showSingleColorView(row, (ColorPicker) getItem(position), false, false, false, false);
        return row;
    }

    @Override
    public boolean isSectionHeader(int position) {
        // Positions past the end give -1 here, so they count as colour rows and not as headers.
        return getPositionInSection(position) == 0;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        ((TextView) header).setText(getSection(position).first);
    }
}
