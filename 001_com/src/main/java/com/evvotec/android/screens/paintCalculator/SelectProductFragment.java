/*
 * Lists the products offered by the host activity and works out how much of the tapped product the
 * stored area needs. The area and the coat count arrive through the arguments set by `create`. The
 * host activity arrives through static fields that `create` also sets. Tapping a product rounds
 * the amount up to one decimal place and opens `CalculatorRecommendationFragment` on the back
 * stack; the back button pops this screen.
 */
package com.evvotec.android.screens.paintCalculator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.evvotec.android.R;
import com.evvotec.android.screens.adapters.SelectProductAdapter;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.calculator.Product;

import java.util.List;

public class SelectProductFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Shared by all instances and replaced on every call to `create`.
	 */
	private static Activity activity;
	// app context;
	private static Context context;

	private static final String COATS_EXTRA = "COATS_EXTRA";
	private static final String SQUARE_EXTRA = "SQUARE_EXTRA";

	private List<Product> mProducts;

	/**
	 * The area and coats go into the arguments bundle so that `getSquare` and `getCoats` can read
	 * them back after the fragment is created.
	 */
	public static SelectProductFragment create(final Activity activity, final Context context, float square, int coats) {
		SelectProductFragment.activity = activity;
		SelectProductFragment.context = context;
		CommonUtils.sendScreenNameToAnalytics(activity,"Paint Calculator Products");

		Bundle args = new Bundle();
		args.putFloat(SQUARE_EXTRA, square);
		args.putInt(COATS_EXTRA, coats);

		SelectProductFragment fragment = new SelectProductFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_select_product;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// `mProducts` is only filled when `create` recorded a host activity.
		if (activity != null) {
			mProducts = ((IPaintCalculator) activity).getAvailableProducts();
		}

		StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) getView().findViewById(R.id.products_grid);
		// Turns off sticky headers, so the section headers scroll away with the grid.
		gridView.setAreHeadersSticky(false);
		gridView.setAdapter(new SelectProductAdapter(activity, mProducts));
		gridView.setOnItemClickListener(this);

		View backBtn = getView().findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);

		int headerColor = 0;
		try {
			headerColor = CommonUtils.getInsideOutsideColor(context,((IPaintCalculator)activity).isSelectedInterior());
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		if (headerColor != 0) {
			backBtn.setBackgroundColor(headerColor);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// `position` indexes the same list that was handed to the adapter, so the grid order and
		// the list order must match.
		Product product = mProducts.get(position);
		float coats = getCoats();
		// round the required amount up to one decimal place
		double requiredTenths = Math.ceil(getSquare() / product.getCoverage() * coats * 10.0);

		try {
			float required = (float) (requiredTenths / 10.0);
			if (isAdded()) {
				try {
					getParentFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.anim_slide_in, R.anim.anim_slide_out, R.anim.anim_slide_out_left, R.anim.anim_slide_out_right)
							.add(R.id.base_activity_layout_root, CalculatorRecommendationFragment.create(activity, product, required))
							.addToBackStack("CalculatorRecommendationFragment")
							.commit();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Both getters return 0 when there is no arguments bundle.
	 */
	private float getSquare() {
		return getArguments() != null ? getArguments().getFloat(SQUARE_EXTRA) : 0;
	}

	private int getCoats() {
		return getArguments() != null ? getArguments().getInt(COATS_EXTRA) : 0;
	}

	private boolean isSelectedInterior() {
		return activity != null ? ((IPaintCalculator) activity).isSelectedInterior() : true;
	}
}
