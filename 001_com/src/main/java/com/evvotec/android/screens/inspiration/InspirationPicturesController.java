/*
 * Drives the inspiration screen: a background task fetches categories of images from the server,
 * each image with its own colors, and the result is flattened into one pager list and a category
 * spinner. The colors of the shown image fill a color bar. The pager and the spinner keep each
 * other in step, and mCategorySelectionStatus stops a spinner change made by a swipe from moving
 * the pager back. When a preference allows it, tapping a bar color looks up fandeck rows with that
 * RGB value, shows the first match in place of the color list and saves it as the active color.
 * The task's onPostExecute uses the views that initViews looks up, so those views must exist
 * before the fetch returns.
 */
package com.evvotec.android.screens.inspiration;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.viewpagerindicator.IconPageIndicator;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.ContainerLayout;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.customviews.color.OnColorChangeListener;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.screens.inspiration.adapter.InspirationPagerAdapter;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.WebServiceManager;
import com.evvotec.android.webservice.responseBean.CategoriesData;
import com.evvotec.android.webservice.responseBean.ColorData;
import com.evvotec.android.webservice.responseBean.ImagesData;
import com.evvotec.android.webservice.responseBean.InspirationResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InspirationPicturesController extends BaseController implements OnColorChangeListener,
		ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener {
	/**
	 * Static, so it is shared by every instance; create() sets it, and the tasks, the database
	 * query and the resource lookups all read it.
	 */
	private static Context context;

	private MyOwnColorView colorBar;
	/**
	 * Upper bound for each parsed RGB component; any larger value is clamped to it.
	 */
	private static final Short MAX_COLOR_COMPONENET_VALUE = (short) 255;
	private LinearLayout layoutExpandCategories;
	private ViewPager viewPager;
	private InspirationPagerAdapter inspirationPagerAdapter;
	private IconPageIndicator mIndicator;
	private Spinner mCategorySpinner;
	private CustomTextView pagerNumbers;
	/**
	 * When true, onItemSelected moves the pager to the first image of the chosen category.
	 * onPageSelected sets it false when it moves the spinner itself, and onItemSelected sets it
	 * back to true on every call.
	 */
	private Boolean mCategorySelectionStatus;
	/**
	 * Colors of the image now shown, as handed to the color bar.
	 */
	private ArrayList<ColorPicker> colors;
	/**
	 * Last chosen color: the image's first color when a category is picked, or the DB match merged
	 * with the image's own entry after a bar tap.
	 */
	private ColorPicker mSelectedColorPicker;
	private CustomTextView mCategoryLblView;
	private SelectedColorView mSelectedColorView;
	private ContainerLayout mContainerColorList;
	private View.OnClickListener mOnClickListener;
	private ImageView mInspirationCategoryArrowView;
	private ViewGroup mInspirationTopLayout;
	private InspirationPicturesFragment mInspirationPicturesFragment;
	/**
	 * Server result, kept once a fetch with at least one category succeeds; it is null until then,
	 * which the lookup helpers check.
	 */
	private InspirationResponse mInspirationResponse;
	/**
	 * Images of every category in one list, in map order, each tagged with its category key; the
	 * pager shows this list, so its indexes are pager positions.
	 */
	private ArrayList<ImagesData> mImagesList = new ArrayList<>();
	

	/**
	 * Stores the context in the shared static field before constructing, so it is set by the time
	 * the controller's callbacks and task read it.
	 */
	public static void create(BaseFragment fragment, Context context) {
		InspirationPicturesController.context = context;
		new InspirationPicturesController(fragment);
	}

	public InspirationPicturesController(BaseFragment baseFragment) {
		super(baseFragment);
		// Starts true so that the first spinner selection moves the pager.
		mCategorySelectionStatus = true;
	}

	@Override
	public void beforeInitialize(BaseFragment baseFragment) {
		mInspirationPicturesFragment = (InspirationPicturesFragment) baseFragment;
		// The fetch starts here, before the views are looked up, yet its onPostExecute needs the
		// views that initViews finds.
		new GetInspirationTask().execute();
	}

	@Override
	public void initViews(BaseFragment baseFragment) {
		colorBar = (MyOwnColorView) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_color_bar_view);

		viewPager = (ViewPager) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_view_pager);
		// The fetch later replaces this limit with the image count.
		viewPager.setOffscreenPageLimit(1);
		mIndicator = (IconPageIndicator) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_view_pager_indicator);
		mCategorySpinner = (Spinner) mInspirationPicturesFragment.mRoot.findViewById(R.id.category_spinner_view);

		colorBar.setCornerRadius(mInspirationPicturesFragment.getResources().getDimensionPixelSize(R.dimen.selected_color_corner_radius));

		
		mContainerColorList = (ContainerLayout) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_color_list_layout);
		mSelectedColorView = (SelectedColorView) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_color_bar_layout);
		mInspirationCategoryArrowView = (ImageView) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_category_arrow_iv);
		mInspirationCategoryArrowView.setOnClickListener(this);
		mInspirationTopLayout = (ViewGroup) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_top_layout);
		mCategoryLblView = (CustomTextView) mInspirationPicturesFragment.mRoot.findViewById(R.id.categoty_lbl_view);
		layoutExpandCategories = (LinearLayout) mInspirationTopLayout.findViewById(R.id.layoutExpandCategories);
		mInspirationPicturesFragment.getLeftSideButtonAtIndex(2, false);
		pagerNumbers = (CustomTextView) mInspirationPicturesFragment.mRoot.findViewById(R.id.inspiration_view_pager_numbers);
		pagerNumbers.setVisibility(View.VISIBLE);
	}

	@Override
	public void afterInitViews() {

	}

	@Override
	public void initListeners() {
		// Color taps on the bar are handled only when the stored preference is the string "true";
		// a missing key counts as "false".
		if(mInspirationPicturesFragment.prefs.getString("inspirationLinkAllowed", "false").equals("true"))
		{
			colorBar.setOnColorChangeListener(this); 
		}
		mIndicator.setOnPageChangeListener(this);
		mCategorySpinner.setOnItemSelectedListener(this);
		mCategoryLblView.setOnClickListener(this);
		mInspirationCategoryArrowView.setOnClickListener(this); 
		layoutExpandCategories.setOnClickListener(this);
		// Tapping the chosen-color view swaps it back for the color list.
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedColorView.setVisibility(View.GONE);
				mContainerColorList.setVisibility(View.VISIBLE);
			}
		};
		mSelectedColorView.setOnClickListener(mOnClickListener);
		
	}

	@Override
	public void onClick(View v) {
		// The label, the arrow and the expand layout act as one control that opens the spinner's
		// drop-down.
		if (v == mCategoryLblView || v == mInspirationCategoryArrowView  || v == layoutExpandCategories) {
			mCategorySpinner.performClick();
		}
	}

	@Override
	public void onColorChange(int selectedColor, int position) {
		// A bar position that reports 0 is ignored and starts no lookup.
		if (selectedColor != 0) {
			// The return value is not used here, because getColorPickerFromDB shows the match or
			// the no-colour toast itself.
			getColorPickerFromDB(selectedColor);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Every page change drops any chosen color and shows the color list again.
		mContainerColorList.setVisibility(View.VISIBLE);
		mSelectedColorView.setVisibility(View.GONE);
		
		// When the new page belongs to another category, the spinner moves to that category and
		// the flag is cleared, so the onItemSelected call this causes leaves the pager where it
		// is. Example: swiping from the last image of category 0 to the first image of category 1
		// sets the spinner to 1 without jumping back.
		if (mCategorySpinner.getSelectedItemPosition() != getCategryIndex(mImagesList.get(viewPager.getCurrentItem()).category)) {
			mCategorySpinner.setSelection(getCategryIndex(mImagesList.get(viewPager.getCurrentItem()).category));
			mCategorySelectionStatus = false;
		}
		
		// Getting colors of the current image in the selected category
		colors = (ArrayList<ColorPicker>) getColorListBySelectedImage(mImagesList.get(viewPager.getCurrentItem()).url, mCategorySpinner.getSelectedItem().toString());
		// The colors come from the image at the current pager item, searched within the category
		// the spinner shows.
		colorBar.setStripeColors(colors);

		// Builds text such as "3 <value_of_value> 12": the 1-based position, the localized word
		// between, and the image count over all categories.
		String pagerText = Integer.toString(position + 1).concat(" " + context.getResources().getString(R.string.value_of_value) + " ").concat(Integer.toString(mImagesList.size()));
		pagerNumbers.setText(pagerText);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		 // Skipped once after a swipe has moved the spinner; a user's own choice jumps the pager
		 // to the first image of that category and shows its colors.
		 if (mCategorySelectionStatus) {
			mContainerColorList.setVisibility(View.VISIBLE);
			mSelectedColorView.setVisibility(View.GONE);
			viewPager.setCurrentItem(getInitialIndex(mCategorySpinner.getSelectedItem().toString()));
			colors = (ArrayList<ColorPicker>) getColorListBySelectedImage(mImagesList.get(viewPager.getCurrentItem()).url, mCategorySpinner.getSelectedItem().toString());
			colorBar.setStripeColors(colors);
			// The image's first color becomes the chosen color when the image has any colors.
			if (colors != null && colors.size() > 0)
				mSelectedColorPicker = (ColorPicker) colors.get(0);
		}
		// Reset on every call, so only the one selection caused by onPageSelected is skipped.
		mCategorySelectionStatus = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/*
	 * This method returns all categories name which are in json
	 */
	private List<String> getCategoryList() {
		// Keys come in the map's iteration order; the spinner shows them in this order and
		// getCategryIndex relies on it. The list is empty before a response arrives.
		List<String> categoriesList = new ArrayList<>();
		if (mInspirationResponse != null && mInspirationResponse.categories != null) {
			categoriesList.addAll(mInspirationResponse.categories.keySet());
		}
		return categoriesList;
	}

	/**
	 * Returns the case-insensitive position of the name in getCategoryList, or 0 when the name is
	 * absent, so an unknown category maps to the first spinner entry.
	 */
	private int getCategryIndex(String categoryName) {
		List<String> list = getCategoryList();
		Integer position = 0;
		for (int i = 0; i < list.size(); i++) {
			if (categoryName.equalsIgnoreCase(list.get(i))) {
				position = i;
				break;
			}
		}
		return position;
	}

	/*
	 * This method returns CategoriesData by categoryName
	 */
	private CategoriesData getCategoryDataByName(String categoryName) {
		// Falls back to an empty CategoriesData only when no response is held; with a response, a
		// name missing from the map yields null.
		CategoriesData categoriesData = new CategoriesData();
		if (mInspirationResponse != null && mInspirationResponse.categories != null)
			categoriesData = mInspirationResponse.categories.get(categoryName);

		return categoriesData;
	}

	/*
	 * This method returns ImagesData By category name
	 */
	private List<ImagesData> getImagesDataList(String categoryName) {
		List<ImagesData> imagesDataList = new ArrayList<>();
		// Image order follows the category's images map, the same order in which
		// extractImagesFromResponse adds them to mImagesList.
		imagesDataList.addAll(getCategoryDataByName(categoryName).images.values());
		return imagesDataList;
	}

	/*
	 * This method returns url list of urls
	 */
	private List<String> getURLListByCategory(String categoryName) {
		List<String> urlList = new ArrayList<>();
		List<ImagesData> imagesDataList = getImagesDataList(categoryName);
		for (ImagesData imagesData : imagesDataList) {
			urlList.add(imagesData.url);
		}
		return urlList;
	}

	/*
	 * This method returns ColorPicker object which matches color value
	 */
	private ColorPicker getColorPickerByValue(int selectedColor, String selectedImageURL, String categoryName) {
		// Returns a new ColorPicker with default fields when no color of the image has exactly
		// this packed value; otherwise the first match wins.
		ColorPicker colorPicker = new ColorPicker();
		List<ColorPicker> colors = getColorListBySelectedImage(selectedImageURL, categoryName);
		for (ColorPicker colorPickerObj : colors) {
			if (colorPickerObj.color_value == selectedColor) {
				colorPicker = colorPickerObj;
				break;
			}
		}
		return colorPicker;
	}

	/*
	 * This method returns ColorPicker list of each and every image
	 */
	private List<ColorPicker> getColorListBySelectedImage(String selectedImageURL, String categoryName) {
		List<ColorPicker> listColorPicker = new ArrayList<>();
		CategoriesData categoriesData = getCategoryDataByName(categoryName);
		// The image is found by a case-insensitive URL match within the category; if no image
		// matches, this freshly built ImagesData is read instead.
		ImagesData imagesData = new ImagesData();
		for (ImagesData imgData : categoriesData.images.values()) {
			if (imgData.url.equalsIgnoreCase(selectedImageURL)) {
				imagesData = imgData;
				break;
			}
		}
		if (imagesData.colors != null)
			for (ColorData colData : imagesData.colors.values()) {
				ColorPicker colorPickerInnerObj = new ColorPicker();
				colorPickerInnerObj.color_name = colData.colorName;
				// Components are split on ':' when the string contains one, otherwise on ';'. A
				// part that is not a number makes Short.valueOf throw NumberFormatException, which
				// is not caught here.
				String[] colorCodeArray = colData.color.contains(":") ? colData.color.split(":") : colData.color.split(";");
				// A missing green or blue part stays 0.
				Short r = 0, g = 0, b = 0;
				if (colorCodeArray != null && colorCodeArray.length > 0) {
					r = Short.valueOf(colorCodeArray[0].trim());
					// Each component is capped at 255; for example, "300;20" gives r 255, g 20, b
					// 0.
					if (r > MAX_COLOR_COMPONENET_VALUE)
						r = MAX_COLOR_COMPONENET_VALUE;
					if (colorCodeArray.length > 1) {
						g = Short.valueOf(colorCodeArray[1].trim());
					}
					if (g > MAX_COLOR_COMPONENET_VALUE)
						g = MAX_COLOR_COMPONENET_VALUE;
					if (colorCodeArray.length > 2) {
						b = Short.valueOf(colorCodeArray[2].trim());
					}
					if (b > MAX_COLOR_COMPONENET_VALUE)
						b = MAX_COLOR_COMPONENET_VALUE;
				}
				colorPickerInnerObj.color_value = Color.rgb(r, g, b);
				// The stored value is the 24-bit sum with no alpha byte, and this is the value
				// compared in getColorPickerByValue; "300;20" gives 255*65536 + 20*256 + 0 =
				// 16716800.
				colorPickerInnerObj.color_value = (r << 16) + (g << 8) + b;
				listColorPicker.add(colorPickerInnerObj);
			}
		return listColorPicker;
	}

	/**
	 * This method will match the selected color with the colors in DB and select the first match.
	 * 
	 * @param colorValue
	 *            RGB value of the selected color.
	 * @return ColorPicker which contains all details that DB contained for this matched color, else returns null.
	 */
	private ColorPicker getColorPickerFromDB(int colorValue) {
		Cursor cursor = null;
		// Columns are read back by their index in this array, so the order of names matters for
		// the reads below.
		String[] allColumns = { "_id", "color_code", "fandeckName", "stripeName", "rgb", "fandeckId", "color_name" };
		List<ColorPicker> colorPickerList = new ArrayList<>();
		try {
			// Every row whose rgb column equals the value as decimal text is returned; the empty
			// sort string leaves the row order to the provider.
			cursor = context.getContentResolver().query(FandeckProvider.allColorsUri(), allColumns, "rgb = ?", new String[] { String.valueOf(colorValue) }, "");
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ColorPicker color = new ColorPicker();
					color.color_id = cursor.getInt(cursor.getColumnIndex(allColumns[0]));
					color.color_code = cursor.getString(cursor.getColumnIndex(allColumns[1]));
					color.fandeck_name = cursor.getString(cursor.getColumnIndex(allColumns[2]));
					color.strip_name = cursor.getString(cursor.getColumnIndex(allColumns[3]));
					color.color_value = cursor.getInt(cursor.getColumnIndex(allColumns[4]));
					color.fandeck_id = cursor.getInt(cursor.getColumnIndex(allColumns[5]));
					color.color_name = cursor.getString(cursor.getColumnIndex(allColumns[6]));

					if (colorValue == color.color_value) {
						System.out.println("colorValue=  " + colorValue + "Mached Data:= " + color.color_value);
					}
					colorPickerList.add(color);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// A failure part-way through keeps the rows read so far, and the finally block still
			// closes the cursor.
			Log.i("SpaApp", "getColorPickerFromDB Exception " + e, e);
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// When several fandeck colors share the RGB value, the first row wins.
		// setSelectedColorPicker is called even with null, and then it shows the no-colour toast.
		ColorPicker result = null;
		if (colorPickerList.size() > 0)
			result = colorPickerList.get(0);
		setSelectedColorPicker(result);
		return result;
	}

	/**
	 * Shows the match in place of the color list, merges it with the current image's color of the
	 * same value, and saves it as the active color. If the image has no color with that value, a
	 * fresh ColorPicker receives the DB fields.
	 */
	private void setSelectedColorPicker(ColorPicker colorPicker) {
		if (colorPicker != null) {
			mContainerColorList.setVisibility(View.GONE);
			mSelectedColorView.setVisibility(View.VISIBLE);
			List<ColorPicker> tConsentTEMPList = new ArrayList<>();
			tConsentTEMPList.add(colorPicker);
			// The current pager item indexes mImagesList, the list the pager shows.
			String url = mImagesList.get(viewPager.getCurrentItem()).url;
			mSelectedColorPicker = getColorPickerByValue(colorPicker.color_value, url, mCategorySpinner.getSelectedItem().toString());
			mSelectedColorPicker.color_id = colorPicker.color_id;
			mSelectedColorPicker.color_code = colorPicker.color_code;
			mSelectedColorPicker.fandeck_name = colorPicker.fandeck_name;
			mSelectedColorPicker.strip_name = colorPicker.strip_name;
			mSelectedColorPicker.fandeck_id = colorPicker.fandeck_id;
			mSelectedColorPicker.color_name = colorPicker.color_name;
			mSelectedColorView.setColor(mSelectedColorPicker);
			mSelectedColorView.setVisibility(View.VISIBLE);
			CommonUtils.saveActiveColor(context, mSelectedColorPicker);
		} else {
			CommonUtils.showToast(context, R.string.alert_messages_no_colour_found);
		}
	}

	/*
	 * This method will get pictures from json and create a global array for it
	 */
	private void extractImagesFromResponse() {
		// Appends to mImagesList without clearing it first. Each image object gets its category
		// key written into it, which getInitialIndex and onPageSelected read later.
		if (mInspirationResponse != null && mInspirationResponse.categories != null) {
			Set<Map.Entry<String, CategoriesData>> categories = mInspirationResponse.categories.entrySet();
			for (Map.Entry<String, CategoriesData> entry : categories) {
				CategoriesData data = entry.getValue();
				String category = entry.getKey();

				Set<Map.Entry<String, ImagesData>> images = data.images.entrySet();
				for (Map.Entry<String, ImagesData> imgEntry : images) {
					ImagesData imageData = imgEntry.getValue();
					imageData.category = category;
					mImagesList.add(imageData);
				}
			}
		}
	}

	/**
	 * Returns the pager index of the first image whose category matches case-insensitively, or 0
	 * when none does.
	 */
	private int getInitialIndex(String category) {
		Integer viewPagerCurrentPosition = 0;
		if (mImagesList != null) {
			for (int i = 0; i < mImagesList.size(); i++) {
				ImagesData imageData = mImagesList.get(i);
				if (imageData != null && imageData.category.equalsIgnoreCase(category)) {
					viewPagerCurrentPosition = i;
					break;
				}

			}
		}
		return viewPagerCurrentPosition;
	}

	

	/*
	 * This Task is for getting categories from server, which will give the images and colors.
	 */
	private class GetInspirationTask extends AsyncTask<String, Void, InspirationResponse> {

		@Override
		protected void onPreExecute() {
			CustomProgressbar.showProgressBar(context, false);
		}

		@Override
		protected InspirationResponse doInBackground(String... arg0) {
			InspirationResponse result = null;
			try {
				// The URL is the base URL resource, then "inspirations", then the app id as the
				// appId query parameter. Any exception is recorded and null is returned, which
				// onPostExecute reports as a server error.
				String url = context.getResources().getString(R.string.api_calls_base_url) + "inspirations" + "?appId=" + WhiteLabelApplication.getInstance().getAppId();
				result = WebServiceManager.getInstance(context).getInspirationResponse(url);
			} catch (Exception ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Log.i("SpaApp", "GetInspirationTask Exception" + ex, ex);
			}
			return result;
		}

		@Override
		protected void onPostExecute(InspirationResponse inspirationResponse) {
			CustomProgressbar.hideProgressBar();
			// A status code of "0" shows the network-unavailable message, a null result shows a
			// server-error toast, and any other response fills the screen.
			if (inspirationResponse != null && !"0".equals(inspirationResponse.statusCode)) {
				try {
					// An empty category map leaves the screen unfilled and shows no message.
					if (inspirationResponse != null && inspirationResponse.categories != null && inspirationResponse.categories.size() > 0) {
						// Hide category layout in case of only one category
						if (inspirationResponse.categories.size() > 1) {
							mInspirationTopLayout.setVisibility(View.VISIBLE);
						} else {
							mInspirationTopLayout.setVisibility(View.GONE);
						}

						// Stored before extraction and before the spinner adapter is built,
						// because both read mInspirationResponse.
						mInspirationResponse = inspirationResponse;
						extractImagesFromResponse();
						ArrayAdapter<String> dataAdaper = new ArrayAdapter<>(context, R.layout.simple_spinner_item, getCategoryList());
						dataAdaper.setDropDownViewResource(R.layout.spinner_dropdown_item);
						mCategorySpinner.setAdapter(dataAdaper);
						inspirationPagerAdapter = new InspirationPagerAdapter(context, mImagesList);
						viewPager.setAdapter(inspirationPagerAdapter);
						// Keeps every image page alive once loaded, in place of the limit of 1 set
						// in initViews.
						viewPager.setOffscreenPageLimit(mImagesList.size());
						mIndicator.setViewPager(viewPager);
						// Starts at "1 <value_of_value> N" to match the first page before any
						// swipe.
						String pagerText = "1".concat(" " + context.getResources().getString(R.string.value_of_value) + " ").concat(Integer.toString(mImagesList.size()));
						pagerNumbers.setText(pagerText);
						// Getting images url for viewPager and selected category
						String url = getURLListByCategory(mCategorySpinner.getSelectedItem().toString()).get(viewPager.getCurrentItem());
						// The URL was taken from the selected category's own image list at the
						// pager's current index, and that image's colors fill the bar.
						colors = (ArrayList<ColorPicker>) getColorListBySelectedImage(url, mCategorySpinner.getSelectedItem().toString());
						colorBar.setStripeColors(colors);
						
					}
				} catch (Exception e) {
					// Any failure while filling the views is recorded and logged, and the screen
					// stays as far as it got.
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.i("SpaApp", "InspirationPicturesController GetInspirationTask onPostExecute catch Exception " + e, e);
				}
			} else if (inspirationResponse != null && "0".equals(inspirationResponse.statusCode)) {
				
				ArrayList<Message> messages = new ArrayList<>();
				Message messageObj = new Message();
				messageObj.message1 = mInspirationPicturesFragment.getString(R.string.alert_on_network_not_available);
				messages.add(messageObj);
				mInspirationPicturesFragment.showMessageBox(messages);
				
				
			} else {
				CommonUtils.showToast(context, R.string.server_error);
			}

		}
	}

	/*
	 * This task is for querying DB and creating a result set at background thread in order to avoid thread blocking
	 */
	private class GetColorPickerFromDBTask extends AsyncTask<String, Void, ColorPicker> {
		@Override
		protected void onPreExecute() {
			CustomProgressbar.showProgressBar(context, false);
		}

		@Override
		protected ColorPicker doInBackground(String... arg0) {
			// Takes the color as decimal text in the first argument; getColorPickerFromDB also
			// applies the selection itself before it returns.
			return getColorPickerFromDB(Integer.valueOf(arg0[0]));
		}

		@Override
		protected void onPostExecute(ColorPicker colorPicker) {
			CustomProgressbar.hideProgressBar();
			// Repeats the steps of setSelectedColorPicker for a non-null result, or else shows the
			// no-colour toast.
			if (colorPicker != null) {
				mContainerColorList.setVisibility(View.GONE);
				mSelectedColorView.setVisibility(View.VISIBLE);
				List<ColorPicker> tConsentTEMPList = new ArrayList<>();
				tConsentTEMPList.add(colorPicker);
				String url = mImagesList.get(viewPager.getCurrentItem()).url;
				mSelectedColorPicker = getColorPickerByValue(colorPicker.color_value, url, mCategorySpinner.getSelectedItem().toString());
				mSelectedColorPicker.color_id = colorPicker.color_id;
				mSelectedColorPicker.color_code = colorPicker.color_code;
				mSelectedColorPicker.fandeck_name = colorPicker.fandeck_name;
				mSelectedColorPicker.strip_name = colorPicker.strip_name;
				mSelectedColorPicker.fandeck_id = colorPicker.fandeck_id;
				mSelectedColorPicker.color_name = colorPicker.color_name;
				mSelectedColorView.setColor(mSelectedColorPicker);
				mSelectedColorView.setVisibility(View.VISIBLE);
				CommonUtils.saveActiveColor(context, mSelectedColorPicker);
			} else {
				CommonUtils.showToast(context, R.string.alert_messages_no_colour_found);
			}
		}
	}

}
