/*
 * Lists colors whose code or name contains the activity's searched_text extra, grouped into
 * sections by fandeck name. afterInitViews queries the fandeck colors provider, turns each row
 * into a ColorPicker, and attaches a SectionComposerAdapter built from the sections, with an empty
 * view for no matches. Tapping a row ends the activity with RESULT_OK and that color under
 * selected_color.
 */
package com.evvotec.android.screens.home;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.sectionalheader.AmazingListView;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.adapter.SectionComposerAdapter;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;
import java.util.List;

public class SearchByColorResultFragmentController extends BaseController implements AdapterView.OnItemClickListener {

	/**
	 * views used in the fragment
	 */

	AmazingListView lvColors;

	View emptyView;
	SectionComposerAdapter adapter;
	/**
	 * instance of search by colour result fragment
	 */
	SearchByColorResultFragment mSearchByColorResultFragment;
	/**
	 * Only live while loadSearchedColors reads it; it is closed in the finally block once the rows
	 * are copied into ColorPicker objects.
	 */
	private Cursor resultsCursor;
	/**
	 * Columns are read by index into this array, so reordering it changes what each field gets;
	 * index 6, fandeckName, is the grouping key.
	 */
	private static final String[] colorProjection = {
			"_id",
			"color_code",
			"color_name",
			"rgb",
			"stripeName",
			"fandeckId",
			"fandeckName",
	};


	public SearchByColorResultFragmentController(BaseFragment fragment) {
		super(fragment);
	}

	@Override
	public void beforeInitialize(BaseFragment fragment) {
		mSearchByColorResultFragment = (SearchByColorResultFragment) fragment;
	}

	@Override
	public void initViews(BaseFragment fragment) {
		mSearchByColorResultFragment.showMenuButton(false);
		lvColors = (AmazingListView)  fragment.mRoot.findViewById(R.id.search_by_color_result_colors_lv);
		emptyView = (LinearLayout)  fragment.mRoot.findViewById(android.R.id.empty);
	}

	@Override
	public void afterInitViews() {
		lvColors.setCornerRadius(mSearchByColorResultFragment.getActivity().getResources().getDimensionPixelSize(R.dimen.result_colors_list_radius));
		lvColors.setPinnedHeaderView(LayoutInflater.from(mSearchByColorResultFragment.getActivity()).inflate(
				R.layout.search_by_color_result_color_header, lvColors, false));

		//load searched colors
		String searchText = mSearchByColorResultFragment.getActivity().getIntent().getExtras().getString("searched_text");
		loadSearchedColors(searchText);
		if (adapter != null) {
			lvColors.setAdapter(adapter);
		}
		// With no sections the adapter is empty and the list shows this view instead.
		lvColors.setEmptyView(emptyView);
	}

	@Override
	public void initListeners() {
		lvColors.setOnItemClickListener(this);
	}

	/**
	 * load all colors which matches search string provided
	 *
	 * @param searchText
	 */
	private void loadSearchedColors(String searchText) {

		if(resultsCursor != null)resultsCursor.close();
		List<Pair<String, List<ColorPicker>>> adapterSectionList = new ArrayList<>();

		// Wrapping in % makes LIKE match anywhere in the text, e.g. 12 becomes %12% and matches
		// 0120; the value is bound as an argument, not spliced into the SQL.
		String searchQuery = "%" + searchText + "%";

		try{	// query segment
			String selection = "color_code LIKE ? or color_name LIKE ?";

			String[] selectionArgs = {
					searchQuery, searchQuery
			};

			ContentResolver resolver = mSearchByColorResultFragment.getActivity().getContentResolver();
			// No sort order is passed, so sections follow the provider's row order.
			resultsCursor = resolver.query(FandeckProvider.COLORS_URI, colorProjection, selection, selectionArgs, null);

			if (resultsCursor != null && !resultsCursor.isClosed() && resultsCursor.getCount() > 0) {
				resultsCursor.moveToFirst();

				// Rows are grouped only while consecutive: fandeck names A, A, B, A give three
				// sections, A with two colors, B, then A with one. Rows with no fandeck name are
				// skipped.
				while (!resultsCursor.isAfterLast()) {
					String categoryName = resultsCursor.getString(resultsCursor.getColumnIndex(colorProjection[6]));
					if (categoryName != null) {
						Pair<String, List<ColorPicker>> pair = generateFandeckSection(categoryName, resultsCursor);
						adapterSectionList.add(pair);
					}

					resultsCursor.moveToNext();
				}
			}

		}catch (Exception e){
			// A failure keeps the sections built so far, and the adapter below is still created
			// from them.
			Log.i("SpaApp", "loadSearchedColors Exception " + e, e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}finally {
			if (resultsCursor != null && !resultsCursor.isClosed()) {
				resultsCursor.close();
			}
		}

		// Built after the try block, so a failed or empty query still yields an adapter with no
		// sections.
		adapter = new SectionComposerAdapter(mSearchByColorResultFragment.getActivity(), adapterSectionList);
	}

	private Pair<String, List<ColorPicker>> generateFandeckSection(String categoryName, Cursor cursor) {

		List<ColorPicker> itemList = new ArrayList<>();

		while (!resultsCursor.isAfterLast()) {

			// stop at the first row of a different fandeck
			if (cursor.getString(cursor.getColumnIndex(colorProjection[6])) == null
					|| !cursor.getString(cursor.getColumnIndex(colorProjection[6])).equals(categoryName)) {
				break;
			}

			ColorPicker column = generateColorSection(cursor);
			itemList.add(column);

			cursor.moveToNext();
		}
		// Steps back one row so the caller's moveToNext lands on the next fandeck's first row.
		// With A at rows 0 and 1 and B at row 2, the loop stops at 2, returns to 1, and the caller
		// moves to 2. At the end, the caller's move passes the last row.
		cursor.moveToPrevious();
		return new Pair<>(categoryName, itemList);
	}

	private ColorPicker generateColorSection(Cursor cursor) {
		ColorPicker picker = new ColorPicker();
		picker.color_id = cursor.getInt(cursor.getColumnIndex(colorProjection[0]));
		picker.color_code = cursor.getString(cursor.getColumnIndex(colorProjection[1]));
		picker.color_name = cursor.getString(cursor.getColumnIndex(colorProjection[2]));
		picker.color_value = cursor.getInt(cursor.getColumnIndex(colorProjection[3]));
		picker.strip_name = cursor.getString(cursor.getColumnIndex(colorProjection[4]));
		picker.fandeck_id = cursor.getInt(cursor.getColumnIndex(colorProjection[5]));
		picker.fandeck_name = cursor.getString(cursor.getColumnIndex(colorProjection[6]));

		return picker;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on the adapter having tagged each row view with its ColorPicker.
		ColorPicker color = (ColorPicker) view.getTag();

		Intent intent = new Intent();
		intent.putExtra("selected_color", color);
		mSearchByColorResultFragment.getActivity().setResult(Activity.RESULT_OK, intent);
		mSearchByColorResultFragment.getActivity().finish();
	}

	@Override
	public void onClick(View v) {

	}
}
