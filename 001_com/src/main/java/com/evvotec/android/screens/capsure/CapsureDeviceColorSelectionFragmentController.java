/*
 * Shows the colours read from a colour-measuring device as a selectable list. Messages reach
 * IncomingHandler through mCapsureMessenger, which is also handed to CapsureBinder. Each colour
 * record is queued as a FindColor task on a one-thread executor, and that task looks up a matching
 * colour off the UI thread. Each result is then posted to the UI thread, where it goes into
 * capsureDetails, the list behind mAdapter. A finish message (what 9) is queued on the same
 * executor, so its alerts come after the colours queued before it. The two AsyncTasks save the
 * current list into the capsure favourite palette or into a palette given by id.
 */
package com.evvotec.android.screens.capsure;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.capsure.CapsureBinder;
import com.evvotec.android.capsure.CapsureCommonMethods;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.InfoDialogActivity;
import com.evvotec.android.screens.capsure.adapter.CapsureDeviceColorSelectionAdapter;
import com.evvotec.android.screens.common.BaseController;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.services.bean.CapsureDetails;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.LoggingFunctions;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wires the screen's views, buttons and list to the measuring service, and turns service messages
 * into list rows and alerts.
 */
public class CapsureDeviceColorSelectionFragmentController extends BaseController implements
        AdapterView.OnItemClickListener,
        CapsureDeviceColorSelectionAdapter.OnCapsureColorItemListener {

    private ListView lvColors;
    public View emptyView;
    private CustomButton btnAddToCapsureCategory;
    private CustomButton btnReloadColors;

    /**
     * Set in beforeInitialize. Nearly every method reaches the activity, resources and dialogs
     * through this fragment, and the handler ignores messages while it or its activity is null.
     */
    CapsureDeviceColorSelectionFragment mCapsureDeviceColorSelectionFragment;

    /**
     * Bridge to the measuring service. startMeasuring and deleteRecord go through it, and it is
     * built with mCapsureMessenger so replies come back to IncomingHandler.
     */
    public CapsureBinder capsureBinder;

    /**
     * Messenger for communicating with the service.
     */
    final Messenger mCapsureMessenger = new Messenger(new IncomingHandler());

    /**
     * Request code for the favourites palette picker opened from btnAddToCapsureCategory.
     */
    public static int REQUEST_CODE_SELECT_PALLETE = 100;


    /**
     * Backing list of mAdapter. After a change, mAdapter.notifyDataSetChanged must be called so
     * the ListView stays in step with it.
     */
    public ArrayList<ColorPicker> capsureDetails = new ArrayList<>();

    /**
     * Records from history that found no match. FindColor fills it, and the finish handler reads
     * it and then clears it through showColorsInDebugModeIfColorsNotMatch.
     */
    public ArrayList<CapsureDetails> notMatchedColors = new ArrayList<CapsureDetails>();
    /**
     * Reused holder for the single alert shown at the end of a run; it is cleared before each use,
     * so only one message is ever passed.
     */
    ArrayList<Message> messagesOnFinish = new ArrayList<>();


    /**
     * One worker thread, so FindColor tasks and the what-9 finish task run strictly in the order
     * their messages arrived.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private CapsureDeviceColorSelectionAdapter mAdapter = new CapsureDeviceColorSelectionAdapter(mCapsureDeviceColorSelectionFragment.getActivity(), capsureDetails, this);

    public CapsureDeviceColorSelectionFragmentController(BaseFragment baseFragment) {
        super(baseFragment);
        lvColors.setAdapter(mAdapter);
        loadInfoScreen();
        capsureBinder = new CapsureBinder(mCapsureDeviceColorSelectionFragment, mCapsureMessenger);
    }

    @Override
    public void beforeInitialize(BaseFragment fragment) {
        mCapsureDeviceColorSelectionFragment = (CapsureDeviceColorSelectionFragment) fragment;
    }

    @Override
    public void initViews(BaseFragment fragment) {
        lvColors = (ListView) fragment.mRoot.findViewById(R.id.capsure_color_selection_lv);
        emptyView = fragment.mRoot.findViewById(R.id.capsure_color_empty_view);
        // Buttons 2 and 3 on the fragment's right-hand bar are taken over for "add to favourites"
        // and "reload".
        btnAddToCapsureCategory = (CustomButton) fragment.getRightSideButtonAtIndex(2, true);
        btnReloadColors = (CustomButton) fragment.getRightSideButtonAtIndex(3, true);

    }

    @Override
    public void afterInitViews() {
        btnAddToCapsureCategory.setBackgroundResource(R.drawable.selector_ic_favorite);
        btnReloadColors.setBackgroundResource(R.drawable.selector_ic_reload_capsure);

        // With no colours in the adapter, the ListView shows emptyView in their place.
        lvColors.setEmptyView(emptyView);
    }


    @Override
    public void initListeners() {
        lvColors.setOnItemClickListener(this);

        btnAddToCapsureCategory.setOnClickListener(this);
        btnReloadColors.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by identity, because the controller is the single click
        // listener for both.
        if (v == btnAddToCapsureCategory) {
            Intent favoriteListIntent = new Intent(mCapsureDeviceColorSelectionFragment.getActivity(), FavouritesPalettesActivity.class);
            // The extra tells the favourites screen it was opened to pick a palette; the pick
            // comes back under REQUEST_CODE_SELECT_PALLETE.
            favoriteListIntent.putExtra("key_select_pallete", true);
            mCapsureDeviceColorSelectionFragment.startActivityForResult(favoriteListIntent, REQUEST_CODE_SELECT_PALLETE);

        } else if (v == btnReloadColors) {
            startMeasuring();
        }
    }

    /**
     * Opens the info dialog activity with the capsure title and the "color_reader_startup" body
     * key, marked as help information.
     */
    private void loadInfoScreen() {
        Intent intent = new Intent(mCapsureDeviceColorSelectionFragment.getActivity(), InfoDialogActivity.class);
        intent.putExtra("dialog_title_text", mCapsureDeviceColorSelectionFragment.getString(R.string.capsure_screen_alert_title));
        intent.putExtra("dialog_body_text", "color_reader_startup");
        intent.putExtra("help_info_flag", Boolean.TRUE);
        mCapsureDeviceColorSelectionFragment.startActivity(intent);
    }

    /**
     * Feeds five fixed colour names through the same path the device uses: each is sent to this
     * controller's own messenger as what 11, then a what-9 finish message with arg1 11 is sent.
     */
    private void findColorsWithStaticRecords() {
        // The list is emptied and the adapter told before the progress bar appears, so no old rows
        // show while the new ones are matched.
        capsureDetails.clear();
        mAdapter.notifyDataSetChanged();

        CustomProgressbar.showProgressBar(mCapsureDeviceColorSelectionFragment.getActivity(), true);

        CapsureDetails CapsureDetails = new CapsureDetails();
        CapsureDetails.colorName = "RAL xyz";
        CapsureDetails.fromHistory = false;

        CapsureDetails CapsureDetails2 = new CapsureDetails();
        CapsureDetails2.colorName = "S 0570-G80Y";
        CapsureDetails2.fromHistory = false;

        CapsureDetails CapsureDetails3 = new CapsureDetails();
        CapsureDetails3.colorName = "RAL ABC";
        CapsureDetails3.fromHistory = false;

        CapsureDetails CapsureDetails4 = new CapsureDetails();
        CapsureDetails4.colorName = "S 3055-R50B";
        CapsureDetails4.fromHistory = false;

        CapsureDetails CapsureDetails5 = new CapsureDetails();
        CapsureDetails5.colorName = "S 1565-B";
        CapsureDetails5.fromHistory = false;

        CapsureDetails[] CapsureDetailsList = {CapsureDetails, CapsureDetails2, CapsureDetails3, CapsureDetails4, CapsureDetails5};

        // Each record gets its array position as index, so the first one (index 0) makes
        // FindColor.onPostExecute clear the list before adding.
        for (int i = 0; i < CapsureDetailsList.length; i++) {
            CapsureDetails CapsureDetails11 = CapsureDetailsList[i];
            CapsureDetails11.fandeckName = "";
            CapsureDetails11.index = i;
            android.os.Message msg = android.os.Message.obtain(null, 11, CapsureDetails11);
            try {
                mCapsureMessenger.send(msg);
            } catch (RemoteException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        //After the static records send the finish message
        android.os.Message msg = android.os.Message.obtain(null, 9, null);
        msg.arg1 = 11;
        try {
            mCapsureMessenger.send(msg);
        } catch (RemoteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the first row whose device index equals id. The break right after remove() leaves
     * the loop before the iterator advances over the changed list. If no row matches, only the
     * adapter refresh happens.
     */
    private void deleteRecordFromList(int id) {
        for (ColorPicker j : capsureDetails) {
            if (j.capsureDeviceIndexId.equals(id)) {
                capsureDetails.remove(j);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles service messages on the thread this handler was created on. Colour records (11, 6)
     * are matched on the executor, and 10 and 12 show alerts. 7 restarts a measurement, 9 ends a
     * run and 14 removes a deleted row.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(final android.os.Message msg) {
            // A message that arrives after the fragment has gone is dropped, since every branch
            // needs its activity or resources.
            if (mCapsureDeviceColorSelectionFragment == null || mCapsureDeviceColorSelectionFragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 11:
                case 6:
                    CapsureDetails CapsureDetails = (CapsureDetails) msg.obj;

                    // Matching is pushed to the executor so the database lookup in
                    // findMatchingColor never runs on this handler's thread.
                    executor.execute(new FindColor(CapsureDetails));
                    break;
                case 10:
                    ArrayList<Message> msgList = new ArrayList<Message>();
                    Message msgRecord = new Message();
                    msgRecord.message1 = mCapsureDeviceColorSelectionFragment.getResources().getString(R.string.alert_capsure_no_color_found);
                    msgList.add(msgRecord);
                    mCapsureDeviceColorSelectionFragment.showMessageBox(msgList);
                    break;
                case 12:
                    // the message text comes with the message
                    ArrayList<Message> messageList = new ArrayList<Message>();
                    Message message = new Message();
                    message.message1 = (String) msg.obj;
                    messageList.add(message);
                    mCapsureDeviceColorSelectionFragment.showMessageBox(messageList);
                    break;
                case 7:
                    // Here the progress bar is shown before startMeasuring clears the list and
                    // asks the binder to measure again.
                    CustomProgressbar.showProgressBar(mCapsureDeviceColorSelectionFragment.getActivity(), true);
                    startMeasuring();
                    break;
                case 9:
                    // arg1 tells which kind of matching has finished
                    int mode = msg.arg1;
                    LoggingFunctions.syso("Before Thread " + mode);

                    // queued after the pending FindColor tasks, so it runs once they are done
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = mCapsureDeviceColorSelectionFragment.getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    CustomProgressbar.hideProgressBar();

                                    LoggingFunctions.syso("From Thread " + mode);

                                    // Only mode 6 reports on the result. An empty list gets a "no
                                    // match" alert; otherwise a "some colours did not match" alert
                                    // appears only if history records went unmatched.
                                    if (mode == 6) {

                                        if (capsureDetails == null || capsureDetails.size() == 0) {
                                            Message message = new Message();
                                            message.message1 = mCapsureDeviceColorSelectionFragment.getResources().getString(R.string.alert_capsure_no_match_found);
                                            messagesOnFinish.clear();
                                            messagesOnFinish.add(message);
                                            mCapsureDeviceColorSelectionFragment.showMessageBox(messagesOnFinish);
                                        } else {
                                            if (notMatchedColors != null && notMatchedColors.size() > 0) {
                                                showAlertMessageIfSomeColorsNotMatched();
                                            }
                                        }
                                        // Runs for every mode-6 finish, empty list or not, because
                                        // it also clears notMatchedColors for the next run.
                                        showColorsInDebugModeIfColorsNotMatch();
                                    }
                                }
                            });
                        }
                    });
                    break;
                case 14:
                    // arg1 carries the device index of the deleted record, as compared against
                    // ColorPicker.capsureDeviceIndexId.
                    deleteRecordFromList(msg.arg1);
                    break;

                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    }

    /**
     * Shows the single "some colours do not match" alert, replacing anything held in
     * messagesOnFinish.
     */
    private void showAlertMessageIfSomeColorsNotMatched() {
        Message message = new Message();
        message.message1 = mCapsureDeviceColorSelectionFragment.getResources().getString(R.string.alert_capsure_some_color_does_not_match);
        messagesOnFinish.clear();
        messagesOnFinish.add(message);
        mCapsureDeviceColorSelectionFragment.showMessageBox(messagesOnFinish);
    }

    private void showColorsInDebugModeIfColorsNotMatch() {
        // The debug listing appears only when the debug resource string equals the debug_on
        // string, so it is set per build through resources.
        if (mCapsureDeviceColorSelectionFragment.getString(R.string.debug).equals(mCapsureDeviceColorSelectionFragment.getString(R.string.debug_on))) {
            StringBuilder builder = new StringBuilder();
            if (notMatchedColors.size() > 0) {
                for (CapsureDetails d : notMatchedColors) {
                    // Each unmatched record adds one line, for example "Color :X; Fandeck :Y".
                    builder.append("Color :" + d.colorName + "; Fandeck :" + d.fandeckName);
                    builder.append("\n");
                }
                CommonUtils.createAlertDialog(mCapsureDeviceColorSelectionFragment.getActivity(), mCapsureDeviceColorSelectionFragment.getString(R.string.alert_capsure_title_no_color_found), builder.toString(), null, null, null).show();
            }
        }
        // Clearing happens whether or not debug mode is on, so unmatched records never carry over
        // into the next run.
        if (notMatchedColors != null) {
            notMatchedColors.clear();
        }
    }

    /**
     * Runnable that keeps AsyncTask-style method names but runs entirely by hand. run() calls
     * doInBackground on the executor thread, and that posts onPostExecute to the UI thread.
     */
    class FindColor implements Runnable {

        CapsureDetails det;

        public FindColor(CapsureDetails det) {
            this.det = det;
        }

        /**
         * Looks up a match for params[0].colorName and, on a hit, stamps it with the record's
         * device index. On a miss, a history record is queued for notMatchedColors. A non-history
         * record with index 0 shows the partial-match alert at once.
         */
        protected ColorPicker doInBackground(CapsureDetails... params) {

            if (params == null || params.length <= 0) {
                return null;
            }
            CapsureDetails CapsureDetails = params[0];
            final Activity activity = mCapsureDeviceColorSelectionFragment.getActivity();
            if (activity == null) {
                return null;
            }

            final ColorPicker result = CapsureCommonMethods.findMatchingColor
                    (activity, CapsureDetails.colorName);

            if (result != null) {

                result.capsureDeviceIndexId = CapsureDetails.index;
            } else {

                if (CapsureDetails.fromHistory) {
                    final CapsureDetails notMatched = CapsureDetails;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notMatchedColors.add(notMatched);
                        }
                    });
                }

                // Only the index-0 record triggers this alert, so a live measurement that misses
                // shows it at most once, not once per record.
                if (!CapsureDetails.fromHistory && CapsureDetails.index == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertMessageIfSomeColorsNotMatched();
                        }
                    });
                }
            }
            // The list is changed on the UI thread, where the adapter is told about it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
            return result;
        }

        /**
         * Runs on the UI thread. color is null when nothing matched, and then only the index-0
         * clearing and the adapter refresh take place.
         */
        protected void onPostExecute(ColorPicker color) {
            // A record with index 0 starts a new result set, whether or not it matches, so any
            // colours left from an earlier measurement are dropped.
            if (det.index == 0) {
                // Example: records 0..4 arrive and records 1 and 3 match. Record 0 clears the old
                // rows, and 1 and 3 are then appended, so the list ends with two rows.
                capsureDetails.clear();
            }
            if (color != null) {
                capsureDetails.add(color);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void run() {
            doInBackground(det);
        }
    }

    /**
     * Old results are cleared from the list and adapter before the binder starts the device, so
     * the screen does not show stale colours while new ones arrive.
     */
    public void startMeasuring() {
        capsureDetails.clear();
        mAdapter.notifyDataSetChanged();

        capsureBinder.startMeasuring();
    }

    /**
     * Only asks the device to delete the record. The row leaves the list when deleteRecordFromList
     * handles the matching what-14 message.
     */
    public void deleteRecord(int deviceIndex) {
        capsureBinder.deleteCapsureRecord(deviceIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The row view's tag is cast to ColorPicker, and its selection flag is flipped in place;
        // the adapter refresh redraws the row.
        ColorPicker color = (ColorPicker) view.getTag();
        color.isSelected = !color.isSelected;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnColorDelete(final ColorPicker color) {
        CommonUtils.createAlertDialog(mCapsureDeviceColorSelectionFragment.getActivity(), null, mCapsureDeviceColorSelectionFragment.getString(R.string.alert_capsure_sure_want_to_delete), mCapsureDeviceColorSelectionFragment.getResources().getString(R.string.button_ok), mCapsureDeviceColorSelectionFragment.getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteRecord(color.capsureDeviceIndexId);
                        }
                    }
                }).show();
    }

    /**
     * Replaces the contents of the capsure favourite palette with the colours now in
     * capsureDetails. It runs behind a progress bar and ends with a toast.
     */
    class AddToCapsureCategory extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(mCapsureDeviceColorSelectionFragment.getActivity(), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Old colours are removed first, so the palette holds only this list afterwards and
            // not a union with earlier saves.
            deleteExistingCapsureList();
            CapsureCommonMethods.addColorsToCapsureCategory(mCapsureDeviceColorSelectionFragment.getActivity(), capsureDetails);
            return null;
        }

        /**
         * Finds the _id of the palette whose name is the favourite_capsure string, then deletes
         * every colour row that points to it.
         */
        public void deleteExistingCapsureList() {
            ClientDBHelper db = new ClientDBHelper(mCapsureDeviceColorSelectionFragment.getActivity());
            SQLiteDatabase database = db.getWritableDatabase();
            // Stays 0 when no palette has that name, and the delete then targets palette_id=0.
            int capsureId = 0;
            Cursor mCursor = database.query("palette", new String[]{"_id"}, "name=?", new String[]{mCapsureDeviceColorSelectionFragment.getString(R.string.favourite_capsure)}, null, null, null);
            if (mCursor != null) {
                if (!mCursor.isClosed() && mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    capsureId = mCursor.getInt(mCursor.getColumnIndex("_id"));
                }

                // The cursor is closed on both the empty and the non-empty path before the delete
                // runs.
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }

            database.delete("color", "palette_id=" + capsureId, null);
            database.close();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CustomProgressbar.hideProgressBar();
            Toast.makeText(mCapsureDeviceColorSelectionFragment.getActivity(), mCapsureDeviceColorSelectionFragment.getActivity().getResources().getString(R.string.capsure_screen_alert_colors_are_added), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the colours in capsureDetails to the palette whose id is passed as the first parameter.
     * Nothing is added if no id is given, and the toast still appears.
     */
    class AddToCategory extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressbar.showProgressBar(mCapsureDeviceColorSelectionFragment.getActivity(), false);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (params == null || params.length <= 0) {
                return null;
            }
            // capsureDetails is read here on the background thread, while the UI thread can still
            // change it.
            CapsureCommonMethods.addColorsToPalleteCategory(mCapsureDeviceColorSelectionFragment.getActivity(), capsureDetails, params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CustomProgressbar.hideProgressBar();
            Toast.makeText(mCapsureDeviceColorSelectionFragment.getActivity(), mCapsureDeviceColorSelectionFragment.getActivity().getResources().getString(R.string.capsure_screen_alert_colors_are_added_to_pallete), Toast.LENGTH_SHORT).show();

        }
    }
}
