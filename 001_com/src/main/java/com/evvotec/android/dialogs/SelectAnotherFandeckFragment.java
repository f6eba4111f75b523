/*
 * Lets the user pick a fandeck from a list loaded through a CursorLoader, in single-choice or
 * multiple-choice mode. create packs the preselected id and two flags into the arguments, and
 * onViewCreated reads them, optionally seeds an "all" entry and starts the loader. onLoadFinished
 * fills the shared fandeckDetails list and builds the adapter. In single-choice use, tapping a row
 * reports it to the hosting activity through FandeckSelectable. In multiple-choice use, the close
 * button stores the checked ids in shared preferences.
 */
package com.evvotec.android.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.screens.fandeck.adapter.SelectAnotherFandeckAdapter;
import com.evvotec.android.screens.fandeck.bean.FandeckDetail;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SelectAnotherFandeckFragment extends FullscreenDialogFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = SelectAnotherFandeckFragment.class.getSimpleName();
    private boolean showLog = false;

    private SelectAnotherFandeckAdapter mAdapter = null;
    private ListView lvFandeckList;

    /**
     * onLoadFinished reads the columns by these positions: 0 is the id, 1 the name and 2 the
     * description.
     */
    final String[] fandeckProjection = new String[]{
            "_id",
            "name",
            "desc"
    };

    /**
     * Index 0 holds the optional "all" entry, followed by the loaded rows, and list positions map
     * straight onto these indexes.
     */
    ArrayList<FandeckDetail> fandeckDetails;
    private int selectedFandeck = -1;
    private boolean showAllFandeck = false;
    private boolean multipleChoice = false;
    private CheckBox selectAllCheckBox;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_select_another_fandeck;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            // An absent key yields 0 rather than -1; the catch only applies if reading throws, for
            // example when no arguments were set.
            selectedFandeck = getArguments().getInt("selected_fandeck_id");
        }catch (Exception e){
            selectedFandeck = -1;
        }

        try{
            showAllFandeck = getArguments().getBoolean("show_all_fandeck_selection");
        }catch (Exception e){
            showAllFandeck = false;
        }

        try{
            multipleChoice = getArguments().getBoolean("MultipleChoice");
        }catch (Exception e){
            multipleChoice = false;
        }

        final ImageButton closeDialogBtnView = view.findViewById(R.id.dialog_close_btn_view);
        if (closeDialogBtnView != null) {
            // The fragment itself handles this click in onClick below.
            closeDialogBtnView.setOnClickListener(this);
        }

        TextView selectFandeckLabel = (TextView) view.findViewById(R.id.label);
        selectFandeckLabel.setText(multipleChoice ? getResources().getString(R.string.select_one_or_more_fandecks)  :
                                                     getResources().getString(R.string.select_another_fandeck));

        fandeckDetails = new ArrayList<FandeckDetail>();
        // Results arrive in onLoadFinished, which rebuilds the list behind the optional "all"
        // entry.
        LoaderManager.getInstance(this).initLoader(R.id.fandeck_loader, null, this);
        if (showAllFandeck){
            FandeckDetail fandeckDetail = new FandeckDetail();
            // Id -1 marks the "all" choice, and onItemClick passes it to the activity unchanged.
            fandeckDetail.id = -1;
            fandeckDetail.fandeckName = getResources().getString(R.string.select_another_fandeck_option_select_all_fandeck);
            fandeckDetail.fandeckDetails = getResources().getString(R.string.select_another_fandeck_option_select_all_fandeck_details);
            fandeckDetails.add(fandeckDetail);
        }

        lvFandeckList = (ListView) view.findViewById(R.id.select_another_fandeck_lv);
        lvFandeckList.setOnItemClickListener(this);
        lvFandeckList.setChoiceMode(multipleChoice? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

        selectAllCheckBox = (CheckBox) view.findViewById(R.id.selectAllCheckBox);
        selectAllCheckBox.setVisibility(multipleChoice ? View.VISIBLE : View.GONE);
        // Starts checked to match the true that onLoadFinished passes to loadAdapter.
        selectAllCheckBox.setChecked(true);

        selectAllCheckBox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAll(selectAllCheckBox.isChecked());
                    }
                });
    }

    public void loadAdapter(boolean isChecked) {
        // If the list is empty, no adapter is built and mAdapter keeps its previous value; with
        // only the "all" entry present, an adapter is built for that single row.
        if (fandeckDetails != null && fandeckDetails.size() > 0){
            // Each call creates a new adapter with the given checked flag, replacing the previous
            // adapter instance.
            mAdapter = new SelectAnotherFandeckAdapter(getActivity(), fandeckDetails, multipleChoice, isChecked);
            mAdapter.setSelectedFandeckId(selectedFandeck);
            lvFandeckList.setAdapter(mAdapter);
        }
    }

    @Override
    public @NonNull Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come back ordered by the provider's sort_order column.
        String sortOrder = "sort_order ASC";

        return new CursorLoader(getActivity(),
                FandeckProvider.allFandecksUri(), //uri to query
                fandeckProjection,  // columns to obtain from the db
                null, // selection, the "where" clause
                null, // the selection placeholder arguments
                sortOrder); // sort order
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        try {

            if (cursor != null) {
                // An empty cursor leaves the list and the adapter as they were.
                if(cursor.getCount() > 0 && !cursor.isClosed()) {
                    cursor.moveToFirst();

                    // The loader delivers its cursor again when the screen restarts, so the loaded
                    // rows are refilled behind the "all" entry rather than appended again.
                    fandeckDetails.subList(showAllFandeck ? 1 : 0, fandeckDetails.size()).clear();
                    do {
                        FandeckDetail fandeckDetail = new FandeckDetail();
                        fandeckDetail.id = cursor.getInt(cursor.getColumnIndex(fandeckProjection[0]));
                        fandeckDetail.fandeckName = cursor.getString(cursor.getColumnIndex(fandeckProjection[1]));
                        fandeckDetail.fandeckDetails = cursor.getString(cursor.getColumnIndex(fandeckProjection[2]));
                        fandeckDetails.add(fandeckDetail);
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());

                    // Passes true regardless of the select-all checkbox's current state.
                    loadAdapter(true);
                }

            }
        } catch (Exception e) {
            // A failure while reading is recorded and logged, and rows read before it stay in the
            // list.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("SpaApp", "SelectAnotherFandeckFragment onLoadFinished Exception " + e, e);
        }
        // The loader owns the cursor and closes it, so it is left open here for later deliveries.

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public interface FandeckSelectable{
        void onFandeckSelected(int fandeckId, String fandeckString);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FragmentActivity activity = getActivity();
        // If the activity does not implement FandeckSelectable, the tap does nothing and the
        // dialog stays open.
        if (activity != null && activity instanceof FandeckSelectable) {
            FandeckSelectable fandeckSelectable = (FandeckSelectable) activity;
            // With the "all" entry shown, position 0 reports id -1 and its label.
            fandeckSelectable.onFandeckSelected(fandeckDetails.get(position).id, fandeckDetails.get(position).fandeckName);
            dismiss();
        }
    }

    public static SelectAnotherFandeckFragment create(Activity activity, final int selectedFandecks, boolean showAllFandeck, boolean multipleChoice) {
        // The analytics event is sent on every create call, before the dialog is shown.
        CommonUtils.sendScreenNameToAnalytics(activity, "Colour Collections");

        Bundle args;
        args = new Bundle();
        args.putInt("selected_fandeck_id", selectedFandecks);
        args.putBoolean("show_all_fandeck_selection", showAllFandeck);
        args.putBoolean("MultipleChoice", multipleChoice);

        final SelectAnotherFandeckFragment fragment = new SelectAnotherFandeckFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Other views are handled only by super.onClick.
        if (view.getId() == R.id.dialog_close_btn_view) {

            // Persist changes when Multiple Selection is enabled only (i.e Exact Colour Match)
            if (multipleChoice){
                setSelectedFandeckIdsInSharedPreferences();
            }
            // The dialog closes in either mode; in single-choice mode no selection is stored here.
            dismiss();
        }
    }

    private void selectAll(boolean checked) {
        // Rebuilding the adapter is how the checkbox applies its state to the rows.
        loadAdapter(checked);
    }

    private void setSelectedFandeckIdsInSharedPreferences() {
        // mAdapter is only set once rows have loaded; closing before that leaves nothing to store.
        if (mAdapter == null) {
            return;
        }
        ArrayList<String> selectedFandeckIds = mAdapter.getFandeckIdsAsStringArray();
        SharedPreferences.Editor editor = WhiteLabelApplication.getSharedPreferences().edit();
        // The set drops duplicate ids, so each id is stored once.
        Set<String> selectedFandeckIdsSet = new HashSet<String>();

        for (String String : selectedFandeckIds) {
            selectedFandeckIdsSet.add(String);
        }
        // The stored set replaces any earlier set under this key, and apply writes it to disk
        // without waiting.
        editor.putStringSet("exactColourMatchSelectedFandeckIds", selectedFandeckIdsSet);
        editor.apply();
    }
}
