/*
 * Runs a screen that loads premasked inspiration images from a web service and pages through them,
 * with a page counter and a category spinner that stay in step with the pager. beforeInitialize
 * resolves the colour and, if one exists, starts PremaskTask. Its onPostExecute fills three
 * parallel lists, installs the pager adapter and fills the spinner. Picking a category jumps the
 * pager to that category's first page, and paging updates the spinner. The share buttons render
 * the visible page to an image, save it, then open a sharing intent.
 */
package com.evvotec.android.screens.premask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.SelectedColorView;
import com.evvotec.android.customviews.share.ShareView;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.screens.premask.adapter.ImpressionsPagerAdapter;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;
import com.evvotec.android.webservice.WebServiceManager;
import com.evvotec.android.webservice.responseBean.InspirationResponse;
import com.evvotec.android.webservice.responseBean.Masks;

import java.util.ArrayList;
import java.util.List;

public class ImpressionsFragmentController extends BaseController implements ViewPager.OnPageChangeListener, AdapterView.OnItemSelectedListener {

    private ShareView shareView;

    private ViewPager viewPager;
    private CustomTextView pagerNumbers;

    /**
     * Static, so it is shared by every instance and set only through create. PremaskTask uses it
     * to reach resources, the web service and the progress bar.
     */
    private static Context context;
    /**
     * Page filenames. Index i of url1, url2 and categoryNameList all describe page i of the pager.
     */
    private ArrayList<String> url1 = new ArrayList<>();
    private ArrayList<String> url2 = new ArrayList<>();
    private ColorPicker color_info;

    private SelectedColorView selectedColorView;

    private ImpressionsPagerAdapter premaskPageAdapter;
    private ImpressionsFragment mPremaskFragment;
    private Spinner mCategorySpinner;
    private List<String> categoryNameList = new ArrayList<>();
    /**
     * When false, the next onItemSelected call is one caused by onPageSelected setting the spinner
     * itself, so the pager jump is skipped once.
     */
    private Boolean mCategorySelectionStatus = true;
    private InspirationResponse mInspirationResponse;
    private View mImpressionTopLayout;

