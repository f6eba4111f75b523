/*
 * Shows every colour from a ColorLoader in a grid and lets the user search, switching to a second
 * grid with sticky fandeck headers when results arrive. One loader id serves both modes: it starts
 * with no arguments for the full list and is restarted with the typed text for a search.
 * onLoadFinished then picks the grid, the empty label and the adapter from the loader's isSearch
 * flag. Tapping a colour saves it as the active colour and tints the search bar, then either
 * returns RESULT_OK to an ACTION_FOR_RESULT caller or, from results, goes back to the full list. A
 * delayed runnable scrolls the full grid to the active colour.
 */
package com.evvotec.android.screens.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.evvotec.android.R;
import com.evvotec.android.application.Config;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.loaders.ColorLoader;
import com.evvotec.android.loaders.ColorLoaderParams;
import com.evvotec.android.screens.adapters.ColorCursorAdapter;
import com.evvotec.android.screens.adapters.FandeckColorCursorAdapter;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

public class AllColorsFragment extends com.evvotec.android.screens.common.BaseFragment
        implements
        AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        BaseActivity.BackListener {

    private String TAG = "AllColorsFragment";

    private GridView gridColors;
    private StickyGridHeadersGridView gridSearchResultColors;
    private TextView tvNoColorFound;
    private ColorCursorAdapter colorsAdapter;
    private FandeckColorCursorAdapter searchResultColorsAdapter;
    private View searchLayout;
    private SelectedColorView selectedColorView;
    /**
     * Saved colour read at view creation; the delayed runnable reads it again before scrolling.
     */
    private ColorPicker activeColor;
    /**
     * True while search results are shown; it decides which help page the info item opens.
     */
    private boolean isSearchResult = false;
    private static final String ARG_SEARCH_STRING = "search_string";

    public static AllColorsFragment create() {
        return new AllColorsFragment();
    }

    public AllColorsFragment() {
        // The options menu must be enabled for onOptionsItemSelected to receive the search and
        // info items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getContainerView(getActivity(), R.layout.frag_all_colors, TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchLayout = view.findViewById(R.id.searchLayout);
        activeColor = CommonUtils.getActiveColor(getActivity());
        // The search bar background is a translucent form of the active colour.
        int rgb = CommonUtils.getTransparentRGB(activeColor);
        searchLayout.setBackgroundColor(rgb);

        selectedColorView = (SelectedColorView) view.findViewById(R.id.selectedColorView);
        selectedColorView.setColor(activeColor);

        gridColors = (GridView) view.findViewById(R.id.color_grid);
        gridColors.setOnItemSelectedListener(this);
        gridColors.setOnItemClickListener(this);

        gridSearchResultColors = (StickyGridHeadersGridView) view.findViewById(R.id.search_result_color_grid);
        gridSearchResultColors.setOnItemSelectedListener(this);
        gridSearchResultColors.setOnItemClickListener(this);

        tvNoColorFound = (TextView) view.findViewById(R.id.tvNoColorFound);
        getSearchEditText().setOnEditorActionListener(this);

        // The first load has null args, so the loader gets no search string and returns the full
        // list.
        LoaderManager.getInstance(this).initLoader(R.id.color_loader, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            // The search icon toggles the bar: if it is visible, hide it along with the keyboard;
            // otherwise show it empty and focused.
            if (isSearchMode()) {
                hideSearch();
                CommonUtils.hideSoftKeyboard(getActivity());
            } else {
                showSearch();
            }
            return true;
        } else if (id == R.id.info) {
            // This branch does not return true, so the event is also passed on to super.
            String name = isSearchResult ? "search_by_color_result" : "all_colors";
            String screenTitle = getString(isSearchResult ? R.string.search_result_info_title : R.string.all_colors_info_title);
            ((BaseActivity) getActivity()).showFullScreenDialog(InfoDialogFragment.create(screenTitle, name));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The item id is cast to int and used as the selected colour id in both adapters, so the
        // highlight matches across the two grids.
        if (colorsAdapter != null) {
            colorsAdapter.setSelectedColor((int) l);
        }
        if (searchResultColorsAdapter != null) {
            searchResultColorsAdapter.setSelectedColor((int) l);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (colorsAdapter != null) {
            colorsAdapter.setSelectedColor((int) l);
        }
        if (searchResultColorsAdapter != null) {
            searchResultColorsAdapter.setSelectedColor((int) l);
        }
        //get current selected color.
        ColorPicker selectedColor = null;
        // Each grid reads its row from its own adapter, and ColorLoader turns the cursor row into
        // a ColorPicker.
        if (adapterView == gridSearchResultColors) {
            selectedColor = ColorLoader.toColorPicker(searchResultColorsAdapter.getItemAt(i));
        } else {
            selectedColor = ColorLoader.toColorPicker((Cursor) colorsAdapter.getItem(i));
        }

        setCurrentSelectedColor(selectedColor);

        // A caller that started this screen with the ACTION_FOR_RESULT action gets the choice
        // saved and the activity closed with RESULT_OK.
        if ("ACTION_FOR_RESULT".equals(getActivity().getIntent().getAction())) {
            CommonUtils.saveActiveColor(getActivity(), selectedColor);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        // A pick from search results returns to the full list, which reloads it and scrolls to the
        // new colour.
        if (adapterView == gridSearchResultColors) {
            onBack();
        }
    }

    public void setCurrentSelectedColor(ColorPicker color) {
        // A null colour leaves the swatch, the bar colour and the saved colour unchanged.
        if (color != null) {
            selectedColorView.setColor(color);
            int rgb = CommonUtils.getTransparentRGB(color);
            searchLayout.setBackgroundColor(rgb);
            CommonUtils.saveActiveColor(getActivity(), color);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Either the keyboard search action or a hardware Enter key-down starts a search; any
        // other event returns false so the system handles it.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Bundle args = new Bundle();
            args.putString(ARG_SEARCH_STRING, textView.getText().toString());
            // restartLoader replaces the current loader with one built from these args, so each
            // search replaces the previous result.
            LoaderManager.getInstance(this).restartLoader(R.id.color_loader, args, this);
            return true;
        }
        return false;
    }

    private EditText getSearchEditText() {
        // Looked up from the fragment view on each call, so it only works while that view exists.
        return (EditText) getView().findViewById(R.id.searchEditText);
    }

    private boolean isSearchMode() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    private void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        EditText edit = getSearchEditText();
        edit.setText("");
        edit.requestFocus();
        CommonUtils.showSoftKeyboard(getActivity(), edit);
    }

    private void hideSearch() {
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Results take over the screen: the home button acts as back with this fragment as listener,
     * and the search bar and swatch are hidden.
     */
    private void onShowSearchResult() {
        ((BaseActivity) getActivity()).showHomeAsBack(this);
        CommonUtils.hideSoftKeyboard(getActivity());
        ((BaseActivity) getActivity()).supportInvalidateOptionsMenu();
        searchLayout.setVisibility(View.GONE);
        selectedColorView.setVisibility(View.GONE);
    }

    private void onHideSearchResult() {
        // Null args reload the full list; after a 500 ms delay the grid scrolls to the active
        // colour.
        LoaderManager.getInstance(this).restartLoader(R.id.color_loader, null, this);
        ((BaseActivity) getActivity()).showHomeAsNormal();
        ((BaseActivity) getActivity()).supportInvalidateOptionsMenu();

        searchLayout.setVisibility(View.VISIBLE);
        selectedColorView.setVisibility(View.VISIBLE);

        handler.postDelayed(setSelectionDelayed, 500);
    }

    private void setViewVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBack() {
        onHideSearchResult();
    }

    /**
     * Builds one header row for each run of equal fandeck ids, in cursor order, with the run
     * length as count; for example, ids 3,3,5 give (3,name,2) and (5,name,1). A fandeck split into
     * two runs gets two rows, and a null, closed or empty cursor gives an empty result.
     */
    private Cursor getFandeckGroupsCursor(Cursor data) {
        MatrixCursor res = new MatrixCursor(new String[]{"_id", "name", "count"});
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            // count of items in group
            int counter = 0;
            // last fandeckId
            int fandeckId = -1;
            // name of last fandeck
            String fandeckName = null;
            do {
                int id = ColorLoader.getFandeckId(data);
                if (id != fandeckId) {
                    // -1 means no group has started yet, so nothing is written before the first
                    // row.
                    if (fandeckId != -1) {
                        res.addRow(new Object[]{fandeckId, fandeckName, counter});
                    }
                    counter = 0;
                    fandeckId = id;
                    fandeckName = ColorLoader.getFandeckName(data);
                }
                counter++;

                // The last group has no later id change to flush it, so it is written on the final
                // row; the scan leaves data positioned past its end.
                if (data.isLast()) {
                    res.addRow(new Object[]{fandeckId, fandeckName, counter});
                }
            } while (data.moveToNext());
        }
        return res;
    }

    //----------- Loader callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The progress bar is shown for every load, both the first and each restart.
        CustomProgressbar.showProgressBar(getActivity(), false);
        ColorLoaderParams params = new ColorLoaderParams();
        params.virtualFandeckId = Config.getVirtualFandeckId();
        if (args != null) {
            String searchString = args.getString(ARG_SEARCH_STRING);
            params.searchString = searchString;
        }
        return new ColorLoader(getActivity(), params);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CustomProgressbar.hideProgressBar();
        // The flag comes from the loader that actually finished, so the screen follows its result
        // rather than the last request.
        final boolean isSearch = ((ColorLoader) loader).isSearch();
        setViewVisibility(gridColors, !isSearch);

        // Empty results show the no-colour label instead of the results grid, and a null or closed
        // cursor hides both.
        boolean showSearchedColorGrid = isSearch && data != null && !data.isClosed() && data.getCount() > 0;
        setViewVisibility(gridSearchResultColors, showSearchedColorGrid);
        setViewVisibility(tvNoColorFound, isSearch && data != null && !data.isClosed() && data.getCount() == 0);

        if (isSearch) {
            CommonUtils.sendScreenNameToAnalytics(getActivity(), "Colour Search Results");
            onShowSearchResult();
            isSearchResult = true;
        } else {
            isSearchResult = false;
        }

        // The loader closes the other mode's cursor once this result replaces it, so that
        // mode's adapter lets go of it.
        ColorCursorAdapter other = isSearch ? colorsAdapter : searchResultColorsAdapter;
        if (other != null) {
            other.swapCursor(null);
        }

        if (data != null) {
            try {
                // Each mode keeps its own adapter, created on its first load and afterwards only
                // given the new cursor.
                ColorCursorAdapter adapter = isSearch ? searchResultColorsAdapter : colorsAdapter;
                if (adapter == null) {
                    if (isSearch) {
                        // The same cursor is scanned for headers and then handed to the adapter.
                        adapter = searchResultColorsAdapter = new FandeckColorCursorAdapter(getActivity(), data, getFandeckGroupsCursor(data));
                        gridSearchResultColors.setAdapter(adapter);
                    } else {
                        adapter = colorsAdapter = new ColorCursorAdapter(getActivity(), data);
                        gridColors.setAdapter(adapter);
                    }

                    // The saved colour is highlighted in either grid, but the scroll is scheduled
                    // only for the full grid.
                    if (activeColor != null) {
                        adapter.setSelectedColor(activeColor.color_id);

                        if (!isSearch) {
                            handler.postDelayed(setSelectionDelayed, 500);
                        }
                    }
                } else {
                    if (isSearch) {
                        ((FandeckColorCursorAdapter) adapter).setFandecks(getFandeckGroupsCursor(data));
                    }
                    adapter.swapCursor(data);
                }
            } catch (Exception e) {
                // Any failure while binding is reported to Crashlytics instead of crashing the
                // screen.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(setSelectionDelayed);
        super.onDestroyView();
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, and the delayed
     * runnable runs there.
     */
    private Handler handler = new Handler();

    private Runnable setSelectionDelayed = new Runnable() {
        @Override
        public void run() {
            // The saved colour is read again because a pick may have changed it during the delay.
            activeColor = CommonUtils.getActiveColor(getContext());
            if (activeColor != null) {
                // The position is color_id minus one, which relies on colour ids starting at 1 in
                // grid order; for example, id 12 scrolls to position 11.
                gridColors.setSelection(activeColor.color_id - 1);
            }
        }
    };
}
