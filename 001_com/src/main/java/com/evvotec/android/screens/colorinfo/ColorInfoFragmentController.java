/*
 * Drives the color details screen from the ColorPicker in the hosting activity's intent. The
 * constructor reads that color and the "remove_title_button" flag, fills the fandeck image, strip
 * name, color name, code and background, and hides title bar actions that do not apply. The five
 * right-side buttons and the left back button all go to the one onClick. It opens the favourites,
 * harmony, premasked pictures or color replace screen with the color, saves it as the active
 * color, or closes the activity. The BaseController hooks set mColorInfoFragment and the view
 * fields, and every later step uses them.
 */
package com.evvotec.android.screens.colorinfo;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.screens.activities.ColorReplaceActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.HarmonyActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

/**
 * This is a controller class for ColorInfoFragment fragment which will be responsible for performing all business
 * logic required at ColorInfoFragment.
 *
 */
public class ColorInfoFragmentController extends BaseController {
    // //////////////////////////////////////////////////////////////////////////////////////////
    // Instance variable
    // //////////////////////////////////////////////////////////////////////////////////////////
    ColorInfoFragment mColorInfoFragment;
    /**
     * Null when the intent has no "color_details" extra. In that case bindValueToView leaves the
     * views untouched and the favourite button sends an empty PaletteColor.
     */
    ColorPicker color_info;
    boolean needToRemoveTitleBarButton = false;

