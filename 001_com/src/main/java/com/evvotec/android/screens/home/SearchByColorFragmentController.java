package com.evvotec.android.screens.home;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomEditText;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.customviews.color.OnColorChangeListener;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.ColorInfoActivity;
import com.evvotec.android.screens.activities.InfoDialogActivity;
import com.evvotec.android.screens.activities.SearchByColorResultActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.adapter.ColorGridBaseAdapter;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Drives the colour grid, the stripe bar and the search box, and keeps grid selection, stripe
 * thumb and the saved active color in step.
 */
public class SearchByColorFragmentController extends BaseController implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, OnColorChangeListener,
		TextView.OnEditorActionListener, AbsListView.OnScrollListener {

	/**
	 * instance of search by colour fragment
	 */
	SearchByColorFragment mSearchByColourFrag;

	/**
	 * request code for picking a color from the search results screen
	 */
	public static final int REQUEST_SELECT_COLOR = 1;

	/**
	 * views used in the fragment
	 */
	GridView gridColors;
	RelativeLayout layoutSearchBarLayout;
	CustomEditText etSearchBox;
	CustomTextView tvColorCode;
	CustomTextView tvColorName;
	ImageView ivArrow;
	View singleColorView;
	/**
	 * colour bar views
	 */
	MyOwnColorView colorBar;
	/**
	 * buttons on title bar
	 */
	CustomButton btnSearch;
	SingleColorView btnSelectedColour;

	/**
	 * view to display currently selected colour
	 */
	SingleColorView viewSelectedColor;

	ColorGridBaseAdapter colorPickerAdapter;

	/**
	 * colors list
	 */
	ArrayList<ColorPicker> colors = new ArrayList<>();


	public SearchByColorFragmentController(BaseFragment fragment) {
		super(fragment);
		// The adapter is attached before loading starts so that the loaded colors go into the
		// same list the grid already shows.
		setAdapters();
		// load all color
		new loadAllColors().execute();
		// show hint on the first run
		loadHomeScreenInfoScreen();

		// show internet alert if the colors could not be updated
		showInternetAlertForColorUpdate();
	}

	@Override
	public void beforeInitialize(BaseFragment fragment) {
		mSearchByColourFrag = (SearchByColorFragment) fragment;
	}

	@Override
	public void initViews(BaseFragment fragment) {
		// get view for search bar
		layoutSearchBarLayout = (RelativeLayout) mSearchByColourFrag.mRoot.findViewById(R.id.frag_search_by_colour_search_bar);
		// get the search box
		etSearchBox = (CustomEditText) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_search_et);

		// get buttons from title bar
		btnSelectedColour = (SingleColorView) mSearchByColourFrag.getLeftSideButtonAtIndex(3, true);
		btnSearch = (CustomButton) mSearchByColourFrag.getRightSideButtonAtIndex(2, true);

		// single colour view
		singleColorView = mSearchByColourFrag.mRoot.findViewById(R.id.search_by_color_single_color_view);

		// view of selected color
		viewSelectedColor = (SingleColorView) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_selected_color_view);

		// view of gridview
		gridColors = (GridView) mSearchByColourFrag.mRoot.findViewById(R.id.color_grid);

		// get view for colour bar
		colorBar = (MyOwnColorView) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_color_bar);

		// get views for color name, code and arrow
		tvColorCode = (CustomTextView) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_color_code_tv);
		tvColorName = (CustomTextView) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_color_name_tv);
		ivArrow = (ImageView) mSearchByColourFrag.mRoot.findViewById(R.id.search_by_colour_arrow_iv);
	}

	@Override
	public void afterInitViews() {
		// default search icon and colour bar thumb
		btnSearch.setBackgroundResource(R.drawable.ic_search_normal);
		colorBar.setThumbDrawable(ResourcesCompat.getDrawable(mSearchByColourFrag.getResources(), R.drawable.thumb, null));
		colorBar.setHeightOfViewOfThumb();
	}

	@Override
	public void initListeners() {
		gridColors.setOnItemSelectedListener(this);
		gridColors.setOnItemClickListener(this);
		gridColors.setOnScrollListener(this);
		colorBar.setOnColorChangeListener(this);
		btnSearch.setOnClickListener(this);
		viewSelectedColor.setOnClickListener(this);
		etSearchBox.setOnEditorActionListener(this);
	}

	/**
	 * Shown only once: the flag is stored before the info activity starts, so it stays set even if
	 * that screen is left straight away.
	 */
	private void loadHomeScreenInfoScreen() {
		if (UserSharedPreferences.getInstance(mSearchByColourFrag.getActivity()).getBoolean(UserSharedPreferences.IS_START_UP_DIALOG_SHOWN) == false) {
			Intent intentForInfoScreen = new Intent(mSearchByColourFrag.getActivity(), InfoDialogActivity.class);
			intentForInfoScreen.putExtra("dialog_title_text", mSearchByColourFrag.getString(R.string.info_dialog_app_statup_title));
			intentForInfoScreen.putExtra("dialog_body_text", "app_startup");
			intentForInfoScreen.putExtra("help_info_flag", true);
			UserSharedPreferences.getInstance(mSearchByColourFrag.getActivity()).putBoolean(UserSharedPreferences.IS_START_UP_DIALOG_SHOWN, true);
			mSearchByColourFrag.startActivity(intentForInfoScreen);
		}
	}

	/**
	 * instanciate the adapter
	 */
	public void setAdapters() {
		colorPickerAdapter = new ColorGridBaseAdapter(mSearchByColourFrag.getActivity(), colors);
		gridColors.setAdapter(colorPickerAdapter);
	}

	/**
	 * show Alert to inform user that please check internet alert for updating colors..
	 */
	public void showInternetAlertForColorUpdate(){
		// Assumes the host activity was started with extras; with none, getExtras() gives null and
		// this line throws.
		if (mSearchByColourFrag.getActivity().getIntent().getExtras().getBoolean("show_internet_alert_for_color_update", false)){
			ArrayList<Message> mlist= new ArrayList<>();
			Message messageObj= new Message();
			messageObj.message1 = mSearchByColourFrag.getString(R.string.alert_on_network_not_available_to_update);
			mlist.add(messageObj);
			mSearchByColourFrag.showMessageBox(mlist);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnSearch) {
			if (layoutSearchBarLayout.getVisibility() == View.GONE) {
				layoutSearchBarLayout.setVisibility(View.VISIBLE);
				btnSearch.setBackgroundResource(R.drawable.ic_search_pressed);
			} else {
				layoutSearchBarLayout.setVisibility(View.GONE);
				btnSearch.setBackgroundResource(R.drawable.ic_search_normal);
			}
		} else if (v == viewSelectedColor && viewSelectedColor.getTag() != null) {
			// check if screen is opened to pick color
			if (CommonUtils.isScreenInColorPickerMode(mSearchByColourFrag.getActivity().getIntent())) {
				ColorPicker selectedColor = (ColorPicker) viewSelectedColor.getTag();
				Intent intent = new Intent();
				intent.putExtra("selected_color", selectedColor);
				mSearchByColourFrag.getActivity().setResult(Activity.RESULT_OK, intent);
				mSearchByColourFrag.getActivity().finish();
			} else
			// launch an activity to show color info
			{
				ColorPicker selectedColor = (ColorPicker) viewSelectedColor.getTag();
				Intent intent = new Intent(mSearchByColourFrag.getActivity(), ColorInfoActivity.class);
				intent.putExtra("color_details", selectedColor);
				mSearchByColourFrag.startActivity(intent);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		if (colorPickerAdapter != null)
			colorPickerAdapter.setSelectedItemPosition(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (colorPickerAdapter != null) {
			colorPickerAdapter.setSelectedItemPosition(position);
			setCurrentSelectedColor(colors.get(position));

		}

	}

	/**
	 * show details for color provided
	 *
	 * @param selectedColor
	 */
	public void setCurrentSelectedColor(ColorPicker selectedColor) {
		// showSingleColorView returns the view to use, so the field is replaced; the new view is
		// not given the click listener set in initListeners.
		viewSelectedColor = CommonUtils.showSingleColorView(singleColorView, selectedColor, false, true, false, false);
		viewSelectedColor.setTag(selectedColor);
		// Saving the color here is what lets onStart and onPostExecute bring the grid back to it
		// later.
		CommonUtils.saveActiveColor(mSearchByColourFrag.getActivity(), selectedColor);
		btnSelectedColour.setColorForView(selectedColor.color_value);

	}

	/**
	 * Move grid position to the one provided in argument
	 *
	 * @param selectedColor
	 */
	public void setGridPositionBasedOnColor(ColorPicker selectedColor) {
		try {
			// indexOf relies on ColorPicker equality; a color not in the list gives -1.
			int position = colors.indexOf(selectedColor);
			if (position >= 0) {
				gridColors.setSelection(position);
			}
			// Runs even when position is -1; any resulting exception is recorded and not thrown.
			gridColors.performItemClick(null, position, 0);
		}catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onColorChange(int color, int position) {
		// move the grid to this position, clamped to the last color
		int newPositionToMove = position;
		// Stripe positions past the end are clamped to the last color; with 15 colors, position 20
		// moves to 14. An empty list gives -1.
		if (position >= colors.size()) {
			newPositionToMove = colors.size() - 1;
		}
		gridColors.setSelection(newPositionToMove);
	}

	/**
	 * Fills colors from the database off the main thread and refreshes the grid and stripe once
	 * loading ends.
	 */
	class loadAllColors extends AsyncTask<Void, ColorPicker, Void> {
		private final ArrayList<ColorPicker> loadedColors = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Started here on the main thread and hidden in onPostExecute, so the progress bar
			// covers the whole load.
			CustomProgressbar.showProgressBar(mSearchByColourFrag.getActivity(), false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadColors();
			return null;
		}

		@Override
		protected void onProgressUpdate(ColorPicker... values) {
			super.onProgressUpdate(values);
			// Locks the shared list while the adapter refresh runs and the stripe update is
			// queued; the stripe gets a copy so later loading does not change it.
			synchronized (colors) {
				colorPickerAdapter.notifyDataSetChanged();
				colorBar.post(new Runnable() {
					@Override
					public void run() {
						colorBar.setStripeColors(new ArrayList<>(colors));
					}
				});
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// set arrays in respective adapters
			colors.addAll(loadedColors);
			colorPickerAdapter.notifyDataSetChanged();
			colorBar.setStripeColors(colors);

			// An empty color list hides the search button but keeps its space in the layout.
			btnSearch.setVisibility(colors.isEmpty() ? View.INVISIBLE : View.VISIBLE);

			// Restores the saved active color only after the list is full, since before that
			// indexOf cannot find it.
			ColorPicker selectedColor = CommonUtils.getActiveColor(mSearchByColourFrag.getActivity());
			if (selectedColor != null)
				setGridPositionBasedOnColor(selectedColor);

			// hide progress dialog
			CustomProgressbar.hideProgressBar();
		}

		public void loadColors() {
			// Runs on the background thread and fills a separate list that is moved into the
			// adapter's list on the main thread.
			Utils.getAllColors(mSearchByColourFrag.getActivity(), loadedColors);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Handles the keyboard search action as well as a hardware Enter key press; the event is
		// null for plain IME actions, so it is checked first.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			Intent intent = new Intent(mSearchByColourFrag. getActivity(), SearchByColorResultActivity.class);
			intent.putExtra("searched_text", v.getText().toString());
			// Started through the fragment so the result comes back to
			// SearchByColorFragment.onActivityResult.
			mSearchByColourFrag.startActivityForResult(intent, REQUEST_SELECT_COLOR);
			return true;
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
						 final int visibleItemCount, final int totalItemCount) {
		// Every scroll callback posts a task on the UI thread that moves the stripe thumb to the
		// first visible grid item.
		view.post(new Runnable() {
			public void run() {
				if (colorBar != null) {
					colorBar.setThumbPosition(firstVisibleItem);
				}
			}
		});

	}
}
