/*
 * Collects how many windows and doors there are, each chosen in a spinner whose first entry is a
 * hint followed by "0" to "9". calculateSquare multiplies each count by a per-unit area read from
 * shared preferences, defaulting to 2, and returns the sum. It returns 0 until onActivityCreated
 * has set up both spinners.
 */
package com.evvotec.android.screens.paintCalculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.adapters.SpinnerAdapterWithHint;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.utils.CommonUtils;

public class DoorsWindowCalculatorFragment extends BaseFragment implements AdapterView.OnItemSelectedListener{

    private static final int WINDOW_WIDTH = 2;
    private static final int WINDOW_HEIGHT = 1;
    private static final int DOOR_WIDTH = 1;
    private static final int DOOR_HEIGHT = 2;

    private Spinner mWindowsSpinner;
    private Spinner mDoorsSpinner;

    public static DoorsWindowCalculatorFragment create() {
        DoorsWindowCalculatorFragment fragment = new DoorsWindowCalculatorFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_doors_windows_calculator;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView(){
        mWindowsSpinner = (Spinner) getView().findViewById(R.id.windows_spinner);
        SpinnerAdapterWithHint windowsAdapter = new SpinnerAdapterWithHint(getActivity(), generateItemsForSpinner(getString(R.string.windows)));
        mWindowsSpinner.setAdapter(windowsAdapter);
        mWindowsSpinner.setOnItemSelectedListener(this);

        mDoorsSpinner = (Spinner) getView().findViewById(R.id.doors_spinner);
        SpinnerAdapterWithHint doorsAdapter = new SpinnerAdapterWithHint(getActivity(), generateItemsForSpinner(getString(R.string.doors)));
        mDoorsSpinner.setAdapter(doorsAdapter);
        mDoorsSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Eleven entries: index 0 holds the hint and index j+1 holds the text of j, so position 1 is
     * "0" and position 10 is "9".
     */
    private String[] generateItemsForSpinner(String hint){
        String[] items = new String[11];

        items[0] = hint;
        for(int j = 0; j < 10; j++){
            items[j+1] = String.valueOf(j);
        }

        return items;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public float calculateSquare(){
        if(mWindowsSpinner == null || mDoorsSpinner == null){
            return 0;
        }
        int countWindow = 0;
        String countWindowsString = mWindowsSpinner.getSelectedItem().toString();
        // The hint text is not numeric, so a spinner still on its hint counts as zero.
        if(CommonUtils.isNumeric(countWindowsString)){
            countWindow = Integer.parseInt(countWindowsString);
        }

        int countDoor = 0;
        String countDoorString = mDoorsSpinner.getSelectedItem().toString();
        if(CommonUtils.isNumeric(countDoorString)){
            countDoor = Integer.parseInt(countDoorString);
        }

        // Per-unit areas are stored as integer strings. A missing or empty value, or "0", falls
        // back to 2, while a non-integer string makes parseInt throw NumberFormatException out of
        // this method.
        SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();

        int windowSquare = 0;
        String windowSquareStr = prefs.getString("calculatorWindowSquare","");
        if (!windowSquareStr.equals(""))
        {
            windowSquare = Integer.parseInt(windowSquareStr);
        }

        if (windowSquare == 0)
            windowSquare = 2;

        int doorSquare = 0;
        String doorSquarestr = prefs.getString("calculatorDoorSquare", "");
        if (!doorSquarestr.equals("")){
            doorSquare = Integer.parseInt(doorSquarestr);
        }

        if (doorSquare == 0)
            doorSquare = 2;

        // Example with nothing stored: 3 windows and 1 door give 2*3 + 2*1 = 8.
        float sumSquare = 0f;
        sumSquare += (windowSquare * countWindow);
        sumSquare += (doorSquare * countDoor);

        return sumSquare;
    }
}
