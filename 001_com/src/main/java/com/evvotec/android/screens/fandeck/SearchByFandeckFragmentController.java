/*
 * Loads every fandeck's colors from the content provider on a background task and shows one
 * fandeck per ViewPager page, with a bottom color bar for the page in view. The constructor starts
 * loadColorsTask, which runs two queries: the fandeck ids first, then each fandeck's colors. The
 * color rows are grouped into FandeckDetail, StripeDetails and ColorPicker objects in the shared
 * fandeckDetails list. Only after that list is complete does onPostExecute build the pager adapter
 * from it. Page changes then call updateBottomBar, which swaps in that page's color bar.
 */
package com.evvotec.android.screens.fandeck;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.customviews.fandeck.FandeckView;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.dialogs.SelectAnotherFandeckFragment;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.fandeck.adapter.MyPagerAdapter;
import com.evvotec.android.screens.fandeck.bean.FandeckDetail;
import com.evvotec.android.screens.fandeck.bean.StripeDetails;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;

public class SearchByFandeckFragmentController extends BaseController implements ViewPager.OnPageChangeListener {

	private SearchByFandeckFragment mSearchByFandeckFragment;
	
	private LinearLayout llBottomColorBarContainer;
	private MyPagerAdapter pagerAdapter;
	private CustomButton btnInfo, btnFandeck;

	private ViewPager viewPager;
	
	/* UI components */
	private SelectedColorView mSelectedColorView;
	
	/**
	 * Gates the Log.i calls; while it is false, none of those log lines run.
	 */
	private boolean showLog = false;
	private final String[] fandeckProjection = {
			"_id"
	};
	/**
	 * The parsing methods read columns by their position in this array, so reordering it breaks
	 * them: 3 is rgb, 4 is fandeckId, 5 is fandeckName and 6 is stripeName.
	 */
	private final String[] colorProjection = {
			"_id",
			"color_name",
			"color_code", 
			"rgb",
			"fandeckId",
			"fandeckName",
			"stripeName"
	};
	/**
	 * Filled on the background thread and read on the UI thread once onPostExecute has run.
	 */
	private ArrayList<FandeckDetail> fandeckDetails = new ArrayList<FandeckDetail>();
	
	public SearchByFandeckFragmentController(BaseFragment fragmentClass) 
	{
		super(fragmentClass);
		
		// Execute Task
    	new loadColorsTask().execute();
	}

	@Override
	public void beforeInitialize(BaseFragment fragmentClass) 
	{
		mSearchByFandeckFragment = (SearchByFandeckFragment) fragmentClass;
	}

	@Override
	public void initViews(BaseFragment fragmentClass) 
	{
		viewPager = (ViewPager) mSearchByFandeckFragment.mRoot.findViewById(R.id.search_by_fandeck_view_pager);
		// Only a starting value; onPostExecute raises it to the number of loaded fandecks.
		viewPager.setOffscreenPageLimit(1);
		
		llBottomColorBarContainer = (LinearLayout) mSearchByFandeckFragment.mRoot.findViewById(R.id.search_by_fandeck_color_bar_container);
		btnInfo = (CustomButton) mSearchByFandeckFragment.getRightSideButtonAtIndex(1, true);
		btnFandeck = (CustomButton) mSearchByFandeckFragment.getRightSideButtonAtIndex(2, true);
		
		mSelectedColorView = (SelectedColorView) mSearchByFandeckFragment.mRoot.findViewById(R.id.selectedColorView);
	}

	@Override
	public void afterInitViews() 
	{
		
		if(btnFandeck != null)
			btnFandeck.setBackgroundResource(R.drawable.selector_ic_fandeck);
	}
	
	@Override
	public void initListeners() 
	{
		viewPager.addOnPageChangeListener(this);
		// Button listener
		if(btnFandeck != null)
			btnFandeck.setOnClickListener(this);
	}
	
	/**
	 * Moves the pager to the fandeck with this id one page at a time, not in a single jump. The
	 * position comes from indexOf with FandeckDetail.equals, using a probe that holds only the id.
	 * For example, going from page 3 to page 1 sets 3, 2 and then 1, and the loop stops when
	 * currentItem reaches 0.
	 */
	public void setItemAtFandeckId(int fandeckId)
	{
		FandeckDetail fandeck = new FandeckDetail();
		fandeck.id = fandeckId;
		int indexOfFandeck = fandeckDetails.indexOf(fandeck);
		int currentItem = viewPager.getCurrentItem();
		// If the id is not found, indexOf gives -1, so the loop steps down through -1, which
		// ViewPager clamps to page 0.
		if(currentItem > indexOfFandeck)
		{
			while(currentItem >= indexOfFandeck)
			{
				viewPager.setCurrentItem(currentItem);
				currentItem --;
			}
		}
		else if(currentItem < indexOfFandeck)
		{
			while(currentItem <= indexOfFandeck)
			{
				viewPager.setCurrentItem(currentItem);
				currentItem ++;
			}
		}
	}
	