    ImpressionsFragmentController(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Stores the context in the static field before building the controller; the constructor alone
     * leaves it unset.
     */
    public static ImpressionsFragmentController create(BaseFragment baseFragment, Context appContext) {
        context = appContext;
        return new ImpressionsFragmentController(baseFragment);
    }

    public ColorPicker getColorPicker() {
        return color_info;
    }

    /**
     * The colour comes first from the "color_details" intent extra, then from the stored active
     * colour. The cast means the context must be an Activity.
     */
    @Override
    public void beforeInitialize(BaseFragment baseFragment) {
        if (baseFragment != null && context != null) {
            color_info = (ColorPicker) (((Activity) context).getIntent().getSerializableExtra("color_details"));
        }

        mPremaskFragment = (ImpressionsFragment) baseFragment;
        if (color_info == null && baseFragment != null && context != null) {
            color_info = CommonUtils.getActiveColor(context);
        }
        if (color_info == null) {
            // No active colour: inform the user instead of loading
            ArrayList<Message> messageltst = new ArrayList<>();
            Message message = new Message();
            message.message1 = mPremaskFragment.getString(R.string.alert_messages_no_colour_found);
            messageltst.add(message);
            mPremaskFragment.showMessageBox(messageltst);
        } else {
            new PremaskTask().execute();
        }
    }

    /**
     * The views found here are also used by PremaskTask.onPostExecute, which shows results in the
     * pager, counter, spinner and top layout.
     */
    @Override
    public void initViews(BaseFragment baseFragment) {
        selectedColorView = mPremaskFragment.mRoot.findViewById(R.id.selectedColorView);
        ImageView imgView = (ImageView) selectedColorView.findViewById(R.id.openDetailsButton);

        // Returning false leaves the touch unconsumed, so the button still handles it after the
        // share view is hidden.
        imgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shareView.setVisibility(View.GONE);
                return false;
            }
        });

        viewPager = mPremaskFragment.mRoot.findViewById(R.id.inspiration_view_pager);
        pagerNumbers = mPremaskFragment.mRoot.findViewById(R.id.inspiration_view_pager_numbers);
        pagerNumbers.setVisibility(View.VISIBLE);

        shareView = mPremaskFragment.mRoot.findViewById(R.id.share_view);
        (shareView).setOnClickListener(this);

        mCategorySpinner = mPremaskFragment.mRoot.findViewById(R.id.category_spinner_view);

        ImageView mCategoryArrowIcon = mPremaskFragment.mRoot.findViewById(R.id.inspiration_category_arrow_iv);
        mCategoryArrowIcon.setOnClickListener(this);

        mImpressionTopLayout = mPremaskFragment.mRoot.findViewById(R.id.impression_top_layout);
        // the active-colour button is this screen's way to pick another colour (request 1001)
        mPremaskFragment.getLeftSideButtonAtIndex(BaseFragment.BUTTON_LEFT_3, true);

    }

    @Override
    public void afterInitViews() {
        selectedColorView.setColor(color_info);
    }

    @Override
    public void initListeners() {
        viewPager.addOnPageChangeListener(this);
        mCategorySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Each share path first saves the rendered page and starts the sharing intent only if a bitmap
     * was produced.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.twitterButton) {
            if (saveSharingPhoto()) {
                Intents.startSharingActivity(context, "Twitter");
            }

        } else if (id == R.id.facebookButton) {
            if (saveSharingPhoto()) {
                Intents.startSharingActivity(context, "Facebook");
            }

        } else if (id == R.id.emailButton) {
            if (saveSharingPhoto()) {
                if (context != null) {
                    Intents.sendEmailWithAttachment(context, mPremaskFragment.getString(R.string.share_email_impressions_title));
                }
            }

        } else if (id == R.id.categoty_lbl_view || id == R.id.inspiration_category_arrow_iv) {
            shareView.setVisibility(View.GONE);
            mCategorySpinner.performClick();
        }
    }

    /**
     * Looks up the first page whose category matches the chosen name and jumps there without
     * animation. For example, categoryNameList [A, A, A, B, B] with B chosen moves to page 3.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if (mCategorySelectionStatus) {
            int initialIndex = getInitialIndex(mCategorySpinner.getSelectedItem().toString());
            viewPager.setCurrentItem(initialIndex, false);
        }
        // Resets the flag so later choices by the user jump the pager again.
        mCategorySelectionStatus = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Example with [A, A, A, B, B]: swiping back from page 3 to page 2 sets the spinner to A and
     * clears the flag. Without that, the resulting onItemSelected would snap the pager to page 0.
     */
    @Override
    public void onPageSelected(int position) {
        shareView.setVisibility(View.GONE);
        if (mCategorySpinner.getSelectedItemPosition() != getCategryIndex(categoryNameList.get(viewPager.getCurrentItem()))) {
            mCategorySpinner.setSelection(getCategryIndex(categoryNameList.get(viewPager.getCurrentItem())));
            mCategorySelectionStatus = false;
        }
        // With five images on index 2, the counter reads "3", the value_of_value string, then "5".
        String string = "";
        if (context != null) {
            string = Integer.toString(position + 1) + " " + context.getResources().getString(R.string.value_of_value) + " " +
                    Integer.toString(url1.size());
        }

        pagerNumbers.setText(string);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Replaces the colour, redraws the colour view and fetches the image list again, which
     * rebuilds the pager and spinner.
     */
    void setActiveColor(ColorPicker color) {
        this.color_info = color;
        selectedColorView.setColor(color);
        new PremaskTask().execute();
    }

    /**
     * Renders the current pager child at 1024 by 1024 and adds the sharing logo before saving.
     * Returns true only when a bitmap came back. An exception is recorded and leaves the result
     * false unless the logo step had already succeeded.
     */
    private boolean saveSharingPhoto() {
        // The pager's children are indexed in page order, since all pages are created up front
        // in sequence, so the visible page sits at currentItem.
        int currentItem = viewPager.getCurrentItem();
        Bitmap newBitmap = null;
        try {
            Bitmap selectedCanvas = CommonUtils.bitmapFromView(context,
                    viewPager.getChildAt(currentItem), 1024, 1024);
            newBitmap = CommonUtils.applySharingLogo(context, selectedCanvas);
            if (newBitmap != null) {
                CommonUtils.saveSelectedPhoto(context, newBitmap);
            } else {
                ArrayList<Message> messageltst = new ArrayList<>();
                Message message = new Message();
                message.message1 = mPremaskFragment.getString(R.string.alert_premasked_picture_not_available);
                messageltst.add(message);
                mPremaskFragment.showMessageBox(messageltst);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return newBitmap != null;
    }

    /**
     * Clearing first keeps the lists matching the latest response on a repeat fetch. Each mask in
     * a category's "images" list adds one entry to each of the three lists. A failure in one
     * category is recorded and the loop moves on to the next.
     */
    private void getPremaskList() {

        if (mInspirationResponse != null && mInspirationResponse.premasked != null) {
            url1.clear();
            url2.clear();
            categoryNameList.clear();
            for (String catgory : mInspirationResponse.premasked.keySet()) {
                try {
                    for (Masks masks : mInspirationResponse.premasked.get(catgory).get("images")) {
                        url2.add(masks.masksData.url);
                        url1.add(masks.filename);
                        categoryNameList.add(catgory);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Follows the key order of the premasked map. Spinner positions match this order because
     * onPostExecute builds the spinner from this list.
     */
    private List<String> getCategoryList() {
        List<String> categoryList = new ArrayList<>();
        if (mInspirationResponse != null && mInspirationResponse.premasked != null) {
            categoryList.addAll(mInspirationResponse.premasked.keySet());
        }
        return categoryList;
    }

    /**
     * Case-insensitive match against the spinner's category order. An unknown name gives 0, the
     * first category.
     */
    private int getCategryIndex(String category) {
        List<String> categoryList = getCategoryList();
        for (int i = 0; i < categoryList.size(); i++) {
            if (category.equalsIgnoreCase(categoryList.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Exact, case-sensitive match that returns the first page of the category, or 0 if it has
     * none.
     */
    private int getInitialIndex(String val) {
        if (categoryNameList != null) {
            for (int i = 0; i < categoryNameList.size(); i++) {
                if (categoryNameList.get(i).equals(val)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private class PremaskTask extends AsyncTask<String, Void, InspirationResponse> {

        /**
         * The request URL is the base URL resource plus the inspirations path with the app id. Any
         * exception is recorded and turned into null, which onPostExecute reports as a server
         * error.
         */
        @Override
        protected InspirationResponse doInBackground(String... params) {
            InspirationResponse inspirationResponse;
            try {
                String url = context.getResources().getString(R.string.api_calls_base_url);
                final String inspirationPath = "inspirations?appId=" + WhiteLabelApplication.getInstance().getAppId();
                url = url + inspirationPath;
                inspirationResponse = WebServiceManager.getInstance(context).getInspirationResponse(url);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.i("SpaApp", "PremaskTask doInBackground exception " + ex, ex);
                inspirationResponse = null;
            }
            return inspirationResponse;
        }

        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(context, false);
        }

        @Override
        protected void onPostExecute(InspirationResponse result) {
            CustomProgressbar.hideProgressBar();
            // A result counts as usable unless its statusCode is exactly "0". A missing statusCode
            // is accepted.
            if (result != null && (result.statusCode == null || !result.statusCode.equals("0"))) {
                // The top layout with the category picker shows only when there are two or more
                // categories.
                if (result.premasked != null && result.premasked.size() > 1) {
                    mImpressionTopLayout.setVisibility(View.VISIBLE);
                } else {
                    mImpressionTopLayout.setVisibility(View.GONE);
                }
                mInspirationResponse = result;
                getPremaskList();
                premaskPageAdapter = new ImpressionsPagerAdapter(mPremaskFragment, url1, url2);
                viewPager.setAdapter(premaskPageAdapter);
                // The offscreen limit equals the page count, so every page stays created rather
                // than just those next to the visible one.
                viewPager.setOffscreenPageLimit(url1.size());
                String string = "";
                if (mPremaskFragment != null && context != null) {
                    string = "1" + " " + context.getResources().getString(R.string.value_of_value) + " " +
                            Integer.toString(url1.size());
                }
                pagerNumbers.setText(string);

                List<String> listArray = getCategoryList();
                if (mPremaskFragment != null && context != null) {
                    ArrayAdapter<String> chairType = new ArrayAdapter<String>(context,
                            R.layout.simple_spinner_item, listArray);
                    chairType.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    mCategorySpinner.setAdapter(chairType);
                }
            } else {
                // A response with statusCode "0" gets the network-not-available message. No
                // response at all gets the server-error toast.
                if (result != null) {
                    ArrayList<Message> messageltst = new ArrayList<>();
                    Message message = new Message();
                    message.message1 = mPremaskFragment.getString(R.string.alert_on_network_not_available);
                    messageltst.add(message);
                    mPremaskFragment.showMessageBox(messageltst);
                } else {
                    CommonUtils.showToast(context, R.string.server_error);
                }
            }
        }
    }
}
