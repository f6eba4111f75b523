/*
 * Drives the harmony screen: it shows a chosen top colour and, for one of four draw methods, finds
 * up to two matching colours in the full colour list and shows them in the left and middle
 * swatches. The top colour comes from the launching intent's color_info_object extra, falling back
 * to the CommonUtils active colour. Each draw method re-reads that source, turns its RGB into an
 * LCHColor, derives target colours with getComplement, and keeps the first catalogue match for
 * each. The picks are held in fields so onClick can open colour details or send the palette to the
 * favourites screen. initViews needs mHarmonyFragment, so beforeInitialize must run first.
 */
package com.evvotec.android.screens.harmony;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.database.model.LCHColor;
import com.evvotec.android.screens.activities.ColorInfoActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

public class HarmonyController extends BaseController {
    /**
     * Set in beforeInitialize; every other method reaches views, resources and the activity intent
     * through it.
     */
    private HarmonyFragment mHarmonyFragment;

    /**
     * Four swatches: the chosen colour at the top and three below it, of which the draw methods
     * fill the left and middle ones.
     */
    private SingleColorView mSelectedTopColourView;
    private SingleColorView mHarmonyLeftColourView;
    private SingleColorView mHarmonyMiddleColourView;
    private SingleColorView mHarmonyRightColourView;

    /**
     * The four method buttons, wired in onClick from left to right to the triadic, complement,
     * near-neighbour and far-neighbour draw methods; setPressedEffect highlights one at a time.
     */
    private LinearLayout mMethodFirstFromLeftView;
    private LinearLayout mMethodSecondFromLeftView;
    private LinearLayout mMethodThirdFromLeftView;
    private LinearLayout mMethodForthFromLeftView;
    private ImageView mAddFavouriteView;

    private CustomTextView mSelectedColorNameView;
    private CustomTextView mLeftHarmonyNameView;
    private CustomTextView mMiddleHarmonyNameView;
    private CustomTextView mRightHarmonyNameView;
    /**
     * The top colour, filled by initViews and overwritten by each draw method from the intent
     * extra or the active colour.
     */
    private ColorPicker mSelectedColor = null;
    /**
     * Held per instance, so a new screen starts with no pick; a method that finds no match
     * leaves the previous pick in place.
     */
    private ColorPicker mFirstSelectedColorPicker;
    /**
     * The middle pick changes only when a method finds a match for its second target.
     * drawComplementHarmony never touches it, so it can still hold the previous method's colour
     * while its row is hidden.
     */
    private ColorPicker mSecondSelectedColourPicker;
    /**
     * Taken from the fragment's left-side buttons and may be null; initListeners checks for null
     * before attaching the listener.
     */
    private CustomButton mBackBtn;

    public HarmonyController(BaseFragment baseFragment) {
        super(baseFragment);
    }

    @Override
    public void beforeInitialize(BaseFragment baseFragment) {
        // The cast assumes this controller is built only for a HarmonyFragment; any other
        // BaseFragment throws ClassCastException here.
        this.mHarmonyFragment = (HarmonyFragment) baseFragment;
    }

