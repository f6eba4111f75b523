/*
 * Drives the favourites palette list screen: it loads the palette table into a list adapter and
 * reacts to taps on the list and the toolbar buttons. A tap on a palette does one of several
 * things, depending on what the launching intent carries: return the palette id to the caller,
 * confirm and delete it while the adapter is in edit mode, save the passed harmony colours or
 * single colour into it, or open that palette's colour list. New palettes are typed into an inline
 * panel and inserted straight into the database, after which updateListView rebuilds the adapter.
 * Each database access opens a fresh helper and closes the database before returning.
 */
package com.evvotec.android.screens.favourites;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.model.Palette;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.screens.activities.CapsureDeviceColorSelectionActivity;
import com.evvotec.android.screens.activities.PalleteColorListActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.favourites.adapter.FavouritesPalettesAdapter;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;
import com.evvotec.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller listens for item taps itself and is also the click listener for every button, so
 * one onClick method routes all button views.
 */
public class FavouritesPalettesFragmentController extends BaseController implements AdapterView.OnItemClickListener {

    private FavouritesPalettesFragment mFavouritesPalettesFragment;
    private ListView mPalleteListView;
    private List<Palette> mPalleteList = null;
    private FavouritesPalettesAdapter mFavouritesPalettesAdapter;

    private View btnSettings;
    private View btnAdd;
    private View btnCam;
    private View backBtn;
    /**
     * Set from the launching intent in the constructor. When true, a palette tap hands the chosen
     * id back to the caller instead of editing, filling or opening the palette.
     */
    public boolean isScreenToSelectPallete = false;
    /**
     * Request codes for activities started from here; REQUEST_CODE_SELECT_COLOR is used when a
     * palette's colour list is opened for a result.
     */
    public static int REQUEST_CODE_ADD_PALLETE = 100;
    public static int REQUEST_CODE_SELECT_COLOR = 101;

    public FavouritesPalettesFragmentController(BaseFragment baseFragment) {
        super(baseFragment);
        try {
            // If the intent has no extras bundle, getExtras returns null and this chain throws, so
            // the catch below leaves the flag false and the screen acts as a normal palette list.
            isScreenToSelectPallete = baseFragment.getActivity().getIntent().getExtras().getBoolean("key_select_pallete");
            if (isScreenToSelectPallete) {
                btnCam.setVisibility(View.GONE);
            }
        } catch (final Exception e) {
            isScreenToSelectPallete = false;
        }
    }

    @Override
    public void beforeInitialize(BaseFragment baseFragment) {
        // initViews and the other callbacks reach the fragment through this cast field, so this
        // must run before them.
        mFavouritesPalettesFragment = (FavouritesPalettesFragment) baseFragment;
    }

    @Override
    public void initViews(BaseFragment baseFragment) {
        mPalleteListView = (ListView) mFavouritesPalettesFragment.mRoot.findViewById(R.id.favourites_palettes_list_view);
        btnSettings = (View) mFavouritesPalettesFragment.mRoot.findViewById(R.id.deletePaletteButton);
        btnAdd = (View) mFavouritesPalettesFragment.mRoot.findViewById(R.id.addPaletteButton);
        // Toolbar buttons are fetched from the fragment by index. The camera button is
        // null-checked before use later on, so the screen still works when it is absent.
        btnCam = (CustomButton) mFavouritesPalettesFragment.getRightSideButtonAtIndex(4, true);
        backBtn = (CustomButton) mFavouritesPalettesFragment.getLeftSideButtonAtIndex(2, false);

        final PaletteColor color = (PaletteColor) mFavouritesPalettesFragment.getActivity().getIntent()
                .getSerializableExtra("color_info_object");
        // A passed colour means the screen was opened to file that colour into a palette, so it
        // shows a back button instead of the menu button.
        if (color == null) {
            mFavouritesPalettesFragment.showBackButton(false);
            mFavouritesPalettesFragment.showMenuButton(true);
        } else {
            mFavouritesPalettesFragment.showBackButton(true);
            mFavouritesPalettesFragment.showMenuButton(false);
        }
    }