    CustomButton btnFavorite, btnHarmony, btnPremaskedPictures, btnColorReplace, btnSelectColor, backBtn;
    ImageView ivFandeckImage;
    CustomTextView tvStripName, tvColorName, tvColorCode;

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Instantiates a new color info fragment controller.
     *
     * @param frag the fragment
     */
    public ColorInfoFragmentController(BaseFragment frag) {
        super(frag);
        color_info = (ColorPicker) frag.getActivity().getIntent().getSerializableExtra("color_details");
        // bindValueToView uses mColorInfoFragment and the view fields, so beforeInitialize and
        // initViews must already have run by this point.
        bindValueToView();
        try {
            // Any failure reading the extra counts as false, so by default the buttons stay
            // visible.
            needToRemoveTitleBarButton = frag.getActivity().getIntent().getBooleanExtra("remove_title_button", false);
        } catch (Exception e) {
            needToRemoveTitleBarButton = false;
        }
        // Runs after bindValueToView, so hiding here overrides the favourite button being made
        // visible there.
        if (needToRemoveTitleBarButton)
            hideTitleBarButtons();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Overriding functions of BaseController
    // //////////////////////////////////////////////////////////////////////////////////////////
    /*
     * (non-Javadoc)
     *
     * @see com.evvotec.android.screens.common.BaseController#beforeInitialize(com.evvotec.android.screens.common.
     * BaseFragment)
     */
    @Override
    public void beforeInitialize(BaseFragment frag) {
        mColorInfoFragment = (ColorInfoFragment) frag;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.evvotec.android.screens.common.BaseController#initViews(com.evvotec.android.screens.common.BaseFragment
     * )
     */
    @Override
    public void initViews(BaseFragment frag) {

        // Right-side title bar slots 1 to 5 hold favourite, harmony, premasked pictures, color
        // replace and select color, in that order. The icons in afterInitViews and the branches in
        // onClick assume the same mapping.
        btnFavorite = (CustomButton) mColorInfoFragment.getRightSideButtonAtIndex(1, true);
        btnHarmony = (CustomButton) mColorInfoFragment.getRightSideButtonAtIndex(2, true);
        btnPremaskedPictures = (CustomButton) mColorInfoFragment.getRightSideButtonAtIndex(3, true);
        btnColorReplace = (CustomButton) mColorInfoFragment.getRightSideButtonAtIndex(4, true);
        btnSelectColor = (CustomButton) mColorInfoFragment.getRightSideButtonAtIndex(5, true);

        ivFandeckImage = (ImageView) mColorInfoFragment.mRoot.findViewById(R.id.color_info_fandeck_cover_iv);
        tvStripName = (CustomTextView) mColorInfoFragment.mRoot.findViewById(R.id.color_info_strip_number_tv);
        tvColorName = (CustomTextView) mColorInfoFragment.mRoot.findViewById(R.id.color_info_color_name_tv);
        tvColorCode = (CustomTextView) mColorInfoFragment.mRoot.findViewById(R.id.color_info_color_code_tv);
        // The back action sits in the left-side slot 2, and onClick finishes the activity when it
        // is tapped.
        backBtn = (CustomButton)mColorInfoFragment.getLeftSideButtonAtIndex(2,true);
        mColorInfoFragment.showMenuButton(false);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.evvotec.android.screens.common.BaseController#afterInitViews()
     */
    @Override
    public void afterInitViews() {

        // Sets a fixed background. bindValueToView also sets the background, from the color's
        // value, and whichever runs last is what shows.
        mColorInfoFragment.setBackgroundColor(0xFFAABBCC);
        btnFavorite.setBackgroundResource(R.drawable.selector_ic_favorite);
        btnHarmony.setBackgroundResource(R.drawable.selector_ic_harmony);
        btnPremaskedPictures.setBackgroundResource(R.drawable.selector_ic_premasked);
        btnColorReplace.setBackgroundResource(R.drawable.selector_ic_color_replace);
        btnSelectColor.setBackgroundResource(R.drawable.selector_ic_pencil);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.evvotec.android.screens.common.BaseController#initListeners()
     */
    @Override
    public void initListeners() {
        // Capture button click listeners
        btnFavorite.setOnClickListener(this);
        btnHarmony.setOnClickListener(this);
        btnPremaskedPictures.setOnClickListener(this);
        btnColorReplace.setOnClickListener(this);
        btnSelectColor.setOnClickListener(this);
        backBtn.setOnClickListener(this);

    }

    /**
     * Hides all action buttons on the title bar.
     */
    private void hideTitleBarButtons() {
        // Hides only the five right-side actions; the back button stays so the screen can still be
        // closed.
        btnFavorite.setVisibility(View.GONE);
        btnHarmony.setVisibility(View.GONE);
        btnPremaskedPictures.setVisibility(View.GONE);
        btnColorReplace.setVisibility(View.GONE);
        btnSelectColor.setVisibility(View.GONE);
    }

    private void bindValueToView() {
        if (color_info != null) {
            ivFandeckImage.setImageBitmap(CommonUtils.loadFandeckImage(mColorInfoFragment.getActivity(), color_info.fandeck_id));
            tvStripName.setText(color_info.strip_name);
            tvColorName.setText(color_info.color_name);
            tvColorCode.setText(color_info.color_code);
            // OR-ing in 0xff000000 forces the alpha byte to fully opaque, so a stored value
            // without alpha does not draw as transparent. For example, 0x336699 becomes
            // 0xFF336699.
            mColorInfoFragment.setBackgroundColor(0xff000000 | color_info.color_value);

            // if user has selected color from virtual fandeck then hide favorite button
            if (color_info.isFromVirtualFandeck()) {
                btnFavorite.setVisibility(View.GONE);
            }else{
                btnFavorite.setVisibility(View.VISIBLE);
            }

            // hide 'select color' button if color is already set as active color
            ColorPicker activeColor = CommonUtils.getActiveColor(mColorInfoFragment.getActivity());
            // Matches on color_value alone, so any color with the same value as the saved active
            // color hides the select button.
            if (activeColor != null && activeColor.color_value.equals(color_info.color_value)) {
                btnSelectColor.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnFavorite) {
            Intent intent = new Intent(mColorInfoFragment.getActivity(), FavouritesPalettesActivity.class);
            // Copies the ColorPicker's name, code, fandeck, stripe, rgb and id into a
            // PaletteColor, the type sent to the favourites screen under "color_info_object".
            PaletteColor paletteColor = new PaletteColor();
            if (color_info != null) {
                paletteColor.name = color_info.color_name;
                paletteColor.code = color_info.color_code;
                paletteColor.fandeck = color_info.fandeck_name;
                paletteColor.stripe = color_info.strip_name;
                paletteColor.rgb = color_info.color_value;
                paletteColor.colorId = color_info.color_id;
            }
            intent.putExtra("color_info_object", paletteColor);
            mColorInfoFragment.startActivity(intent);
        } else if (v == btnHarmony) {
            Intent intent = new Intent(mColorInfoFragment.getActivity(), HarmonyActivity.class);
            intent.putExtra("color_info_object", color_info);
            // getInt returns 0 when "screen_mode" is absent. So only an explicit mode 2 from the
            // caller is passed on to the harmony screen, and any other mode is dropped.
            if (mColorInfoFragment.getActivity().getIntent().getExtras() != null) {
                if (mColorInfoFragment.getActivity().getIntent().getExtras().getInt("screen_mode") == 2) {
                    intent.putExtra("screen_mode", 2);
                }
            }
            // With CLEAR_TOP, an existing harmony activity in the task is brought forward and the
            // activities above it are cleared. This screen is then finished, so back does not
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mColorInfoFragment.startActivity(intent);
            mColorInfoFragment.getActivity().finish();
        } else if (v == btnPremaskedPictures) {
            Intent intent = new Intent(mColorInfoFragment.getActivity(), ImpressionsActivity.class);
            intent.putExtra("color_details", color_info);
            // Same clear-and-finish pattern as harmony, passing the color under "color_details" as
            // the premasked pictures screen reads it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mColorInfoFragment.startActivity(intent);
            mColorInfoFragment.getActivity().finish();
        } else if (v == btnColorReplace) {
            // open color replace screen with selected color
            Intent intent = new Intent(mColorInfoFragment.getActivity(), ColorReplaceActivity.class);
            intent.putExtra("color_details", color_info);
            // Unlike harmony and premasked pictures, this screen stays in the back stack, so back
            // from color replace returns to these details.
            mColorInfoFragment.startActivity(intent);
        } else if (v == btnSelectColor) {
            // Stores this color as the active one that bindValueToView compares against the next
            // time a details screen is built.
            CommonUtils.saveActiveColor(mColorInfoFragment.getActivity(), color_info);
        }else if (v == backBtn) {
            mColorInfoFragment.getActivity().finish();
        }
    }
}
