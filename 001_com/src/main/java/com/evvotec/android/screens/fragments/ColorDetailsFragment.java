/*
 * Shows one paint color full screen with its name, code and fandeck, and offers actions on it:
 * saving it to a palette, sharing a rendered image, opening complementary colors, impressions or
 * paint screens, and sending an order request to a web service. The color comes from
 * getActiveColor; onViewCreated reads it and showColor paints it, picking text and icon tints to
 * match. The favorites button starts a loader whose palettes, plus one extra "create new" row,
 * fill a list panel; picking a row either writes the color into that palette or opens the panel
 * for naming a new one. Panel visibility is mirrored in the palette_layout_visible user
 * preference, which showDialogPanel reads before it shows the list. Palettes and colors are
 * written straight to the local SQLite database.
 */
package com.evvotec.android.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.database.client.ClientProvider;
import com.evvotec.android.database.model.PaletteColor;
import com.evvotec.android.loaders.PaletteLoader;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.activities.ComplementaryColorsActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.adapters.PaletteCursorAdapter;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.StringUtil;
import com.evvotec.android.webservice.WebServiceManager;

public class ColorDetailsFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two overlay panels that replace each other: the palette list and the new palette form.
     * showDialogPanel and hideDialogPanels walk this array.
     */
    private static final int[] DIALOG_PANELS = new int[]{R.id.paletteLayout, R.id.createPaletteLayout};

    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Static, so one value is shared by every instance of the fragment; create sets it, share
     * resets it to the current activity, and share_2 uses it to render and store the image.
     */
    private static Context context;
    private static final String TAG = "ColorDetailsFragment";

    /**
     * Stores the context in the static field before returning a fresh fragment.
     */
    public static ColorDetailsFragment create(Context context) {
        ColorDetailsFragment.context = context;
        return new ColorDetailsFragment();
    }

    private View mColorActionsBar;
    private ImageView mImpressionBtn, mComplementaryBtn, mPaintBtn, mShareBtn, mOrderBtn, mFavoritesBtn;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when there is no activity; showColor returns early on null.
        final ColorPicker color = getActiveColor();

        mColorActionsBar = findView(R.id.colorActionsBar);
        mFavoritesBtn = (ImageView) findView(R.id.favoritesButton);
        mComplementaryBtn = (ImageView) findView(R.id.complementaryColorsButton);
        mImpressionBtn = (ImageView) findView(R.id.impressionsButton);
        mPaintBtn = (ImageView) findView(R.id.paintButton);
        mShareBtn = (ImageView) findView(R.id.shareButton);
        mOrderBtn = (ImageView) findView(R.id.orderButton);

        showColor(color);

        mOrderBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mFavoritesBtn.setOnClickListener(this);
        mComplementaryBtn.setOnClickListener(this);
        mImpressionBtn.setOnClickListener(this);
        mPaintBtn.setOnClickListener(this);

        findView(R.id.cancelNewPaletteButton).setOnClickListener(this);
        findView(R.id.doneNewPaletteButton).setOnClickListener(this);

        ((TextView) findView(R.id.paletteNameEditText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves. The event is null when a soft keyboard sends the
                // action and is an ACTION_UP for the release of a hardware key, so the key-down
                // half is ignored. Returning true consumes every action, not only Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        onClick(findView(R.id.doneNewPaletteButton));
                    }
                }

                return true;
            }
        });

        // Colors from the virtual fandeck can be neither favorited nor shared.
        if (color.isFromVirtualFandeck()) {
            mFavoritesBtn.setVisibility(View.GONE);
            mShareBtn.setVisibility(View.GONE);
        }

        // The order button is made visible only when the DispenserButtonEnabled key exists at all,
        // whatever its value; otherwise it keeps the visibility set by the layout. Any exception
        // is reported to Crashlytics instead of ending the screen.
        SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
        try {
            if (prefs.contains("DispenserButtonEnabled") && mOrderBtn != null) {
                mOrderBtn.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Override
    public void onPause() {
        // Saves whether the palette list is open, so that showDialogPanel can decide whether to
        // reopen it when the loader delivers again.
        final UserSharedPreferences userPrefs = UserSharedPreferences.getInstance(getContext());
        userPrefs.putBoolean("palette_layout_visible", isDialogPanelVisible(R.id.paletteLayout));

        super.onPause();
    }

    @Override
    protected ColorPicker getActiveColor() {
        // Prefers a ColorPicker passed in the host activity's intent under COLOR_PICKER_EXTRA and
        // falls back to the base fragment's color; returns null when there is no activity or
        // intent.
        if (getActivity() != null && getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            ColorPicker pickerObject = (ColorPicker) intent.getSerializableExtra("COLOR_PICKER_EXTRA");
            if (pickerObject != null) {
                return pickerObject;
            } else {
                return super.getActiveColor();
            }
        } else {
            return null;
        }
    }

    /**
     * Sets the background to the color's ARGB value, fills the name, code and fandeck lines
     * according to the intent flag, and tints every text and icon for contrast.
     */
    private void showColor(ColorPicker color) {
        if (color == null) {
            return;
        }

        if (getView() != null) {
            getView().setBackgroundColor(CommonUtils.getARGB(color));
        }

        boolean isColorLight = CommonUtils.isColorLight(color);

        boolean isShowColorNameInDetails = false;

        // The extra defaults to true, but without an activity or intent the flag stays false, and
        // the name, code and fandeck lines are all hidden.
        if (getActivity() != null && getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            isShowColorNameInDetails = intent.getBooleanExtra("KEY_SHOW_COLOR_NAME_IN_DETAILS", true);
        }

        TextView colorNameTextView = findTextView(R.id.colorNameTextView);
        if (!isShowColorNameInDetails) {
            colorNameTextView.setVisibility(View.GONE);
        } else {
            colorNameTextView.setVisibility(!StringUtil.isEmpty(color.color_name) ? View.VISIBLE : View.GONE);
            colorNameTextView.setText(color.color_name);
        }

        TextView colorCodeTextView = findTextView(R.id.colorCodeTextView);
        if (!isShowColorNameInDetails) {
            colorCodeTextView.setVisibility(View.GONE);
        } else {
            colorCodeTextView.setVisibility(View.GONE);
            // The code is shown only when it is non-empty and either differs from the name or
            // dont_show_code_when_equals_name is false. Example: name and code both "A12" with
            // that flag true leaves the code hidden, so only the name line shows.
            if (!StringUtil.isEmpty(color.color_code) && (!color.color_code.equals(color.color_name) || !getResources().getBoolean(R.bool.dont_show_code_when_equals_name))) {
                colorCodeTextView.setVisibility(!StringUtil.isEmpty(color.color_code) ? View.VISIBLE : View.GONE);
                colorCodeTextView.setText(color.color_code);
            }
        }

        // When neither name nor code is visible, the whole info block is removed so no empty box
        // sits over the color.
        if (colorNameTextView.getVisibility() == View.GONE && colorCodeTextView.getVisibility() == View.GONE) {
            findView(R.id.colorInfoLayout).setVisibility(View.GONE);
        }

        TextView fandeckNameTextView = findTextView(R.id.fandeckNameTextView);
        if (!isShowColorNameInDetails) {
            fandeckNameTextView.setVisibility(View.GONE);
        } else {
            fandeckNameTextView.setVisibility(!StringUtil.isEmpty(color.fandeck_name) ? View.VISIBLE : View.GONE);
            fandeckNameTextView.setText(color.fandeck_name);
        }

        // isColorLight chooses tints that contrast with the background, so a light color gets
        // tints that stay readable on it.
        CommonUtils.setTextViewColor(colorNameTextView, isColorLight);
        CommonUtils.setTextViewColor(colorCodeTextView, isColorLight);
        CommonUtils.setTextViewColor(fandeckNameTextView, isColorLight);
        CommonUtils.setTextViewColor(findTextView(R.id.selectPaletteTextView), isColorLight);
        CommonUtils.setTextViewColor(findTextView(R.id.enterPaletteNameTextView), isColorLight);

        CommonUtils.setImageViewColor(mComplementaryBtn, isColorLight);
        CommonUtils.setImageViewColor(mImpressionBtn, isColorLight);
        CommonUtils.setImageViewColor(mPaintBtn, isColorLight);
        CommonUtils.setImageViewColor(mFavoritesBtn, isColorLight);
        CommonUtils.setImageViewColor(mShareBtn, isColorLight);
        CommonUtils.setImageViewColor(mOrderBtn, isColorLight);

        // Repeats the virtual fandeck rule, so the favorites button is also set correctly whenever
        // showColor runs.
        findView(R.id.favoritesButton).setVisibility(color.isFromVirtualFandeck() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.orderButton) {
            order();

        } else if (id == R.id.shareButton) {
            share();

        } else if (id == R.id.favoritesButton) {
            // The button toggles. An open list is closed. If the new palette form is open, the tap
            // does nothing. Otherwise the preference is set to true first, so that showDialogPanel
            // does not skip the list, and then the loader is started.
            if (isDialogPanelVisible(R.id.paletteLayout)) {
                hideDialogPanels();

            } else if (!isDialogPanelVisible(R.id.createPaletteLayout)) {
                final UserSharedPreferences userPrefs = UserSharedPreferences.getInstance(getContext());
                userPrefs.putBoolean("palette_layout_visible", true);

                final LoaderManager loaderManager = LoaderManager.getInstance(this);
                // initLoader reuses an existing loader with this id, so later taps receive its
                // current cursor through onLoadFinished again.
                loaderManager.initLoader(R.id.palette_loader, null, this);
            }

        } else if (id == R.id.cancelNewPaletteButton) {
            hideDialogPanels();
            CommonUtils.hideSoftKeyboard(getActivity());

        } else if (id == R.id.doneNewPaletteButton) {
            // An empty name leaves both panels open and only hides the keyboard.
            String paletteName = findTextView(R.id.paletteNameEditText).getText().toString();
            if (!StringUtil.isEmpty(paletteName)) {
                // Creates the palette first, then stores the active color under the new row id.
                int idPalette = createPalette(paletteName);

                addHarmonyColorToPalette(getActiveColor(), idPalette);
                hideDialogPanels();
            }
            CommonUtils.hideSoftKeyboard(getActivity());

        } else if (id == R.id.complementaryColorsButton) {
            hideDialogPanels();
            // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target activity already in the
            // task and finishes the activities above it.
            startActivity(
                    new Intent(getActivity(), ComplementaryColorsActivity.class)
                            .putExtra("color_info_object", getActiveColor())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            );

        } else if (id == R.id.impressionsButton) {
            hideDialogPanels();
            startActivity(
                    new Intent(getActivity(), ImpressionsActivity.class)
                            .putExtra("color_details", getActiveColor())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            );

        } else if (id == R.id.paintButton) {
            hideDialogPanels();
            // The paint screen is started without any color extra.
            startActivity(
                    new Intent(getActivity(), PaintActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            );
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PaletteLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A row with id -1 is added after the loaded palettes, so the list always ends with the
        // create new favorite entry; paletteClickListener recognises that entry by its id.
        MatrixCursor mc = new MatrixCursor(PaletteLoader.PROJECTION);
        mc.addRow(new String[]{"-1", getString(R.string.create_new_favorite)});

        cursor = new MergeCursor(new Cursor[]{cursor, mc});

        ListView palettesList = (ListView) findView(R.id.paletteListView);
        palettesList.setAdapter(new PaletteCursorAdapter(getActivity(), cursor));
        palettesList.setOnItemClickListener(paletteClickListener);

        // showDialogPanel skips the list if the preference says it was closed, so a reload after
        // hideDialogPanels does not open it again.
        showDialogPanel(R.id.paletteLayout);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Shows panelId and hides the other panel, but leaves the palette list untouched while
     * palette_layout_visible is false. Example: showDialogPanel(createPaletteLayout) with the
     * preference true hides the list and shows the form; with it false, only the form changes.
     */
    private void showDialogPanel(int panelId) {
        for (final int dialogPanelId : DIALOG_PANELS) {
            if (dialogPanelId == R.id.paletteLayout) {
                final UserSharedPreferences userPrefs = UserSharedPreferences.getInstance(getContext());
                if (!userPrefs.getBoolean("palette_layout_visible", true)) {
                    continue;
                }
            }

            findView(dialogPanelId).setVisibility(dialogPanelId == panelId ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDialogPanels() {
        // A closed list stays closed when the palette loader delivers again.
        UserSharedPreferences.getInstance(getContext()).putBoolean("palette_layout_visible", false);
        for (final int dialogPanelId : DIALOG_PANELS) {
            findView(dialogPanelId).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the view's current visibility, not the stored preference.
     */
    private boolean isDialogPanelVisible(int panelId) {
        return findView(panelId).getVisibility() == View.VISIBLE;
    }

    /**
     * Inserts a palette row holding only its name and returns the new row id.
     * SQLiteDatabase.insert returns -1 on failure, and the cast to int keeps that -1.
     */
    private int createPalette(String paletteName) {
        final SQLiteDatabase db = new ClientDBHelper(getActivity()).getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("name", paletteName);

        final int paletteId = (int) db.insert("palette", null, cv);

        db.close();
        // The palette list's loader watches the provider's URI; this insert bypasses the provider.
        getActivity().getContentResolver().notifyChange(ClientProvider.PALETTES_URI, null);

        return paletteId;
    }

    /**
     * Copies the picker's fields into a PaletteColor and inserts it unless that color id is
     * already in the palette, in which case a toast says so. Returns true only when the insert
     * path is taken, which tells callers to close the panels; a null color returns false with no
     * message.
     */
    private boolean addHarmonyColorToPalette(ColorPicker color, int paletteId) {
        PaletteColor newColor = new PaletteColor();
        newColor.pallateId = paletteId;

        if (color != null) {
            newColor.code = color.color_code;
            newColor.colorId = color.color_id;
            newColor.name = color.color_name;
            newColor.rgb = color.color_value;
            newColor.fandeckId = color.fandeck_id;
            newColor.fandeck = color.fandeck_name;
            newColor.stripe = color.strip_name;

            if (!isColorAvailable(newColor.colorId, paletteId)) {

                addColorToPalette(newColor);
                return true;
            } else {
                Toast.makeText(getActivity(), getString(R.string.alert_color_added_already), Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    private AdapterView.OnItemClickListener paletteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // The extra "-1" row opens the new palette panel
            if (id == -1) {
                showDialogPanel(R.id.createPaletteLayout);
            } else if (addHarmonyColorToPalette(getActiveColor(), (int) id)) {
                hideDialogPanels();
            }
        }
    };


    /**
     * Writes every PaletteColor field into one row of the color table; addHarmonyColorToPalette
     * does not set the LRV, Lab, CMYK and custom fields, so those keep whatever values
     * PaletteColor starts with. The success toast appears only when insert returns a row id rather
     * than -1.
     */
    public void addColorToPalette(PaletteColor color) {
        final SQLiteDatabase db = new ClientDBHelper(getActivity()).getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("palette_id", color.pallateId);
        cv.put("color_name", color.name);
        cv.put("color_code", color.code);
        cv.put("rgb", color.rgb);
        cv.put("color_id", color.colorId);
        cv.put("lrv", color.lrv);

        cv.put("lab_l", color.labL);
        cv.put("lab_a", color.labA);
        cv.put("lab_b", color.labB);

        cv.put("cmyk_c", color.cmykC);
        cv.put("cmyk_m", color.cmykM);
        cv.put("cmyk_y", color.cmykY);
        cv.put("cmyk_k", color.cmykK);

        cv.put("stripeName", color.stripe);
        cv.put("fandeckId", color.fandeckId);
        cv.put("fandeckName", color.fandeck);
        cv.put("custom", color.custom);

        if (db.insert("color", null, cv) != -1) {
            Toast.makeText(getActivity(), getString(R.string.alert_added_color_sucessfully), Toast.LENGTH_LONG).show();
        }

        db.close();
    }

    /**
     * Returns true when the color table already has a row with this palette id and color id; the
     * two values are joined into the SQL text directly.
     */
    private Boolean isColorAvailable(Integer colorId, Integer palleteID) {
        Boolean result = false;
        SQLiteDatabase dB = new ClientDBHelper(getActivity()).getReadableDatabase();
        Cursor c = dB.rawQuery("SELECT  * FROM color where palette_id=" + palleteID + " and color_id=" + colorId, null);
        if (c != null) {
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
        }
        dB.close();
        return result;
    }

    /**
     * On API 23 and later, when write storage permission is missing, asks the activity for it with
     * request code PERMISSION_WRITE_EXTERNAL_STORAGE and stops. The image is rendered here only
     * when the permission is already held or on older platforms.
     */
    private void share() {
        // The screen that shares asks for the permission, not the last one that was created.
        context = getActivity();
        if (Build.VERSION.SDK_INT >= 23) {
            if (context != null
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Show the permission request
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
                return;
            }
        }
        share_2();
    }

    /**
     * Renders the fragment's view to a 1024 by 1024 bitmap, adds the sharing logo, stores the
     * result in the media store and offers the returned URI to a chooser. A null bitmap or a null
     * path from insertImage becomes an exception, so every failure ends in the same Crashlytics
     * report and error toast.
     */
    public void share_2() {
        mColorActionsBar.setVisibility(View.GONE);
        mColorActionsBar.setVisibility(View.VISIBLE);

        try {
            Bitmap renderedImage = CommonUtils.bitmapFromView(context, getView(), 1024, 1024);
            renderedImage = CommonUtils.applySharingLogo(context, renderedImage);
            String path = null;
            if (renderedImage != null) {
                path = MediaStore.Images.Media.insertImage(context.getContentResolver(), renderedImage, "", null);
            }

            if (path == null) {
                throw new Exception("ColorDetailsFragment.java share_2 : MediaStore.Images.Media.insertImage no image");
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            startActivity(Intent.createChooser(shareIntent, "Share to"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getActivity(), getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
        }
    }

    // Alert dialog on Reset Failed
    private void alertOnUnsuccessfulOrder() {
        // Shows the reset failed message with a single OK button that only closes the dialog.
        CommonUtils.hideSoftKeyboard(getActivity());
        CommonUtils.createAlertDialog(getActivity(), null, getString(R.string.alert_reset_failed),
                getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).show();
    }

    // Alert dialog on Reset Successful
    private void alertOnSuccessfulOrder() {
        // Shows the reset successful message with a single OK button that only closes the dialog.
        CommonUtils.hideSoftKeyboard(getActivity());
        CommonUtils.createAlertDialog(getActivity(), null, getString(R.string.alert_reset_successful),
                getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_color_details;
    }

    /**
     * Calls the resetFromApp endpoint off the main thread, with the app id as a query parameter,
     * and shows a progress bar while it runs.
     */
    private class OrderCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            CustomProgressbar.showProgressBar(getActivity(), false);
        }

        @Override
        protected String doInBackground(String... data) {
            // Stays empty when the request throws, and onPostExecute treats an empty response as a
            // failed order.
            String response = "";
            try {
                String appId = "?appId=" + WhiteLabelApplication.getInstance().getAppId();
                String API = "/registeredUsers/resetFromApp";
                response = WebServiceManager.getInstance(getActivity())
                        .getOrderCheckResponse(getActivity().getResources().getString(R.string.login_url) + API + appId);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            CustomProgressbar.hideProgressBar();
            // A screen left while the request ran has no activity to show the answer on.
            if (!isAdded()) {
                return;
            }
            if (result != null) {
                // Success depends only on whether the response text contains 200 anywhere.
                // Example: the empty string from a failed request gives the failure alert. Only a
                // null response shows the generic application error.
                if (!result.contains("200")) {
                    alertOnUnsuccessfulOrder();
                } else {
                    alertOnSuccessfulOrder();
                }
            } else {
                Toast.makeText(getActivity(), R.string.alert_on_application_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Order Dispenser button
    private void order() {
        // Without an activity or a network, only an alert is shown and no request is made.
        if (getActivity() != null && CommonUtils.isNetworkAvailable(getActivity())) {
            new OrderCheckTask().execute();
        } else {
            CommonUtils.createAlertDialog(getActivity(), null, getString(R.string.alert_on_network_not_available),
                    getString(R.string.button_ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
        }
    }
}