    @Override
    public void afterInitViews() {
        // Fills mPalleteList from the database; the adapter built next wraps that same list and is
        // set on the list view.
        updateListView();
        mFavouritesPalettesAdapter = new FavouritesPalettesAdapter(mFavouritesPalettesFragment.getActivity(),
                mPalleteList);
        mPalleteListView.setAdapter(mFavouritesPalettesAdapter);

        if (null != btnCam) {
            String capsurStatus = mFavouritesPalettesFragment.getActivity().getString(R.string.set_capsure_status);
            // The camera button is hidden when the configured status string equals the turn-off
            // string, and is shown with the open icon otherwise.
            if (capsurStatus.equals(mFavouritesPalettesFragment.getActivity().getString(R.string.turn_off_capsure))) {
                btnCam.setVisibility(View.GONE);
            } else {
                btnCam.setVisibility(View.VISIBLE);
                btnCam.setBackgroundResource(R.drawable.selector_ic_open_capsure);
            }
        }
    }

    @Override
    public void initListeners() {
        // The back button listener is attached only when the camera button exists.
        if (null != btnCam) {
            btnCam.setOnClickListener(this);
            backBtn.setOnClickListener(this);
        }
        btnSettings.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        mPalleteListView.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Fields are matched by reference. The panel's cancel and done buttons are not kept in
        // fields, so they are matched by view id further down.
        if (v == (View) btnSettings) {
            mFavouritesPalettesAdapter.toggleEditMode();
        } else if (v == btnAdd) {
            View createPalleteView = (View) mFavouritesPalettesFragment.mRoot.findViewById(R.id.createPaletteView);
            createPalleteView.setVisibility(View.VISIBLE);
            // These listeners are attached each time the panel opens, so they are in place before
            // the first cancel or done tap.
            createPalleteView.findViewById(R.id.cancelNewPaletteButton).setOnClickListener(this);
            createPalleteView.findViewById(R.id.doneNewPaletteButton).setOnClickListener(this);
        } else if (v == btnCam) {
            Intent intent = new Intent(mFavouritesPalettesFragment.getActivity(),
                    CapsureDeviceColorSelectionActivity.class);
            mFavouritesPalettesFragment.startActivity(intent);
        } else if (v == backBtn) {
            mFavouritesPalettesFragment.getActivity().finish();
        } else if (v.getId() == R.id.cancelNewPaletteButton) {
            mFavouritesPalettesFragment.mRoot.findViewById(R.id.createPaletteView).setVisibility(View.GONE);
            CommonUtils.hideSoftKeyboard(mFavouritesPalettesFragment.getActivity());
        } else if (v.getId() == R.id.doneNewPaletteButton) {

            View createPalleteView = (View) mFavouritesPalettesFragment.mRoot.findViewById(R.id.createPaletteView);
            final EditText nameEditText = (EditText) createPalleteView.findViewById(R.id.paletteNameEditText);
            // An empty name is ignored by addPalette, but the panel is still cleared, hidden and
            // the keyboard dismissed.
            addPalette(nameEditText.getText().toString());
            nameEditText.setText("");
            createPalleteView.setVisibility(View.GONE);
            CommonUtils.hideSoftKeyboard(mFavouritesPalettesFragment.getActivity());
        }
    }

