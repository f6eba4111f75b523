/*
 * Contract the host activity implements so the calculator fragments can read and set shared
 * calculator state; the shown fragments cast getActivity() to it and call only isSelectedInterior,
 * to pick colors and the switcher drawable.
 */
package com.evvotec.android.screens.paintCalculator;

import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorModel;
import com.evvotec.android.webservice.responseBean.calculator.Product;

import java.util.List;

public interface IPaintCalculator {
    public void setSelectedMainCategory(CalculatorCategory category);
    public CalculatorCategory getSelectedMainCategory();
    public void setSelectedSubCategory(int ordinal);
    public boolean isSelectedInterior();
    public CalculatorModel getCalculatorModel();
    public List<Product> getAvailableProducts();
}
