/*
 * Builds an editable list of rows, each with a width and a height field, for items named by the
 * fragment argument, and sums their areas. The first row is fixed and carries the unit label. The
 * add button appends rows whose delete button is tagged with the row's position, and deleting
 * renumbers the remaining rows so names and tags match positions again. calculateSquareItems skips
 * rows with empty, unparseable or non-positive values and, when a resource flag asks for it,
 * converts each value from the label's unit to meters before multiplying.
 */
package com.evvotec.android.screens.paintCalculator;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;

import com.evvotec.android.R;
import com.evvotec.android.screens.fragments.BaseFragment;

public class ItemCalculatorFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String ITEM_NAME_EXTRA = "ITEM_NAME_EXTRA";

    private LinearLayout mItemsLayout;
    private TextView mLengthType;
    private RelativeLayout layoutLengthTypeSwitcher;
    private ToggleButton mLengthTypeSwitcher;
    /**
     * Text of the add button before the item name is inserted or appended.
     */
    private String myButton;


    public static ItemCalculatorFragment create(String itemName) {
        Bundle args = new Bundle();
        args.putString(ITEM_NAME_EXTRA, itemName);
        ItemCalculatorFragment fragment = new ItemCalculatorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_items_calculator;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_item_btn) {
            View itemLayout = LinearLayout.inflate(getActivity(), R.layout.item_calculate_item, null);
            TextView nameTV = (TextView) itemLayout.findViewById(R.id.item_name);
            // Numbering follows the row count: with two rows present, the new row is named with
            // the item name followed by 3.
            nameTV.setText(getItemName().concat(" ").concat(Integer.toString(mItemsLayout.getChildCount() + 1)));
            EditText heightEd = (EditText) itemLayout.findViewById(R.id.item_height);
            // When the item name equals "techo", ignoring case, the height field's hint reads as a
            // length.
            if(getItemName().equalsIgnoreCase("techo")){
                heightEd.setHint(R.string.length);
            }
            View dltBtn = itemLayout.findViewById(R.id.delete_item_btn);
            // The tag is the count before adding, which is the new row's index; with one row
            // present it is 1.
            dltBtn.setTag(mItemsLayout.getChildCount());
            dltBtn.setOnClickListener(this);
            mItemsLayout.addView(itemLayout);
        } else if (id == R.id.delete_item_btn) {
            // Removes the row at the tagged index, then renumbering keeps later tags valid.
            // Example: rows 0, 1 and 2, deleting 1 moves the old row 2 to index 1, where it gets
            // tag 1 and number 2.
            Integer position = (Integer) view.getTag();
            mItemsLayout.removeViewAt(position);
            updateItemsNameAndTags();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton switcher, boolean isChecked) {
        // convertSizeToMeters compares this label text, so the toggle also picks the conversion
        // factor.
        mLengthType.setText(isChecked ? getString(R.string.inch) : getString(R.string.cm));
    }

    private void initView() {
        mItemsLayout = (LinearLayout) getView().findViewById(R.id.calculate_item_layout);
        //Add the first item, which cannot be deleted
        View itemLayout = LinearLayout.inflate(getActivity(), R.layout.item_calculate_item, null);
        // Hiding the first row's delete button keeps index 0 permanent, which the renumbering loop
        // relies on.
        itemLayout.findViewById(R.id.delete_item_btn).setVisibility(View.GONE);
        TextView nameTV = (TextView) itemLayout.findViewById(R.id.item_name);

        nameTV.setText(getItemName().concat(" ").concat(Integer.toString(1)));

        EditText heightEd = (EditText) itemLayout.findViewById(R.id.item_height);
        if(getItemName().equalsIgnoreCase("techo")){
            heightEd.setHint(R.string.length);
        }

        // Only the first row's unit label is shown, and it sets the unit for every row.
        mLengthType = (TextView) itemLayout.findViewById(R.id.length_type);
        mLengthType.setVisibility(View.VISIBLE);

        // Clears any earlier rows so that running initView again leaves a single first row.
        mItemsLayout.removeAllViews();
        mItemsLayout.addView(itemLayout);

        layoutLengthTypeSwitcher = (RelativeLayout)getView().findViewById(R.id.layout_length_type_switcher);
        // With the switcher hidden, conversion follows whatever the label holds from the layout.
        if (getResources().getBoolean(R.bool.disable_length_type_switcher)) {
            layoutLengthTypeSwitcher.setVisibility(View.GONE);
        }

        mLengthTypeSwitcher = (ToggleButton) getView().findViewById(R.id.length_type_switcher);
        mLengthTypeSwitcher.setOnCheckedChangeListener(this);
        // Brown selector for interior, blue otherwise; this cast requires the activity to
        // implement IPaintCalculator.
        mLengthTypeSwitcher.setBackgroundDrawable(
                (((IPaintCalculator) getActivity()).isSelectedInterior()) ?
                        ResourcesCompat.getDrawable(getResources(), R.drawable.selector_switcher_brown, null) :
                        getResources().getDrawable(R.drawable.selector_switcher_blue, null));

        TextView mAddItemButton = (TextView) getView().findViewById(R.id.add_item_btn);
        myButton = getString(R.string.add_another_item);
        // Item names equal to the ceiling string, ignoring case, use the alternate add label.
        if(getItemName().equalsIgnoreCase(getString(R.string.ceiling))){
            myButton = getString(R.string.add_another_item_male);
        }
        // A label containing %s gets the item name substituted; otherwise the name is appended
        // after a space.
        if(myButton.contains("%s")){
            mAddItemButton.setText(String.format(myButton, getItemName()));
        }else{
        mAddItemButton.setText( myButton + " " +getItemName());
        }
        mAddItemButton.setOnClickListener(this);
    }

    //Updates items name, objects tags regarding to removing Item
    private void updateItemsNameAndTags() {
        // Starts at 1 because row 0 can never be deleted, so its name and position never change.
        for (int i = 1; i < mItemsLayout.getChildCount(); i++) {
            View item = mItemsLayout.getChildAt(i);

            TextView nameTV = (TextView) item.findViewById(R.id.item_name);
            nameTV.setText(getItemName().concat(" ").concat(Integer.toString(i + 1)));

            View dltBtn = item.findViewById(R.id.delete_item_btn);
            dltBtn.setTag(i);
        }
    }

    private String getItemName() {
        return getArguments() != null ? getArguments().getString(ITEM_NAME_EXTRA) : "";
    }

    private boolean isValidItem(View item) {
        EditText width = (EditText) item.findViewById(R.id.item_width);
        EditText height = (EditText) item.findViewById(R.id.item_height);
        // Commas become dots so that input such as 2,5 parses as 2.5.
        String itemWidth = width.getText().toString().replace(',', '.');
        String itemHeight = height.getText().toString().replace(',', '.');

        // Empty or non-positive fields make the row invalid. Text that still does not parse as a
        // number also makes the row invalid.
        try {
            return itemWidth.length() > 0 && Float.parseFloat(itemWidth) > 0 && itemHeight.length() > 0 && Float.parseFloat(itemHeight) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns 0 before the view is set up; invalid rows add nothing. Example: rows 2 by 3 and 1.5
     * by 2 give 6 + 3 = 9, or 200 cm by 300 cm gives 2 * 3 = 6 with conversion on.
     */
    float calculateSquareItems() {
        if (mItemsLayout == null) {
            return 0;
        }

        float itemsSquare = 0;
        for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
            View item = mItemsLayout.getChildAt(i);
            if (isValidItem(item)) {
                Float width = Float.valueOf(((EditText) item.findViewById(R.id.item_width)).getText().toString().replace(',', '.'));
                Float height = Float.valueOf(((EditText) item.findViewById(R.id.item_height)).getText().toString().replace(',', '.'));
                // Without this resource flag the entered values are multiplied in whatever unit
                // the user typed.
                if(getResources().getBoolean(R.bool.convert_size_to_meters)){
                    width = convertSizeToMeters(width);
                    height = convertSizeToMeters(height);
                }
                itemsSquare += (width * height);
            }
        }

        return itemsSquare;
    }

    /**
     * Centimeters are multiplied by 0.01 and inches by 0.0254, so 100 inches becomes 2.54; any
     * other label text leaves the value unchanged.
     */
    private float convertSizeToMeters(float size){
        if(mLengthType.getText().equals(getString(R.string.cm))){
            //centimeters
            size = (float)(0.01d * size);
        }else if(mLengthType.getText().equals(getString(R.string.inch))){
            //inches
            size = (float)(0.0254d * size);
        }
        return size;
    }
}