    /**
     * Inserts a palette row with only its name set, then reloads the list so the new palette shows
     * up with edit mode kept as it was.
     */
    private void addPalette(String paletteName) {
        if (StringUtil.isEmpty(paletteName))
            return;
        ClientDBHelper dbHelper = new ClientDBHelper(mFavouritesPalettesFragment.getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", paletteName);
        Integer palleteId = (int) db.insert("palette", null, values);
        db.close();
        updateListView();
    }

    /**
     * Rebuilds mPalleteList from every palette row, reading column 0 as the id and column 1 as the
     * name, then puts a new adapter on the list view. Rows whose id is zero or less are dropped;
     * for example rows (3, "Kitchen") and (0, "x") give a one-item list.
     */
    public void updateListView() {
        // READ from DB
        ClientDBHelper dbHelper = new ClientDBHelper(mFavouritesPalettesFragment.getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM palette", null);

        mPalleteList = new ArrayList<Palette>();
        Palette pallete = null;
        while (cursor.moveToNext()) {
            pallete = new Palette();
            pallete._id = Integer.parseInt(cursor.getString(0));
            pallete.name = cursor.getString(1);
            if (pallete._id != null && pallete._id > 0) {
                mPalleteList.add(pallete);
            }
        }

        cursor.close();
        db.close();
        // Edit mode is held by the adapter, so it is read before the adapter is replaced and then
        // restored with a single toggle on the new one.
        Boolean isEditModeEnabled = false;
        if (mFavouritesPalettesAdapter != null) {
            isEditModeEnabled = mFavouritesPalettesAdapter.isEditModeEnabled();
        }
        mFavouritesPalettesAdapter = new FavouritesPalettesAdapter(mFavouritesPalettesFragment.getActivity(),
                mPalleteList);
        mPalleteListView.setAdapter(mFavouritesPalettesAdapter);
        if (isEditModeEnabled) {
            mFavouritesPalettesAdapter.toggleEditMode();
        }

        // With no palettes there is nothing to edit, so the edit toggle button is disabled.
        if (mPalleteList.size() == 0) {
            btnSettings.setEnabled(false);
        } else {
            btnSettings.setEnabled(true);
        }
    }

    /**
     * Removes the palette row with this id. It does not refresh the list; the caller reloads
     * afterwards.
     */
    private void deletePallete(Integer paletteId) {
        ClientDBHelper dbHelper = new ClientDBHelper(mFavouritesPalettesFragment.getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("palette", "_id=" + paletteId, null);
        db.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection mode is checked before every other mode, including edit mode.
        if (isScreenToSelectPallete) {
            Palette p = (Palette) parent.getItemAtPosition(position);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("key_selected_pallete", p._id);
            mFavouritesPalettesFragment.getActivity().setResult(Activity.RESULT_OK, resultIntent);
            mFavouritesPalettesFragment.getActivity().finish();
            return;
        }
        // All the mode extras are read up front; the branches below choose by which of them are
        // present.
        ColorPicker harmonyTopColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent()
                .getSerializableExtra("harmony_top_color_view");
        ColorPicker harmonyBottomLeftColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent()
                .getSerializableExtra("harmony_bottom_left_color_view");
        ColorPicker harmonyBottomMiddleColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent()
                .getSerializableExtra("harmony_bottom_middle_color_view");
        PaletteColor color = (PaletteColor) mFavouritesPalettesFragment.getActivity().getIntent()
                .getSerializableExtra("color_info_object");

        final Palette palette = (Palette) parent.getItemAtPosition(position);
        if (mFavouritesPalettesAdapter.isEditModeEnabled()) {
            // In edit mode a tap only asks for confirmation. The palette is deleted and the list
            // reloaded only when the positive button is pressed; any other button leaves it
            // unchanged.
            CommonUtils
                    .createAlertDialog(mFavouritesPalettesFragment.getActivity(),
                            mFavouritesPalettesFragment.getString(R.string.alert_confirm),
                            mFavouritesPalettesFragment.getString(R.string.alert_yes_pallete_message),
                            mFavouritesPalettesFragment.getString(R.string.button_ok),
                            mFavouritesPalettesFragment.getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        deletePallete(palette._id);
                                        updateListView();
                                    }
                                }
                            }).show();
        } else if (harmonyTopColor != null || harmonyBottomLeftColor != null || harmonyBottomMiddleColor != null) {
            // Any one harmony colour extra is enough for this branch; addHarmonyColour skips the
            // ones that are null.
            addHarmonyColour(palette);
        } else {
            if (color == null) {
                Intent i = new Intent(mFavouritesPalettesFragment.getActivity(), PalleteColorListActivity.class);
                i.putExtra("selected_pallete_id", palette._id);
                i.putExtra("selected_pallete_name", palette.name);
                // When this screen was launched with the ACTION_FOR_RESULT action, the colour list
                // is started for a result under REQUEST_CODE_SELECT_COLOR; otherwise it is started
                // plainly.
                if ("ACTION_FOR_RESULT".equals(mFavouritesPalettesFragment.getActivity().getIntent().getAction())) {
                    Intents.startActivityForResult(mFavouritesPalettesFragment, i, REQUEST_CODE_SELECT_COLOR);
                } else {
                    mFavouritesPalettesFragment.startActivity(i);
                }
            } else {
                // The passed colour object gets the palette id before any check, because it is the
                // object addColorToPallate writes.
                color.pallateId = palette._id;
                // The palette named by the favourite_capsure string does not take colours added
                // here. A message is shown, and the screen stays open so another palette can be
                // picked.
                if (palette.name.equals(mFavouritesPalettesFragment.getString(R.string.favourite_capsure))) {
                    ArrayList<Message> mBox = new ArrayList<Message>();
                    Message box = new Message();
                    box.message1 = mFavouritesPalettesFragment.getString(R.string.alert_adding_color_to_capsure);
                    mBox.add(box);
                    mFavouritesPalettesFragment.showMessageBox(mBox);
                    return;
                } else {
                    // A colour counts as a duplicate when the palette already holds a row with the
                    // same color_id. Only a new colour is written, after which the screen closes;
                    // a duplicate gets a message and the screen stays.
                    if (!isColorAvailable(color.colorId, palette._id)) {
                        addColorToPallate(color);
                        mFavouritesPalettesFragment.getActivity().finish();
                    } else {
                        ArrayList<Message> mBox = new ArrayList<Message>();
                        Message box = new Message();
                        box.message1 = mFavouritesPalettesFragment.getString(R.string.alert_color_added_already);
                        mBox.add(box);
                        mFavouritesPalettesFragment.showMessageBox(mBox);
                    }
                }

            }

        }
    }

