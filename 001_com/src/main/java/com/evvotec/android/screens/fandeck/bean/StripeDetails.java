package com.evvotec.android.screens.fandeck.bean;

import com.evvotec.android.screens.home.bean.ColorPicker;

import java.util.ArrayList;

/**
 * One stripe of a fandeck: its name and its colours in stripe order.
 */
public class StripeDetails {
    public String stripeName;
    public ArrayList<ColorPicker> colors = new ArrayList<ColorPicker>();
}
