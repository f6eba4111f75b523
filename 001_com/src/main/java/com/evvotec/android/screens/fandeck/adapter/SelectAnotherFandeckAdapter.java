/*
 * Binds a list of fandecks to rows that show a name, an optional tick box and an arrow. The
 * adapter keeps a set of ticked fandeck ids and one highlighted id. The constructor ticks every
 * fandeck up front, tick-box clicks toggle ids, and getFandeckIdsAsStringArray returns the ticked
 * ids as strings. setSelectedFandeckId moves the highlight and redraws the list. An arrow click
 * looks the fandeck's description up in a dedicated preferences store and shows it in an alert
 * dialog.
 */
package com.evvotec.android.screens.fandeck.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evvotec.android.R;
import com.evvotec.android.database.model.FandeckDescription;
import com.evvotec.android.localStorage.UserSharedPreferences;
import com.evvotec.android.screens.fandeck.bean.FandeckDetail;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SelectAnotherFandeckAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity mContext;
    private ArrayList<FandeckDetail> mFandeckDetails;
    private boolean mMultipleChoice;
    private boolean mSelectAll;
    /**
     * Id of the highlighted row; -1 highlights none, while the default 0 matches only a fandeck
     * whose id is 0.
     */
    private int selectedFandeck = 0;

    /**
     * Ticked ids in the order they were added, kept free of duplicates by the contains check
     * before each add.
     */
    private ArrayList<Integer> fandeckIds;
    
    public SelectAnotherFandeckAdapter(Activity context, ArrayList<FandeckDetail> fandeckDetails, boolean isMultipleChoice,
            boolean isSelectAll) {
        mContext = context;
        mFandeckDetails = fandeckDetails;
        mMultipleChoice = isMultipleChoice;
        mSelectAll = isSelectAll;
        
        fandeckIds = new ArrayList<Integer>();
        // Every fandeck starts ticked, and an id listed twice is stored once, so ids 4, 9, 4 give
        // [4, 9].
        for (FandeckDetail fandeckDetail : mFandeckDetails) {
            if (!fandeckIds.contains(fandeckDetail.id)) {
                fandeckIds.add(fandeckDetail.id);    
            }    
        }
        
    }

    @Override
    public int getCount() {
        return mFandeckDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return mFandeckDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mFandeckDetails.get(position).id;
    }

    /**
     * Redraws the list so getView can move the highlight; pass -1 to clear it.
     */
    public void setSelectedFandeckId(int selectedFandeckId) {
        this.selectedFandeck = selectedFandeckId;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        FandeckDetail fandeckDetail = mFandeckDetails.get(position);
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.select_another_fandeck_list_item, null);
            // The layout's own background is stored in the tag once, before any highlight can
            // replace it, so later binds can restore it.
            contentView.setTag(contentView.getBackground());
        }

        TextView fandeckName = (TextView) contentView.findViewById(R.id.select_another_fandeck_list_item_fandeck_name_tv);
        fandeckName.setText(fandeckDetail.fandeckName);

        LinearLayout layoutCheckBox = (LinearLayout) contentView.findViewById(R.id.layoutCheckBox);
        // Tick boxes appear only in multiple-choice mode, but the ticked set is kept and returned
        // either way.
        layoutCheckBox.setVisibility(mMultipleChoice ? View.VISIBLE : View.GONE);

        CheckBox selectFandeck = (CheckBox) contentView.findViewById(R.id.checkBox);
        // Each bind sets the box from fandeckIds, so a recycled row shows its own ticked state.
        selectFandeck.setChecked(fandeckIds.contains(fandeckDetail.id));
        // When mSelectAll is set, the boxes are shown but cannot be toggled, so the all-ticked
        // starting set stays as built.
        selectFandeck.setEnabled(!mSelectAll);
        selectFandeck.setOnClickListener(this);
        // The row's fandeck is carried on the tag so the shared onClick can tell which fandeck was
        // clicked.
        selectFandeck.setTag(fandeckDetail);

        LinearLayout layoutArrow = (LinearLayout) contentView.findViewById(R.id.layoutArrow);
        layoutArrow.setOnClickListener(this);
        layoutArrow.setTag(fandeckDetail);

        ImageView arrowImage = (ImageView) layoutArrow.findViewById(R.id.select_another_fandeck_list_item_iv_arrow);

        int selectedItemBackgroundColor = CommonUtils.getSelectedItemBackgroundColor();
        // A zero result is treated as unset and falls back to black.
        if (selectedItemBackgroundColor == 0) {
            selectedItemBackgroundColor = Color.BLACK;
        }

        // Unhighlighted rows keep the light setting; a highlighted row takes it from its
        // background, so the text and arrow colours follow that background.
        boolean isColorLight = true;

        // A recycled row that is not highlighted gets its original background back.
        if (selectedFandeck != -1 && fandeckDetail.id == selectedFandeck) {
            contentView.setBackgroundDrawable(new ColorDrawable(selectedItemBackgroundColor));
            isColorLight = CommonUtils.isColorLight(selectedItemBackgroundColor);
        } else {
            contentView.setBackgroundDrawable((Drawable) contentView.getTag());
        }

        CommonUtils.setTextViewColor(fandeckName, isColorLight);
        CommonUtils.setImageViewColor(arrowImage, isColorLight);

        return contentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.layoutCheckBox || id == R.id.checkBox){
            FandeckDetail fandeckDetail = (FandeckDetail) v.getTag();
            if(!fandeckIds.contains(fandeckDetail.id)){
                fandeckIds.add(fandeckDetail.id);    
            }else{
                // fandeckDetail.id is an Integer, so this removes the id by value.
                fandeckIds.remove(fandeckDetail.id);    
            }
        }
        
        if (id == R.id.layoutArrow) {
            // Show the fandeck description in a dialog.
            FandeckDetail fandeckDetail = (FandeckDetail) v.getTag();
            
            // The language code picks the localized description: "de" is matched against the key
            // "description_de".
            String locale = Locale.getDefault().getLanguage();
            System.out.println("@Locale "+locale);
            
            UserSharedPreferences sp = UserSharedPreferences.getInstanceForFandeckDescription(mContext);
            Gson gson = new Gson();
            // Descriptions are stored as JSON under "fandeck_" plus the id, for example
            // "fandeck_12"; with no stored entry, this yields null.
            FandeckDescription fandeckDescription = gson.fromJson(sp.getString("fandeck_" + fandeckDetail.id), FandeckDescription.class);
            
            String description = "";
            
            // Fallback order: the localized text when its key names the current language, else the
            // default description, else the fandeck's own details text, else an empty string.
            if(fandeckDescription != null){
                if(("description_" + locale).equalsIgnoreCase(fandeckDescription.getLocalDescriptionKey())){
                    description = fandeckDescription.getLocalDescription();
                } else {
                    description = fandeckDescription.getDescription();
                }
            } else if(fandeckDescription == null && !fandeckDetail.fandeckDetails.isEmpty()){
                description = fandeckDetail.fandeckDetails;
            }
            
            // Turns literal backslash-n and backslash-r-backslash-n sequences in the text into
            // real line breaks before display.
            description = description.replaceAll("(\\\\r\\\\n|\\\\n)", "\\\n");
            
            CommonUtils.createAlertDialog(mContext, null, description, null, null, null).show();
        }
    }

    /**
     * Converts the ticked ids in insertion order, so [3, 7] becomes ["3", "7"].
     */
    public ArrayList<String> getFandeckIdsAsStringArray() {
        ArrayList<String> fandeckId = new ArrayList<String>();
        for (Integer integer : fandeckIds) {
            fandeckId.add(String.valueOf(integer));
        }
        return fandeckId;
    }
}
