/*
 * Shows a base color next to up to two library colors that harmonize with it, with four harmony
 * buttons choosing the rule. The base color comes from the hosting activity's intent extra and
 * falls back to the base fragment's active color. onResume draws the base color in the first
 * ColorView, then selects the harmony named by an integer resource. Each harmony method derives
 * target LCH colors from the base with getComplement, converts them to RGB, and puts the first
 * library match into the second or third view. The views' visibility is shared state: getColor
 * returns null for a hidden view, so hidden slots are skipped when opening details or adding
 * favourites.
 */
package com.evvotec.android.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.application.Config;
import com.evvotec.android.customviews.color.ColorView;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.database.model.LCHColor;
import com.evvotec.android.dialogs.InfoDialogFragment;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;

/**
 * Screen fragment that listens for clicks on both the harmony buttons and the three color views.
 */
public class ComplementaryColorsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Slot for the base color; onResume fills it and no harmony method changes it.
     */
    private ColorView mColorView1;
    /**
     * Slots for the harmony matches; a match is written here only when the search finds one, so an
     * empty search keeps whatever an earlier harmony drew.
     */
    private ColorView mColorView2;
    private ColorView mColorView3;

    public static ComplementaryColorsFragment create() {
        return new ComplementaryColorsFragment();
    }

    public ComplementaryColorsFragment() {
        // Without this the fragment is not asked to handle the add-to-favourites and info menu
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_complementary_colors;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every child of the button row gets this listener; onClick acts only on the four known
        // button ids, so any other child does nothing when clicked.
        ViewGroup buttonGrp = findViewGroup(R.id.harmonyButtonsLayout);
        int len = buttonGrp.getChildCount();
        for (int i = 0; i < len; i++) {
            buttonGrp.getChildAt(i).setOnClickListener(this);
        }

        mColorView1 = (ColorView) view.findViewById(R.id.color1View);
        mColorView2 = (ColorView) view.findViewById(R.id.color2View);
        mColorView3 = (ColorView) view.findViewById(R.id.color3View);

        mColorView1.setOnClickListener(this);
        mColorView2.setOnClickListener(this);
        mColorView3.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running this in onResume rather than onViewCreated re-reads the intent's color each time
        // the fragment returns, then redraws both harmony slots from it.
        showColor(mColorView1, getSelectedColor());

        // The resource must hold 1 to 4 to draw a harmony; any other value dims every button and
        // leaves the slots as they were.
        selectHarmony(Config.context.getResources().getInteger(R.integer.select_harmony_button));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        final int id = item.getItemId();
        // Add-to-favourites is consumed here; the info item shows its dialog and then still goes
        // on to the superclass handler.
        if (id == R.id.addFavorites) {
            addFavorites();
            return true;
        } else if (id == R.id.info) {
            getBaseActivity().showFullScreenDialog(
                    InfoDialogFragment.create(getString(R
                            .string.title_menu_complementary_colors),
                            "harmony"));
        }

        return super.onOptionsItemSelected(item);
    }

    private void addFavorites() {
        // The top color goes into the intent whether it came from the lookup or the fallback call.
        // The two bottom colors are added only when their views are visible, so the favourites
        // screen may get one, two or three colors.
        final ColorPicker colorPicker = getSelectedColor();
        final Intent i = new Intent(getActivity(),
                FavouritesPalettesActivity.class);
        if (null != colorPicker) {
            i.putExtra("harmony_top_color_view",
                    colorPicker);
        } else {
            i.putExtra("harmony_top_color_view",
                    getActiveColor());
        }

        ColorPicker secondColor = getColor(R.id.color2View);
        if (null != secondColor) {
            i.putExtra("harmony_bottom_left_color_view", secondColor);
        }

        ColorPicker thirdColor = getColor(R.id.color3View);
        if (null != thirdColor) {
            i.putExtra("harmony_bottom_middle_color_view", thirdColor);
        }
        startActivity(i);
    }

    private ColorPicker getSelectedColor() {
        return getActiveColor();
    }

    @Override
    protected ColorPicker getActiveColor() {
        // Looks for a serializable ColorPicker under "color_info_object" on the activity's intent;
        // when there is none, the base class decides the color.
        ColorPicker colorPicker = (ColorPicker) getActivity()
                .getIntent().getSerializableExtra("color_info_object");
        return (null != colorPicker) ? colorPicker : super.getActiveColor();
    }

    private void showColor(final ColorView v, final ColorPicker ci) {
        v.setVisibility(View.VISIBLE);
        v.setColor(ci);
    }

    private void hideColor(ColorView v) {
        v.setVisibility(View.GONE);
    }

    private ColorPicker getColor(int resId) {
        // Hidden views count as empty. For example, after the complement harmony hides the third
        // view, this returns null for it, and both details and favourites skip it.
        final ColorView cv = (ColorView) findView(resId);
        return cv.getVisibility() == View.VISIBLE ? cv.getColor() : null;
    }

    @Override
    public void onClick(final View v) {
        // Harmony buttons are mapped to 1–4 before selecting; color views open details for the
        // color they show, if that view is visible.
        int id = v.getId();

        if (id == R.id.complementary1Button
                || id == R.id.complementary2Button
                || id == R.id.complementary3Button
                || id == R.id.complementary4Button) {
            selectHarmony(getBtnNr(id));
        } else if (id == R.id.color1View || id == R.id.color2View || id == R.id.color3View) {
            showColorDetail(getColor(id));
        }
    }

    private void selectHarmony(int btnNr) {
        ViewGroup buttonGrp = findViewGroup(R.id.harmonyButtonsLayout);
        // Highlights the chosen button by opacity before redrawing. For example, btnNr 3 gives
        // child 2 alpha 1.0 and the others 0.5; btnNr 0 dims every child and matches no case.
        int len = buttonGrp.getChildCount();
        // Button numbers are 1-based: child i belongs to button i + 1
        for (int i = 0; i < len; i++) {
            buttonGrp.getChildAt(i).setAlpha((i + 1 == btnNr) ? 1.0f : 0.5f);
        }
        switch (btnNr) {
            case 1:
                drawTriadicHarmony();
                break;

            case 2:
                drawComplementHarmony();
                break;

            case 3:
                drawNearNeighbourHarmony();
                break;

            case 4:
                drawFarNeighbourHarmony();
                break;
        }
    }

    private void drawTriadicHarmony() {
        ColorPicker currColor = getSelectedColor();
        // With no base color nothing is drawn and both harmony slots keep their earlier content.
        if (null == currColor) return;

        LCHColor lchColor = new LCHColor(currColor.color_value
                .intValue());
        // Two targets are derived, with getComplement arguments 5 and 6; the first fills the
        // second view and the second fills the third.
        LCHColor lchColor1 = lchColor.getComplement(5);
        ArrayList<ColorPicker> complementColors = new ArrayList<>();
        ArrayList<ColorPicker> harmonyColors = new ArrayList<>();
        // Loads the whole color library into the candidate list; findMatchedColors then fills
        // harmonyColors with candidates for the given RGB targets.
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb = {lchColor1.toRGB()};

        Utils.findMatchedColors(rgb, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            showColor(mColorView2, harmonyColors.get(0));
        }

        LCHColor lchColor2 = lchColor.getComplement(6);
        // Both lists are cleared and the library reloaded before the second search, so the first
        // search's results cannot show up as the second match.
        complementColors.clear();
        harmonyColors.clear();
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb2 = {lchColor2.toRGB()};

        Utils.findMatchedColors(rgb2, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            ColorPicker colorInfo3 = harmonyColors.get(0);

            showColor(mColorView3, colorInfo3);
        }
    }

    /**
     * Single-color harmony using getComplement(4); the third view is hidden, but only when a match
     * for the second was found.
     */
    private void drawComplementHarmony() {
        final ColorPicker currColor = getSelectedColor();
        if (null == currColor) return;

        final LCHColor lchColor = new LCHColor(
                currColor.color_value.intValue());

        final LCHColor lchColor1 = lchColor.getComplement(4);

        final ArrayList<ColorPicker> complementColors = new ArrayList<>();
        final ArrayList<ColorPicker> harmonyColors = new ArrayList<>();
        Utils.getAllColors(getActivity(), complementColors);
        final Integer[] rgb = {lchColor1.toRGB()};

        Utils.findMatchedColors(rgb, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            final ColorPicker colorInfo = harmonyColors.get(0);

            showColor(mColorView2, colorInfo);
            hideColor(mColorView3);
        }
    }

    /**
     * Derives targets with arguments 3 and 10. Unlike the triadic case, a missing second match
     * hides the third view instead of leaving old content.
     */
    private void drawNearNeighbourHarmony() {
        ColorPicker currColor = getSelectedColor();
        if (null == currColor) return;

        LCHColor lchColor = new LCHColor(currColor.color_value
                .intValue());

        LCHColor lchColor1 = lchColor.getComplement(3);

        ArrayList<ColorPicker> complementColors = new ArrayList<>();
        ArrayList<ColorPicker> harmonyColors = new ArrayList<>();
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb = {lchColor1.toRGB()};

        Utils.findMatchedColors(rgb, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            ColorPicker colorInfo = harmonyColors.get(0);

            showColor(mColorView2, colorInfo);
        }

        LCHColor lchColor2 = lchColor.getComplement(10);

        complementColors.clear();
        harmonyColors.clear();
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb2 = {lchColor2.toRGB()};

        Utils.findMatchedColors(rgb2, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            ColorPicker colorInfo2 = harmonyColors.get(0);

            showColor(mColorView3, colorInfo2);
        } else {
            hideColor(mColorView3);
        }
    }

    /**
     * Derives targets with arguments 11 and 12; a slot with no match keeps its previous color and
     * visibility.
     */
    private void drawFarNeighbourHarmony() {
        ColorPicker currColor = getSelectedColor();
        if (null == currColor) return;

        LCHColor lchColor = new LCHColor(currColor.color_value
                .intValue());

        LCHColor lchColor1 = lchColor.getComplement(11);
        ArrayList<ColorPicker> complementColors = new ArrayList<>();
        ArrayList<ColorPicker> harmonyColors = new ArrayList<>();
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb = {lchColor1.toRGB()};

        Utils.findMatchedColors(rgb, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            ColorPicker colorInfo = harmonyColors.get(0);
            showColor(mColorView2, colorInfo);
        }

        LCHColor lchColor2 = lchColor.getComplement(12);

        complementColors.clear();
        harmonyColors.clear();
        Utils.getAllColors(getActivity(), complementColors);
        Integer[] rgb2 = {lchColor2.toRGB()};

        Utils.findMatchedColors(rgb2, complementColors, harmonyColors);

        if (harmonyColors.size() > 0) {
            ColorPicker colorInfo2 = harmonyColors.get(0);
            showColor(mColorView3, colorInfo2);
        }
    }

    private void showColorDetail(final ColorPicker colorPicker) {
        // A null color, from a hidden view, opens nothing. The same object is passed under two
        // extra keys for the details activity.
        if (null != colorPicker) {
            final Intent intent = new Intent(getActivity(), ColorDetailsActivity.class);
            intent.putExtra("COLOR_PICKER_EXTRA", colorPicker);
            intent.putExtra("color_details", colorPicker);
            startActivity(intent);
        }
    }

    private int getBtnNr(final int buttonId) {
        // Unknown ids leave 0, which selectHarmony treats as no harmony: all buttons dimmed and
        // nothing drawn.
        int btnNr = 0;
        switch (buttonId) {
            case R.id.complementary1Button:
                btnNr = 1;
                break;
            case R.id.complementary2Button:
                btnNr = 2;
                break;
            case R.id.complementary3Button:
                btnNr = 3;
                break;
            case R.id.complementary4Button:
                btnNr = 4;
                break;
        }
        return btnNr;
    }
}