	private void setAdapterForPager() 
	{
		// Receives the finished list and this controller.
		pagerAdapter = new MyPagerAdapter(mSearchByFandeckFragment.getActivity(), fandeckDetails, this);
		viewPager.setAdapter(pagerAdapter);
	}

	// AsyncTask to load all fandeck colors 
	public class loadColorsTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CustomProgressbar.showProgressBar(mSearchByFandeckFragment.getActivity(), false);
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			loadColors();
			return null;
		}

		private void loadColors()
		{
			// Declared outside the try so that finally can close a cursor left open by an
			// exception.
			Cursor c = null;
			try
			{
				ArrayList<Integer> fandeckIds = new ArrayList<Integer>();
				
				// Get all fandecks
				c = mSearchByFandeckFragment.getActivity().getContentResolver().query(FandeckProvider.allFandecksUri(), fandeckProjection, null, null, "sort_order ASC");
		        // The getCount check matters because the do-while below reads the first row before
		        // it tests isAfterLast.
		        if(c != null && !c.isClosed() && c.getCount() > 0){
			        c.moveToFirst();
			        do{
			        	// add fandecks
			        	fandeckIds.add(c.getInt(c.getColumnIndex(fandeckProjection[0])));
			        	if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 1 - fandeckId " + c.getInt(c.getColumnIndex(fandeckProjection[0])));
			            c.moveToNext();
			        }while(!c.isAfterLast());
		        }
		        // Close cursor
		        if(c != null && !c.isClosed() )
		        	c.close();
		        
		        // Run through each fandeck and get strips and colors
		        for(int i = 0; i < fandeckIds.size(); i++)
		        {
		        	int fandeckId = (Integer) fandeckIds.get(i);
					if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 2 - fandeckId " + i + " " + fandeckId);
			        // get all colors for this fandeck
					c = mSearchByFandeckFragment.getActivity().getContentResolver().query(FandeckProvider.fandeckColorsUri(fandeckId), colorProjection, null, null, "sort_order ASC");
			        // Each fandeck's color rows come sorted by sort_order, so rows of the same
			        // stripe are expected to sit next to each other.
			        if(c != null && !c.isClosed() && c.getCount() > 0){
			        	if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 2b - fandeckId " + i + " " + fandeckId + " " + c.getCount());
			        	if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 2b - fandeckId " + i + " " + fandeckId + " moveToFirst()");
			        	c.moveToFirst();
				        // getFandeckFromCursor moves the cursor forward itself, so this loop ends
				        // when the nested parsers reach the last row. A null result, from a row
				        // with no fandeck, adds nothing.
				        do{
				        	// add fandecks detail object
				        	FandeckDetail fandeckDetail = getFandeckFromCursor(c);
				        	if(fandeckDetail != null)
				        		fandeckDetails.add(fandeckDetail);
				        }while(!c.isAfterLast());
			        }
			        // Close cursor
			        if(c != null && !c.isClosed() )
			        	c.close();
		        }
			    
		        // End of preparing fandeckDetails obejct
		        
			}catch(Exception e) {
				// The error is logged and recorded, not rethrown, so onPostExecute still runs with
				// the fandecks parsed before the failure.
				Log.e("SpaApp", "loadColors Exception " + e, e);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
	        finally
	    	{
	        	if(c != null && !c.isClosed() )
		        	c.close();
	    	}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			/** Update bottom color bar **/
			// Update bottom bar for first page only
			if(fandeckDetails.size() == 1)
			{
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						updateBottomBar(0);
					}
				}, 100);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Set adapter for pager
			setAdapterForPager();
			/** Update bottom color bar **/
			// Update bottom bar for first page only
			if(fandeckDetails.size() > 0)
			{
				// Posted with a 100 ms delay instead of run at once, so it runs after the adapter
				// that was just set.
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						updateBottomBar(0);
					}
				}, 100);
			}
			
			// Keeps every fandeck page alive. With an empty list the value is 0, which ViewPager
			// treats as its minimum of 1.
			viewPager.setOffscreenPageLimit(fandeckDetails.size());
			/** notify the attached activity about the first fandeck **/
			if(fandeckDetails.size() > 0)
			{
				FragmentActivity attachedActivity = mSearchByFandeckFragment.getActivity();
				// instanceof is false for null, so the activity is notified only when it
				// implements FandeckSelectable.
				if(null != attachedActivity & attachedActivity instanceof SelectAnotherFandeckFragment.FandeckSelectable)
				{
					((SelectAnotherFandeckFragment.FandeckSelectable) attachedActivity).onFandeckSelected(fandeckDetails.get(0).id, fandeckDetails.get(0).fandeckName);
				}
			}
			// Hide progress bar
			CustomProgressbar.hideProgressBar();
		}
	}
	
	/**
	 * Starts a FandeckDetail at the first row whose fandeckId is not 0, then adds stripes while
	 * rows keep that id. Each getStripFromCursor call uses up one stripe's rows. At a row with
	 * another nonzero id, it stops without moving the cursor, so the next call begins a new
	 * fandeck at that row.
	 */
	private FandeckDetail getFandeckFromCursor(Cursor c) {
		FandeckDetail fandeckDetail = null;
		int fandeckId = -1;
		do{
			int currentFandeckId = c.getInt(c.getColumnIndex(colorProjection[4]));
        	if(fandeckId == -1 && currentFandeckId != 0)
    		{
        		fandeckDetail = new FandeckDetail();
        		fandeckDetail.id = currentFandeckId;
        		// fandeck name
        		String fandeckName = c.getString(c.getColumnIndex(colorProjection[5]));
        		fandeckDetail.fandeckName = fandeckName;
				if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 3 - fandeckId " + fandeckDetail.id);
				fandeckId = currentFandeckId;
    		}
        	// still loading colors for the same fandeck
			if(currentFandeckId == fandeckId)
			{
				// Add stripes
				StripeDetails stripeDetail = getStripFromCursor(c);
				fandeckDetail.stripes.add(stripeDetail);
			}
			// finished adding colors for the current fandeck 
			else{
				// row without a fandeck
				if(currentFandeckId == 0) {
					if (showLog) Log.i("SpaApp", "SearchByFandeckFragmentController 3b - fandeckId " + currentFandeckId + " moveToNext()");
					// skip this row
					c.moveToNext();
				}
				break;
			}
			// end if more colors
		}while(!c.isAfterLast());
		// return fandeck detail object
		return fandeckDetail;
	}

	/**
	 * Gathers rows that share the first row's stripe name and moves the cursor past each one. On a
	 * different non-null name it stops without moving, so the next call starts that stripe there.
	 * A row with a null name adds no color, and the next row starts a new StripeDetails.
	 */
	private StripeDetails getStripFromCursor(Cursor c) {
		StripeDetails stripeDetail = null;
		String stripeName = null;
		do{
			String currentStripeName = c.getString(c.getColumnIndex(colorProjection[6]));
			// no previous stripe
        	if(stripeName == null) {
        		stripeDetail = new StripeDetails();
        		stripeDetail.stripeName = currentStripeName;
        		stripeName = currentStripeName;
        	}
			if(stripeName != null && currentStripeName != null && currentStripeName.equals(stripeName))
			{
    			// Add colors to currently fetched stripe
				ColorPicker color = getColorFromCursor(c);
				stripeDetail.colors.add(color);
			}
			// stripe names are different
			else{
				// break if stripe names are different
				if(currentStripeName != null)
					break;
			}
			c.moveToNext();
		}while(!c.isAfterLast());
		return stripeDetail;
	}
	
	/**
	 * Copies one row into a ColorPicker, including its fandeck and stripe fields, without moving
	 * the cursor.
	 */
	private ColorPicker getColorFromCursor(Cursor c) {
		ColorPicker colorPicker = new ColorPicker();
		colorPicker.color_id = c.getInt(c.getColumnIndex(colorProjection[0]));
		colorPicker.color_name = c.getString(c.getColumnIndex(colorProjection[1]));
		colorPicker.color_code = c.getString(c.getColumnIndex(colorProjection[2]));
		colorPicker.color_value = c.getInt(c.getColumnIndex(colorProjection[3]));
		colorPicker.fandeck_id = c.getInt(c.getColumnIndex(colorProjection[4]));
		colorPicker.fandeck_name = c.getString(c.getColumnIndex(colorProjection[5]));
		colorPicker.strip_name = c.getString(c.getColumnIndex(colorProjection[6]));
		return colorPicker;
	}

	@Override
	public void onClick(View v) 
	{

	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}

	@Override
	public void onPageSelected(int position) 
	{
		updateBottomBar(position);
	}
	
	/**
	 * Positions beyond the views the adapter has created so far are ignored. The container is
	 * cleared before each add, so it holds at most the current fandeck's color bar.
	 */
	private void updateBottomBar(int position)
	{
		// Update bottom bar for selected fandeck
		if(position < pagerAdapter.fandeckViews.size())
		{
			final FandeckView fandeckView = pagerAdapter.fandeckViews.get(position);
			if(fandeckView != null)
			{
				fandeckView.loadStrips();
				// set fandeck to expanded
				fandeckView.expandFandeck();
				// remove all views in color bar container
				llBottomColorBarContainer.removeAllViews();
				// add color bar view in color bar container
				View view = fandeckView.getColorBar();
				if(view != null)
					llBottomColorBarContainer.addView(view);
				// load color bar
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						// Loading the bar 100 ms later lets the view added to the container just
						// above be attached first.
						fandeckView.loadColorBar();
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Makes the selected-color view visible the first time a color is chosen, then shows that
	 * color.
	 */
	public void setSelectedColor(ColorPicker color)
	{
		if(mSelectedColorView.getVisibility()!= View.VISIBLE)
			mSelectedColorView.setVisibility(View.VISIBLE);
		mSelectedColorView.setColor(color);
	}

}