    @Override
    public void initViews(BaseFragment baseFragment) {
        mSelectedTopColourView = (SingleColorView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_top_selected_color_view);
        // This is null when the screen was opened without a colour. In that case the active colour
        // fills the top swatch, the favourite and menu buttons are left unchanged, and the back
        // button stays at its hidden setting.
        mSelectedColor = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
        mHarmonyLeftColourView = (SingleColorView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_left_color_view);
        mHarmonyMiddleColourView = (SingleColorView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_middle_color_view);
        mHarmonyRightColourView = (SingleColorView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_right_color_view);
        mMethodFirstFromLeftView = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_method_first_from_left_view);
        mMethodSecondFromLeftView = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_method_second_from_left_view);
        mMethodThirdFromLeftView = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_method_third_from_left_view);
        mMethodForthFromLeftView = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_method_forth_from_left_view);
        mAddFavouriteView = (ImageView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_add_favorite_color_btn);
        mSelectedColorNameView = (CustomTextView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_colour_name_view);
        mLeftHarmonyNameView = (CustomTextView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_name_left_view);
        mMiddleHarmonyNameView = (CustomTextView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_name_middle_view);
        mRightHarmonyNameView = (CustomTextView) mHarmonyFragment.mRoot.findViewById(R.id.harmony_name_right_view);

        mBackBtn = (CustomButton) mHarmonyFragment.getLeftSideButtonAtIndex(2, true);
        // showBackButton is called with false first and with true only when an intent colour
        // exists.
        mHarmonyFragment.showBackButton(false);
        if (mSelectedColor != null) {
            // Colours from the virtual fandeck get no favourite button; all others show it.
            mAddFavouriteView.setVisibility(mSelectedColor.isFromVirtualFandeck() ? View.GONE : View.VISIBLE);

            mSelectedTopColourView.setColorForView(mSelectedColor.color_value);
            mSelectedColorNameView.setText(mSelectedColor.color_name);
            mHarmonyFragment.showMenuButton(false);
            mHarmonyFragment.showBackButton(true);
        } else {
            // getActiveColor is called once for the check and again for each field, so all three
            // calls must return the same colour.
            if (CommonUtils.getActiveColor(mHarmonyFragment.getActivity()) != null) {
                mSelectedTopColourView.setColorForView(CommonUtils.getActiveColor(mHarmonyFragment.getActivity()).color_value);
                mSelectedColorNameView.setText(CommonUtils.getActiveColor(mHarmonyFragment.getActivity()).color_name);
            }
        }
    }

    @Override
    public void afterInitViews() {
        // Triadic as default selected
        setPressedEffect(1);
        // This runs after the views are found, so the default draw can write into the swatches.
        // The pressed state and the drawn method are set together so the highlighted button
        // matches the colours shown.
        drawTriadicHarmony();
    }

    @Override
    public void initListeners() {
        // Every clickable view routes to this controller's onClick, which tells them apart by
        // reference.
        mHarmonyLeftColourView.setOnClickListener(this);
        mHarmonyMiddleColourView.setOnClickListener(this);
        mHarmonyRightColourView.setOnClickListener(this);
        mMethodFirstFromLeftView.setOnClickListener(this);
        mMethodSecondFromLeftView.setOnClickListener(this);
        mMethodThirdFromLeftView.setOnClickListener(this);
        mMethodForthFromLeftView.setOnClickListener(this);
        mAddFavouriteView.setOnClickListener(this);
        if(mBackBtn != null) {
            mBackBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The left and middle swatches open ColorInfoActivity for the colour last picked into
        // them; with no pick yet, showToastMessage is called instead.
        if (v == mHarmonyLeftColourView) {
            if (mFirstSelectedColorPicker != null) {
                Intent i = new Intent(mHarmonyFragment.getActivity(), ColorInfoActivity.class);
                // With CLEAR_TOP, if ColorInfoActivity is already in the task, the activities
                // above it are closed and this intent goes to that instance rather than to a new
                // one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("color_details", mFirstSelectedColorPicker);
                // screen_mode 2 is passed on only when the launching intent carries it;
                // Bundle.getInt returns 0 for a missing key, so an intent without screen_mode
                // never matches.
                if (mHarmonyFragment.getActivity().getIntent().getExtras() != null && mHarmonyFragment.getActivity().getIntent().getExtras().getInt("screen_mode") == 2) {
                    i.putExtra("screen_mode", 2);
                }
                mHarmonyFragment.getActivity().startActivity(i);
            } else {
                showToastMessage();
            }
        } else if (v == mHarmonyMiddleColourView) {
            if (mSecondSelectedColourPicker != null) {
                Intent i = new Intent(mHarmonyFragment.getActivity(), ColorInfoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("color_details", mSecondSelectedColourPicker);
                if (mHarmonyFragment.getActivity().getIntent().getExtras() != null && mHarmonyFragment.getActivity().getIntent().getExtras().getInt("screen_mode") == 2) {
                    i.putExtra("screen_mode", 2);
                }
                mHarmonyFragment.getActivity().startActivity(i);
            } else {
                showToastMessage();
            }
        } else if (v == mHarmonyRightColourView) {
            // the right colour view has no action
        } else if (v == mAddFavouriteView) {
            // The top colour is re-read from the intent rather than from mSelectedColor, with the
            // active colour as fallback; when both are null there is nothing to send.
            ColorPicker color_info = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
            if (color_info == null && CommonUtils.getActiveColor(mHarmonyFragment.getActivity()) == null) {
                showToastMessage();
            } else {
                Intent intent = new Intent(mHarmonyFragment.getActivity(), FavouritesPalettesActivity.class);
                if(color_info != null) {
                    intent.putExtra("harmony_top_color_view", color_info);
                } else {
                    intent.putExtra("harmony_top_color_view", CommonUtils.getActiveColor(mHarmonyFragment.getActivity()));
                }
                // The left pick is sent whenever one exists, because the shown code never hides
                // the first row.
                if (mFirstSelectedColorPicker != null) {
                    intent.putExtra("harmony_bottom_left_color_view", mFirstSelectedColorPicker);
                }
                LinearLayout layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                // The middle colour is sent only while its row is visible, because a stale
                // value can remain after the complement method hides that row.
                if (mSecondSelectedColourPicker != null && layout.getVisibility() == View.VISIBLE)
                    intent.putExtra("harmony_bottom_middle_color_view", mSecondSelectedColourPicker);
                mHarmonyFragment.getActivity().startActivity(intent);
            }
        } else if (v == mMethodFirstFromLeftView) {
            // Each method button first moves the pressed highlight and then redraws: tags 1 to 4
            // go to drawTriadicHarmony, drawComplementHarmony, drawNearNeighbourHarmony and
            // drawFarNeighbourHarmony in turn.
            setPressedEffect(1);
            drawTriadicHarmony();
        } else if (v == mMethodSecondFromLeftView) {
            setPressedEffect(2);
            drawComplementHarmony();
        } else if (v == mMethodThirdFromLeftView) {
            setPressedEffect(3);
            drawNearNeighbourHarmony();
        } else if (v == mMethodForthFromLeftView) {
            setPressedEffect(4);
            drawFarNeighbourHarmony();
        } else if (v == mBackBtn) {
            // The back button closes the whole activity, not just this fragment.
            mHarmonyFragment.getActivity().finish();
        }
    }

    /**
     * Uses one target, taken from getComplement(4). On a match the left swatch shows the first
     * catalogue colour and the second row is hidden. With no match nothing changes, so the
     * swatches keep the previous method's colours and visibility.
     */
    private void drawComplementHarmony() {
        // Each draw re-reads its source, the intent extra first and then the active colour; with
        // neither, showToastMessage runs and the views stay as they are.
        mSelectedColor = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
        if(mSelectedColor == null) {
            mSelectedColor = CommonUtils.getActiveColor(mHarmonyFragment.getActivity());
        }
        if (mSelectedColor != null) {
            int top_colour_rgb = mSelectedColor.color_value;
            // The top colour's RGB int is converted to LCH, and the argument to getComplement
            // selects which related colour is derived; the result is turned back to RGB for
            // matching.
            LCHColor mLCHTopColour = new LCHColor(top_colour_rgb);
            LCHColor clccolor = mLCHTopColour.getComplement(4);
            ArrayList<ColorPicker> color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> matchedcolorInfos = new ArrayList<ColorPicker>();

            // Both lists are filled in place: getAllColors loads every known colour into
            // color_infos, and findMatchedColors adds the ones matching the single target RGB to
            // matchedcolorInfos, whose first entry is used.
            Utils.getAllColors(mHarmonyFragment.getActivity(), color_infos);
            Utils.findMatchedColors(new Integer[]{clccolor.toRGB()}, color_infos, matchedcolorInfos);

            if (matchedcolorInfos.size() > 0) {
                LinearLayout layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_first_layout);
                layout.setVisibility(View.VISIBLE);
                LinearLayout layout2 = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                // Hiding the second row marks the middle pick as not part of this harmony; the
                // favourite click checks this visibility before sending it.
                layout2.setVisibility(View.GONE);

                ColorPicker color_infof = matchedcolorInfos.get(0);
                // The left swatch and its name are overwritten, and the pick is stored so that
                // onClick and the favourites send use the same colour.
                mHarmonyLeftColourView.setColorForView(color_infof.color_value);
                mLeftHarmonyNameView.setText(color_infof.color_name);
                mFirstSelectedColorPicker = color_infof;
            }
        } else {
            showToastMessage();
        }

    }

    /**
     * Left comes from getComplement(3) and middle from getComplement(10). The second row is hidden
     * when the first target matches and shown again only if the second one does, so a first match
     * with no second match shows one colour. If neither matches, the views are unchanged.
     */
    private void drawNearNeighbourHarmony() {

        mSelectedColor = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
        if(mSelectedColor == null) {
            mSelectedColor = CommonUtils.getActiveColor(mHarmonyFragment.getActivity());
        }

        if (mSelectedColor != null) {
            int top_colour_rgb = mSelectedColor.color_value;
            LCHColor mLCHTopColour = new LCHColor(top_colour_rgb);
            LCHColor clccolor = mLCHTopColour.getComplement(3);
            ArrayList<ColorPicker> color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> matchedcolorInfos = new ArrayList<ColorPicker>();

            Utils.getAllColors(mHarmonyFragment.getActivity(), color_infos);
            Utils.findMatchedColors(new Integer[]{clccolor.toRGB()}, color_infos, matchedcolorInfos);

            if (matchedcolorInfos.size() > 0) {
                LinearLayout layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_first_layout);
                layout.setVisibility(View.VISIBLE);
                ColorPicker first_color_infof = matchedcolorInfos.get(0);

                mHarmonyLeftColourView.setColorForView(first_color_infof.color_value);
                mLeftHarmonyNameView.setText(first_color_infof.color_name);

                LinearLayout layout2 = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                layout2.setVisibility(View.GONE);
                mFirstSelectedColorPicker = first_color_infof;
            }

            LCHColor second_clccolor = mLCHTopColour.getComplement(10);
            ArrayList<ColorPicker> second_color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> second_matchedcolorInfos = new ArrayList<ColorPicker>();
            // The full colour list is loaded again for the second target instead of reusing
            // color_infos.
            Utils.getAllColors(mHarmonyFragment.getActivity(), second_color_infos);
            Utils.findMatchedColors(new Integer[]{second_clccolor.toRGB()}, second_color_infos, second_matchedcolorInfos);

            if (second_matchedcolorInfos.size() > 0) {
                LinearLayout second_layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                second_layout.setVisibility(View.VISIBLE);

                ColorPicker second_color_infof = second_matchedcolorInfos.get(0);
                mHarmonyMiddleColourView.setColorForView(second_color_infof.color_value);
                mMiddleHarmonyNameView.setText(second_color_infof.color_name);
                mSecondSelectedColourPicker = second_color_infof;
            }
        } else {
            showToastMessage();
        }

    }

    /**
     * Left comes from getComplement(5) and middle from getComplement(6). Unlike
     * drawNearNeighbourHarmony it never hides the second row, so when the second target finds no
     * match the row keeps the visibility and colour the previous method left; for example, it
     * stays hidden after drawComplementHarmony.
     */
    private void drawTriadicHarmony() {
        mSelectedColor = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
        if(mSelectedColor == null) {
            mSelectedColor = CommonUtils.getActiveColor(mHarmonyFragment.getActivity());
        }

        if (mSelectedColor != null) {
            int top_colour_rgb = mSelectedColor.color_value;
            LCHColor mLCHTopColour = new LCHColor(top_colour_rgb);
            LCHColor clccolor = mLCHTopColour.getComplement(5);
            ArrayList<ColorPicker> color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> matchedcolorInfos = new ArrayList<ColorPicker>();

            Utils.getAllColors(mHarmonyFragment.getActivity(), color_infos);
            Utils.findMatchedColors(new Integer[]{clccolor.toRGB()}, color_infos, matchedcolorInfos);

            if (matchedcolorInfos.size() > 0) {
                LinearLayout layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_first_layout);
                layout.setVisibility(View.VISIBLE);
                ColorPicker first_color_infof = matchedcolorInfos.get(0);

                mHarmonyLeftColourView.setColorForView(first_color_infof.color_value);
                mLeftHarmonyNameView.setText(first_color_infof.color_name);
                mFirstSelectedColorPicker = first_color_infof;
            }


            LCHColor second_clccolor = mLCHTopColour.getComplement(6);
            ArrayList<ColorPicker> second_color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> second_matchedcolorInfos = new ArrayList<ColorPicker>();
            Utils.getAllColors(mHarmonyFragment.getActivity(), second_color_infos);
            Utils.findMatchedColors(new Integer[]{second_clccolor.toRGB()}, second_color_infos, second_matchedcolorInfos);

            if (second_matchedcolorInfos.size() > 0) {
                LinearLayout second_layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                second_layout.setVisibility(View.VISIBLE);

                ColorPicker second_color_infof = second_matchedcolorInfos.get(0);
                mHarmonyMiddleColourView.setColorForView(second_color_infof.color_value);
                mMiddleHarmonyNameView.setText(second_color_infof.color_name);
                mSecondSelectedColourPicker = second_color_infof;
            }
        } else {
            showToastMessage();
        }
    }

    /**
     * Left comes from getComplement(11) and middle from getComplement(12), with the same
     * show-on-match handling as drawTriadicHarmony; a missing match leaves that swatch and its row
     * as they were.
     */
    private void drawFarNeighbourHarmony() {
        mSelectedColor = (ColorPicker) mHarmonyFragment.getActivity().getIntent().getSerializableExtra("color_info_object");
        if(mSelectedColor == null) {
            mSelectedColor = CommonUtils.getActiveColor(mHarmonyFragment.getActivity());
        }

        if (mSelectedColor != null) {
            int top_colour_rgb = mSelectedColor.color_value;
            LCHColor mLCHTopColour = new LCHColor(top_colour_rgb);

            LCHColor clccolor = mLCHTopColour.getComplement(11);
            ArrayList<ColorPicker> color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> matchedcolorInfos = new ArrayList<ColorPicker>();

            Utils.getAllColors(mHarmonyFragment.getActivity(), color_infos);
            Utils.findMatchedColors(new Integer[]{clccolor.toRGB()}, color_infos, matchedcolorInfos);

            if (matchedcolorInfos.size() > 0) {
                LinearLayout layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_first_layout);
                layout.setVisibility(View.VISIBLE);
                ColorPicker first_color_infof = matchedcolorInfos.get(0);

                mHarmonyLeftColourView.setColorForView(first_color_infof.color_value);
                mLeftHarmonyNameView.setText(first_color_infof.color_name);
                mFirstSelectedColorPicker = first_color_infof;
            }


            LCHColor second_clccolor = mLCHTopColour.getComplement(12);
            ArrayList<ColorPicker> second_color_infos = new ArrayList<ColorPicker>();
            ArrayList<ColorPicker> second_matchedcolorInfos = new ArrayList<ColorPicker>();
            Utils.getAllColors(mHarmonyFragment.getActivity(), second_color_infos);

            Utils.findMatchedColors(new Integer[]{second_clccolor.toRGB()}, second_color_infos, second_matchedcolorInfos);

            if (second_matchedcolorInfos.size() > 0) {
                LinearLayout second_layout = (LinearLayout) mHarmonyFragment.mRoot.findViewById(R.id.harmony_second_layout);
                second_layout.setVisibility(View.VISIBLE);

                ColorPicker second_color_infof = second_matchedcolorInfos.get(0);
                mHarmonyMiddleColourView.setColorForView(second_color_infof.color_value);
                mMiddleHarmonyNameView.setText(second_color_infof.color_name);
                mSecondSelectedColourPicker = second_color_infof;
            }
        } else {
            showToastMessage();
        }
    }

    /**
     * Sets the pressed drawable on the button numbered tag and the normal drawable on the other
     * three. A tag outside 1 to 4 changes nothing, and a null tag throws on unboxing.
     */
    private void setPressedEffect(Integer tag) {
        if (1 == tag.intValue()) {
            mMethodFirstFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_1_pressed, null));
            mMethodSecondFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_2_normal, null));
            mMethodThirdFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_3_normal, null));
            mMethodForthFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_4_normal, null));
        } else if (2 == tag.intValue()) {
            mMethodFirstFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_1_normal, null));
            mMethodSecondFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_2_pressed, null));
            mMethodThirdFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_3_normal, null));
            mMethodForthFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_4_normal, null));
        } else if (3 == tag.intValue()) {
            mMethodFirstFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_1_normal, null));
            mMethodSecondFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_2_normal, null));
            mMethodThirdFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_3_pressed, null));
            mMethodForthFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_4_normal, null));
        } else if (4 == tag.intValue()) {
            mMethodFirstFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_1_normal, null));
            mMethodSecondFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_2_normal, null));
            mMethodThirdFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_3_normal, null));
            mMethodForthFromLeftView.setBackground(ResourcesCompat.getDrawable(mHarmonyFragment.getResources(), R.drawable.harmony_method_button_4_pressed, null));
        }
    }

    /**
     * Called by the fragment with a colour returned from another screen; the guard skips calls
     * made before initViews has found the views. The passed colour, which must be non-null, fills
     * only the top swatch and name, while drawTriadicHarmony derives the harmony from the intent
     * extra or the active colour.
     */
    public void updateHarmonyColor(ColorPicker color) {
        if(mSelectedTopColourView != null && mSelectedColorNameView != null) {
            mSelectedTopColourView.setColorForView(color.color_value);
            mSelectedColorNameView.setText(color.color_name);

            setPressedEffect(1);//Triadic as default selected
            drawTriadicHarmony();
        }

    }

    private void showToastMessage() {
    }
}
