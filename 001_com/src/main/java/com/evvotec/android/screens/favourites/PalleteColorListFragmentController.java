/*
 * Shows the colours saved under one palette, lets the user delete them or open one, and shares the
 * whole palette as images. The base controller drives setup: beforeInitialize keeps the fragment,
 * initViews finds the views, afterInitViews loads the rows for the intent's "selected_pallete_id",
 * and initListeners wires the clicks. mColorsList and mColorAdapter are the state every handler
 * shares, and a confirmed delete replaces both. Sharing runs GeneratePalleteColors, which draws
 * one JPEG-named file per colour in the background and then hands the paths to
 * startMailClientWithAttachment on the main thread.
 */
package com.evvotec.android.screens.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.svenkapudija.imageresizer.utils.ImageWriter;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.customviews.share.ShareView;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.screens.activities.ColorDetailsActivity;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.favourites.adapter.PalleteColorAdapter;
import com.evvotec.android.screens.favourites.bean.ColorDetail;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller which takes care of {@link PalleteColorListFragment} UI logic.
 * 
 */
public class PalleteColorListFragmentController extends BaseController
        implements AdapterView.OnItemClickListener {

    /** List view element */
    private ListView mPalleteColorListView;

    /**
     * Set in beforeInitialize; every later method reads the root view, activity and strings
     * through it, so beforeInitialize must run first.
     */
    private PalleteColorListFragment mPalleteColorListFragment;
    /**
     * Rows of the current palette, newest first; replaced after each confirmed delete and read by
     * the share task.
     */
    private List<ColorDetail> mColorsList;
    private PalleteColorAdapter mColorAdapter;
    private View mShareBtn, mDeleteBtn;
    /**
     * Holds the social buttons. Only the email button gets a listener, and the greyed twitter and
     * facebook buttons are left without one.
     */
    private ShareView mShareView;

    /**
     * Public constructor.
     * 
     * @param fragment single instance of {@link PalleteColorListFragment}
     *            fragment controlled by this controller
     */
    public PalleteColorListFragmentController(BaseFragment fragment) {
        // The base constructor is expected to call the lifecycle hooks below in order; nothing
        // here sets up state itself.
        super(fragment);
    }

    @Override
    public void beforeInitialize(BaseFragment fragment) {
        // The cast fails at once if the controller is paired with any other fragment type.
        mPalleteColorListFragment = (PalleteColorListFragment) fragment;
    }

    @Override
    public void initViews(BaseFragment fragment) {
        mPalleteColorListView = (ListView) mPalleteColorListFragment.mRoot
                .findViewById(R.id.palettes_color_list_view);
        mDeleteBtn = mPalleteColorListFragment.mRoot.findViewById(R.id.deleteButton);
        mShareBtn = mPalleteColorListFragment.mRoot.findViewById(R.id.shareButton);
        mShareView = mPalleteColorListFragment.mRoot.findViewById(R.id.share_view);

        mPalleteColorListFragment.showBackButton(true);
        mPalleteColorListFragment.showMenuButton(false);

        TextView textView2 = mShareView.findViewById(R.id.twitterButton);
        textView2.setTextColor(Color.GRAY);

        textView2 = mShareView.findViewById(R.id.facebookButton);
        textView2.setTextColor(Color.GRAY);

        textView2 = mShareView.findViewById(R.id.emailButton);
        textView2.setTextColor(Color.BLACK);
    }

    @Override
    public void afterInitViews() {
        // Loads the list before the header is set. Both read the launching intent's extras, so a
        // launch without extras fails here.
        setAdapterToView();
        ((CustomTextView) mPalleteColorListFragment.mRoot
                .findViewById(R.id.my_pallate_name_view)).setText(mPalleteColorListFragment
                .getActivity().getIntent().getExtras().getString("selected_pallete_name"));
    }

    @Override
    public void initListeners() {
        mPalleteColorListView.setOnItemClickListener(this);
        // The delete button may be absent from the layout, unlike the share button, which is used
        // without a check.
        if (mDeleteBtn != null) {
            mDeleteBtn.setOnClickListener(this);
        }
        // The share button and the email button inside the share view lead to the same action, so
        // one onClick handles both.
        mShareBtn.setOnClickListener(this);
        mShareView.findViewById(R.id.emailButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by reference for the two buttons found in initViews, and by id for
        // row views, which the adapter can report here because it was given this controller.
        if (view == mDeleteBtn) {
            mColorAdapter.toggleEditMode();
        } else if (view == mShareBtn) {
            // An empty palette produces nothing to attach, so sharing is skipped rather than
            // opening an empty chooser.
            if (mColorsList.size() > 0) {
                new GeneratePalleteColors().execute();
            }
        } else if (view.getId() == R.id.emailButton) {
            if (mColorsList.size() > 0) {
                new GeneratePalleteColors().execute();
            }
        } else if (view.getId() == R.id.openDetailsButton) {
            // The row's tag is the ColorPicker for that row; saving it as the active colour and
            // finishing with RESULT_OK returns it to the caller.
            ColorPicker colorDetail = (ColorPicker) view.getTag();

            CommonUtils.saveActiveColor(mPalleteColorListFragment.getActivity(), colorDetail);
            mPalleteColorListFragment.getActivity().setResult(Activity.RESULT_OK);
            mPalleteColorListFragment.getActivity().finish();
        } else if (view.getId() == R.id.delete_image_view) {
            ColorDetail color = (ColorDetail) view.getTag();
            // The delete icon is ignored outside edit mode. The confirmation dialog performs the
            // actual delete.
            if (mColorAdapter.isEditModeEnabled()) {
                showAlertDailog(mPalleteColorListFragment.getString(R.string.alert_confirm),
                        mPalleteColorListFragment.getString(R.string.alert_yes_color_message),
                        color.id);
            }
        } else if (view.getId() == R.id.colorNameTextView) {
            ColorPicker colorDetail = (ColorPicker) view.getTag();
            Log.i("SpaApp", "PalleteColorListFragmentController onClick colorNameTextView " + colorDetail.color_name + " " + mPalleteColorListFragment.getActivity().getIntent().getAction());
            // Tapping a colour name only picks the colour when the screen was opened with the
            // "ACTION_FOR_RESULT" action; otherwise it just logs.
            if ("ACTION_FOR_RESULT".equals(mPalleteColorListFragment.getActivity().getIntent().getAction())) {
                CommonUtils.saveActiveColor(mPalleteColorListFragment.getActivity(), colorDetail);
                mPalleteColorListFragment.getActivity().setResult(Activity.RESULT_OK);
                mPalleteColorListFragment.getActivity().finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View vieww, int position, long id) {
        // In edit mode a row tap asks to delete that row by its database id; otherwise it opens
        // the colour's details.
        ColorDetail color = (ColorDetail) parent.getItemAtPosition(position);

        if (mColorAdapter.isEditModeEnabled()) {
            showAlertDailog(mPalleteColorListFragment.getString(R.string.alert_confirm),
                    mPalleteColorListFragment.getString(R.string.alert_yes_color_message), color.id);
        } else {
            // Copies the stored fields into the bean that ColorDetailsActivity receives as
            // "COLOR_PICKER_EXTRA" (the key its fragment reads) and "color_details".
            ColorPicker item = new ColorPicker();
            item.color_code = color.colorCode;
            item.color_name = color.colorName;
            item.color_value = color.colorValue;
            item.color_id = color.colorId;
            item.fandeck_id = color.fandeckId;

            Intent intent = new Intent(mPalleteColorListFragment.getActivity(),
                    ColorDetailsActivity.class);
            intent.putExtra("COLOR_PICKER_EXTRA", item);
            intent.putExtra("color_details", item);
            mPalleteColorListFragment.startActivity(intent);
        }

    }

    /**
     * Queries the palette, then builds a fresh adapter that gets this controller so its row views
     * can report clicks.
     */
    public void setAdapterToView() {

        mColorsList = getColorListByPallete(mPalleteColorListFragment.getActivity().getIntent()
                .getExtras().getInt("selected_pallete_id"));
        mColorAdapter = new PalleteColorAdapter(mPalleteColorListFragment.getActivity(),
                mColorsList, PalleteColorListFragmentController.this);
        mPalleteColorListView.setAdapter(mColorAdapter);
    }

    /**
     * Reads the whole colour table filtered by palette id, most recent insert first because of the
     * descending _id order.
     */
    public List<ColorDetail> getColorListByPallete(Integer palleteId) {

        List<ColorDetail> itemsList = new ArrayList<ColorDetail>();
        // Opens a new helper and database for every call and closes both before returning, so no
        // connection outlives the method.
        ClientDBHelper dbHelper = new ClientDBHelper(mPalleteColorListFragment.getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Select All Query

        String selectQuery = "SELECT  * FROM color where palette_id=" + palleteId
                + " order by _id desc";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        while (cursor.moveToNext()) {
            ColorDetail item = new ColorDetail();
            // Columns are read by position (0, 2, 3, 4, 5, 15), so a reordered table schema would
            // silently map the wrong fields. A null or non-numeric value in the parsed columns
            // throws NumberFormatException.
            item.id = Integer.parseInt(cursor.getString(0));
            item.colorName = cursor.getString(2);
            item.colorCode = cursor.getString(3);
            item.colorValue = Integer.parseInt(cursor.getString(4));
            item.colorId = Integer.parseInt(cursor.getString(5));
            item.fandeckId = Integer.parseInt(cursor.getString(15));
            itemsList.add(item);
        }
        cursor.close();
        db.close();
        return itemsList;

    }

    /**
     * Removes one row by its primary key _id (ColorDetail.id), not by the catalogue colour id.
     */
    private void deleteColor(Integer colourId) {
        ClientDBHelper dbHelper = new ClientDBHelper(mPalleteColorListFragment.getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("color", "_id=" + colourId,
                null);
        db.close();
    }

    /**
     * The colourId passed in is only used if the user confirms. The negative button just closes
     * the dialog.
     */
    private void showAlertDailog(final String title, final String message,
            final Integer colourId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mPalleteColorListFragment.getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(mPalleteColorListFragment.getString(R.string.alert_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After deleting, the list is read again and a new adapter is set, so the
                        // view reflects the database rather than patching the old list.
                        deleteColor(colourId);
                        Integer palleteId = mPalleteColorListFragment.getActivity().getIntent()
                                .getExtras().getInt("selected_pallete_id");

                        mColorsList = getColorListByPallete(palleteId);
                        mColorAdapter = new PalleteColorAdapter(mPalleteColorListFragment.getActivity(),
                                mColorsList,
                                PalleteColorListFragmentController.this);
                        mPalleteColorListView.setAdapter(mColorAdapter);
                        // The toggle acts on the newly built adapter, not on the one that was in
                        // edit mode when the delete was confirmed.
                        mColorAdapter.toggleEditMode();
                    }
                });

        builder.setNegativeButton(mPalleteColorListFragment.getString(R.string.alert_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Builds one send intent that carries every image file as a content URI, plus default text,
     * and shows a chooser.
     */
    private void startMailClientWithAttachment(ArrayList<String> filePathList) {
        Context context = mPalleteColorListFragment.getActivity();
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");

            /*Subject*/
            intent.putExtra(Intent.EXTRA_SUBJECT, mPalleteColorListFragment
                    .getString(R.string.share_email_favourites_title));
            // Intent extras are keyed, so this EXTRA_SUBJECT replaces the value put just above.
            intent.putExtra(Intent.EXTRA_SUBJECT, mPalleteColorListFragment
                    .getString(R.string.my_favorite_colors));

            String message = context.getString(R.string.share_email_default_text);
            if (message.contains("%s")) {
                // Any "%s" in the default text becomes the app's package name, for example "Get
                // it: %s" becomes "Get it: " followed by the package name.
                message = message.replace("%s", context.getPackageName());
            }
            intent.putExtra(Intent.EXTRA_TEXT, message);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (filePathList != null) {
                for (String aFilePathList : filePathList) {
                    File fileIn = new File(aFilePathList);
                    // The authority must match a FileProvider declared for the package, and the
                    // file must lie under one of its configured paths. Otherwise getUriForFile
                    // throws, and the catch below records the error and no chooser opens.
                    Uri u = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".FileProvider", fileIn);
                    uris.add(u);
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            mPalleteColorListFragment.startActivity(Intent.createChooser(intent, "Share to"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "startMailClientWithAttachment Exception " + e, e);
        }

    }

    /**
     * A new task is created for each share, so attachments starts empty every time.
     */
    class GeneratePalleteColors extends AsyncTask<Void, Void, ArrayList<String>> {
        private static final String RESULT_IMAGE_FILE_NAME = "color";
        private static final int WIDTH = 600;
        private static final int HEIGHT = 100;
        private ArrayList<String> attachments = new ArrayList<String>();
        private Paint paint;

        public GeneratePalleteColors() {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // The text size of 18 px with baselines at 35 and 75 fits two lines of text inside the
            // 100 px tall image.
            paint.setTextSize(18);
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            List<ColorDetail> colors = new ArrayList<>();

            int fileIndex = 0;

            for (ColorDetail color : mColorsList) {
                // Entries that equal an already drawn one (by ColorDetail.equals) are skipped.
                // fileIndex only advances for drawn colours, so the names run color0.jpg,
                // color1.jpg and so on without gaps.
                if (!colors.contains(color)) {
                    colors.add(color);
                    Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // OR-ing with 0xFF000000 forces full opacity, so a stored value of 0x00336699
                    // is drawn as 0xFF336699 rather than as transparent.
                    canvas.drawColor(color.colorValue | 0xFF000000);
                    // The text is black on light swatches and white on dark ones, using the same
                    // opaque value as the fill.
                    paint.setColor(CommonUtils.isColorLight(color.colorValue | 0xFF000000) ? Color.BLACK : Color.WHITE);
                    canvas.drawText(color.colorName, 20, 35, paint);
                    canvas.drawText(color.colorCode, 20, 75, paint);
                    File picturesStorage = new File(WhiteLabelApplication.getInstance().getFilesDir() + "/palette_images");
                    // The result is ignored. The directory already existing on later shares is
                    // fine, and files with the same index are overwritten.
                    picturesStorage.mkdir();
                    saveBitmapToFile(bitmap, picturesStorage + "/" + RESULT_IMAGE_FILE_NAME + fileIndex + ".jpg");
                    fileIndex++;

                    // Each bitmap is released as soon as its file is written, so only one 600x100
                    // bitmap is held at a time.
                    bitmap.recycle();
                    // Suggest the GC to collect the memory.
                    System.gc();
                }
            }
            // Returns only the paths that were written without error, so the list can be shorter
            // than the number of colours.
            return attachments;
        }

        @Override
        protected void onPostExecute(ArrayList<String> filePaths) {
            super.onPostExecute(filePaths);
            // Runs on the main thread, where starting the chooser activity is allowed.
            startMailClientWithAttachment(filePaths);

        }

        private void saveBitmapToFile(Bitmap bitmap, String fileName) {
            try {
                // Create the resource file
                File file = new File(fileName);
                ImageWriter.writeToFile(bitmap, file);

                // The path is added only after the write succeeds; a failed write is recorded and
                // that colour is left out of the share.
                attachments.add(fileName);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }


}
