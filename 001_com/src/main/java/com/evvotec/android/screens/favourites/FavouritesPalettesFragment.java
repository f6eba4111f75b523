/*
 * Hosts the favourite palettes screen and writes its results to the local client database. A
 * palette name returned by the add-palette screen is inserted into the palette table, and the list
 * is then refreshed through the controller. A successful colour-selection result just passes
 * RESULT_OK up and finishes the activity. addColorToPallate copies a PaletteColor into one row of
 * the color table, and the harmony helpers turn up to three ColorPickers from the launching intent
 * into such rows for a given palette.
 */
package com.evvotec.android.screens.favourites;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvotec.android.R;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.model.Palette;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;

public class FavouritesPalettesFragment extends BaseFragment {

    private String TAG = "FavouritesPalettesFragment";
    FavouritesPalettesFragmentController mFavouritesPalettesFragmentController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getContainerView(getActivity(), R.layout.frag_my_favourites_main, TAG);
        initControllers();
        return rootView;
    }

    private void initControllers() {
        mFavouritesPalettesFragmentController = new FavouritesPalettesFragmentController(this);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results with one of the controller's two request codes are handled;
        // cancelled or other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == FavouritesPalettesFragmentController.REQUEST_CODE_ADD_PALLETE) {
            String paletteName = data.getExtras().getString("type_pallete_name");
            // Each write opens its own helper and writable database, then closes it once its
            // single insert is done.
            ClientDBHelper mDbHelper = new ClientDBHelper(getActivity());
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", paletteName);
            // Only the name column is given, so the other columns take whatever the table defines;
            // insert returns -1 rather than throwing if the row cannot be added.
            db.insert("palette", null, values);
            db.close();
            // The list is refreshed only after the insert has been written and the database
            // closed.
            mFavouritesPalettesFragmentController.updateListView();
        } else if (resultCode == Activity.RESULT_OK && requestCode == FavouritesPalettesFragmentController.REQUEST_CODE_SELECT_COLOR) {
            // Passes success on to the activity's caller and closes this screen.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
    
    public void addColorToPallate(PaletteColor paletteColor) {
        ClientDBHelper mDbHelper = new ClientDBHelper(getActivity());
        // Get the database. If it does not exist, this is where it will
        // also be created.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each field maps to a color-table column by name; for example, stripe goes to stripeName
        // and fandeck goes to fandeckName.
        values.put("palette_id", paletteColor.pallateId);
        values.put("color_name", paletteColor.name);
        values.put("color_code", paletteColor.code);
        values.put("rgb", paletteColor.rgb);
        values.put("color_id", paletteColor.colorId);
        values.put("lrv", paletteColor.lrv);
        values.put("lab_l", paletteColor.labL);
        values.put("lab_a", paletteColor.labA);
        values.put("lab_b", paletteColor.labB);
        values.put("cmyk_c", paletteColor.cmykC);
        values.put("cmyk_m", paletteColor.cmykM);
        values.put("cmyk_y", paletteColor.cmykY);
        values.put("cmyk_k", paletteColor.cmykK);
        values.put("stripeName", paletteColor.stripe);
        values.put("fandeckId", paletteColor.fandeckId);
        values.put("fandeckName", paletteColor.fandeck);
        values.put("custom", paletteColor.custom);
        db.insert("color", null, values);
        db.close();
    }


    /**
     * Adds the three intent pickers to the palette in top, bottom-left, bottom-middle order, then
     * finishes the activity.
     */
    private void addHarmonyColour(Palette pallete) {
        ColorPicker harmonyTopColorPicker = (ColorPicker) getActivity().getIntent().getExtras().getSerializable("harmony_top_color_view");
        ColorPicker harmonyBottomLeftColorPicker = (ColorPicker) getActivity().getIntent().getExtras().getSerializable("harmony_bottom_left_color_view");
        ColorPicker harmonyBottomMiddleColorPicker = (ColorPicker) getActivity().getIntent().getExtras().getSerializable("harmony_bottom_middle_color_view");
        
        addHarmonyColorToPallate(harmonyTopColorPicker, pallete);
        addHarmonyColorToPallate(harmonyBottomLeftColorPicker, pallete);
        addHarmonyColorToPallate(harmonyBottomMiddleColorPicker, pallete);
        
        getActivity().finish();
    }


    private void addHarmonyColorToPallate(ColorPicker colorPicker, Palette pallete) {
        PaletteColor color = new PaletteColor();
        color.pallateId = pallete._id;
        // A missing picker adds no row, so one call adds between zero and three colours; fields
        // not copied here, such as lrv and the lab and cmyk values, keep their defaults.
        if (colorPicker != null) {
            color.code = colorPicker.color_code;
            color.colorId = colorPicker.color_id;
            color.name = colorPicker.color_name;
            color.rgb = colorPicker.color_value;
            color.fandeckId = colorPicker.fandeck_id;
            color.fandeck = colorPicker.fandeck_name;
            color.stripe = colorPicker.strip_name;
            addColorToPallate(color);
        }
    }
}
