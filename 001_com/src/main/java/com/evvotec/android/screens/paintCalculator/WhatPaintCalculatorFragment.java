/*
 * Lists the sub-categories of the main category chosen on the previous screen, taken from the host
 * activity's calculator model. Tapping a row stores the sub-category id on the host. It then opens
 * `MeasurementCalculatorFragment`, with a name and an "item only" flag chosen from the row
 * position. A stored preference can force every tab to show. The back button pops this screen, and
 * the header is tinted by the interior/exterior choice.
 */
package com.evvotec.android.screens.paintCalculator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.adapters.PaintCalculatorCategoryAdapter;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;

public class WhatPaintCalculatorFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static Activity activity;
	// app context;
	private static Context context;
	/**
	 * Read once, when the instance is constructed.
	 */
	private SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();

	/**
	 * Sets no arguments; the fragment depends only on the static activity and context.
	 */
	public static WhatPaintCalculatorFragment create(
			final Activity activity, final Context context) {
		WhatPaintCalculatorFragment fragment = new WhatPaintCalculatorFragment();
		WhatPaintCalculatorFragment.activity = activity;
		WhatPaintCalculatorFragment.context = context;
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_what_paint_calculator;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set the adapter

		ListView lv = (ListView) getView().findViewById(R.id.list_view);
		// The adapter and click listener are only attached when there is a host, a loaded model
		// and a selected main category; otherwise the list stays empty and cannot be tapped.
		if (activity != null && ((IPaintCalculator) activity).getCalculatorModel() != null && ((IPaintCalculator) activity)
				.getSelectedMainCategory() != null) {
			lv.setAdapter(new PaintCalculatorCategoryAdapter(
					activity, ((IPaintCalculator) activity)
					.getCalculatorModel()
					.getSubCategoriesForCategory(
							((IPaintCalculator) activity)
									.getSelectedMainCategory())));
			lv.setOnItemClickListener(this);
		}
		View backBtn = getView().findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);

		int headerColor = 0;
		if (activity != null) {
			try {
				headerColor = CommonUtils.getInsideOutsideColor(context,
						((IPaintCalculator) activity).isSelectedInterior());
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
		if (headerColor != 0) {
			backBtn.setBackgroundColor(headerColor);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		TextView tv = (TextView) view.findViewById(R.id.category_id);
		// The id comes from the row's hidden `category_id` text. When that view is missing, or
		// holds -1, the row position is used instead. Text that is not numeric makes `parseInt`
		// throw, and nothing here catches it.
		int id1 = -1;
		if (tv != null) {
			id1 = Integer.parseInt(tv.getText().toString());
		}

		if (id1 == -1) {
			id1 = position;
		}

		if (activity != null) {
			((IPaintCalculator) activity).setSelectedSubCategory(id1);
		}
		String name = "";
		boolean showOnlyItemCalculator = true;
		// Row 0 opens "wall" with all tabs. Row 1 opens "ceiling", and any later row opens "item";
		// both of those show only the item tab.
		if (position == 0) {
			name = getString(R.string.wall);
			showOnlyItemCalculator = false;
		} else if (position == 1) {
			name = getString(R.string.ceiling);
		} else {
			name = getString(R.string.item);
		}

		// The preference is stored as a string. When it equals "true", every row gets all tabs,
		// overriding the position rule above.
		if (prefs.contains("showAllCalculatorTabs") && prefs.getString("showAllCalculatorTabs",
				"false").equals("true")) {
			showOnlyItemCalculator = false;
		}

		if (activity != null) {
			getBaseActivity().addFragment(
					MeasurementCalculatorFragment.create(activity, showOnlyItemCalculator,
							name), true, true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			try {
				if (isAdded()) {
					try {
						getParentFragmentManager().popBackStack();
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	private boolean isSelectedInterior() {
		return activity != null ? ((IPaintCalculator) activity)
				.isSelectedInterior() : true;
	}

}