    /**
     * Writes one colour row under color.pallateId, mapping each colour field to its column.
     * SQLiteDatabase.insert returns -1 on failure, so the success toast appears only for a stored
     * row. No duplicate check is done here; callers run isColorAvailable first.
     */
    public void addColorToPallate(PaletteColor color) {
        ClientDBHelper dbHelper = new ClientDBHelper(mFavouritesPalettesFragment.getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("palette_id", color.pallateId);
        values.put("color_name", color.name);
        values.put("color_code", color.code);
        values.put("rgb", color.rgb);
        values.put("color_id", color.colorId);
        values.put("lrv", color.lrv);
        values.put("lab_l", color.labL);
        values.put("lab_a", color.labA);
        values.put("lab_b", color.labB);
        values.put("cmyk_c", color.cmykC);
        values.put("cmyk_m", color.cmykM);
        values.put("cmyk_y", color.cmykY);
        values.put("cmyk_k", color.cmykK);
        values.put("stripeName", color.stripe);
        values.put("fandeckId", color.fandeckId);
        values.put("fandeckName", color.fandeck);
        values.put("custom", color.custom);
        Long palleteId = db.insert("color", null, values);
        if (palleteId != -1) {
            Toast.makeText(mFavouritesPalettesFragment.getActivity(),
                    mFavouritesPalettesFragment.getString(R.string.alert_added_color_sucessfully), Toast.LENGTH_LONG)
                    .show();
        }
        db.close();
    }

    /**
     * Returns true when the color table has at least one row with both this palette_id and this
     * color_id, for example palette 4 already holding colour 17. A null cursor gives false.
     */
    private Boolean isColorAvailable(Integer colorId, Integer paletteId) {
        Boolean isAvailable = false;

        // READ from DB
        ClientDBHelper dbHelper = new ClientDBHelper(mFavouritesPalettesFragment.getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM color where palette_id=" + paletteId + " and color_id="
                + colorId, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isAvailable = true;
            }
            cursor.close();
        }

        db.close();
        return isAvailable;
    }

    /**
     * Saves up to three harmony colours into the palette, then closes the screen whatever each
     * save did. getExtras is non-null here because onItemClick calls this only after finding at
     * least one of these extras.
     */
    private void addHarmonyColour(final Palette palette) {
        ColorPicker harmonyTopColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent().getExtras()
                .getSerializable("harmony_top_color_view");
        ColorPicker harmonyBottomLeftColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent()
                .getExtras().getSerializable("harmony_bottom_left_color_view");
        ColorPicker harmonyBottomMiddleColor = (ColorPicker) mFavouritesPalettesFragment.getActivity().getIntent()
                .getExtras().getSerializable("harmony_bottom_middle_color_view");
        addHarmonyColorToPallate(harmonyTopColor, palette);
        addHarmonyColorToPallate(harmonyBottomLeftColor, palette);
        addHarmonyColorToPallate(harmonyBottomMiddleColor, palette);
        mFavouritesPalettesFragment.getActivity().finish();
    }

    /**
     * Builds a PaletteColor from a harmony picker and stores it unless the palette already has it,
     * showing a toast in that case; a null picker is skipped without notice. Only code, id, name,
     * rgb, fandeck and stripe are copied, so the LRV, LAB, CMYK and custom columns get whatever a
     * new PaletteColor holds.
     */
    private void addHarmonyColorToPallate(ColorPicker hColor, Palette palette) {
        PaletteColor color = new PaletteColor();
        color.pallateId = palette._id;
        if (hColor != null) {
            color.code = hColor.color_code;
            color.colorId = hColor.color_id;
            color.name = hColor.color_name;
            color.rgb = hColor.color_value;
            color.fandeckId = hColor.fandeck_id;
            color.fandeck = hColor.fandeck_name;
            color.stripe = hColor.strip_name;
            if (!isColorAvailable(color.colorId, palette._id)) {
                addColorToPallate(color);
            } else {
                Toast.makeText(mFavouritesPalettesFragment.getActivity(),
                        mFavouritesPalettesFragment.getString(R.string.alert_color_added_already), Toast.LENGTH_LONG)
                        .show();
            }

        }
    }
}
