/*
 * Serializable holder of a calculator's main categories, sub-categories and products.
 * getSubCategoriesForCategory links the first two by matching a main category's server id against
 * each sub-category's list of main category ids.
 */
package com.evvotec.android.webservice.responseBean.calculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalculatorModel implements Serializable {
    private List<CalculatorCategory> mainCategories;

    public List<CalculatorCategory> getMainCategories() {
        return mainCategories;
    }

    public void setMainCategories(List<CalculatorCategory> mainCategories) {
        this.mainCategories = mainCategories;
    }

    private List<CalculatorCategory> subCategories;

    public List<CalculatorCategory> getSubCategories() {
        return subCategories;
    }

    /**
     * Returns a new list, but only after reordering the stored sub-category list as a side effect.
     */
    public List<CalculatorCategory> getSubCategoriesForCategory(CalculatorCategory category) {
        List<CalculatorCategory> subCategoriesList = getSubCategories();
        ArrayList<CalculatorCategory> calculatorCategoriesForMainCategory = new ArrayList<>();

        // Sorts the stored list itself, not a copy, by ascending categoryId, so the field's order
        // changes and the result follows that order; a null list throws here.
        Collections.sort(subCategoriesList, new Comparator<CalculatorCategory>() {
            @Override
            public int compare(CalculatorCategory calculatorCategory, CalculatorCategory t1) {
                if (calculatorCategory.getCategoryId() > t1.getCategoryId()) {
                    return 1;
                } else if (calculatorCategory.getCategoryId() < t1.getCategoryId()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        for (CalculatorCategory calculatorCategory : subCategoriesList) {
            ArrayList<Integer> ids;
            ids = calculatorCategory.getMainCategories();
            // An empty id list counts as belonging to every main category. Example: for a main
            // category with server id 7, sub-categories with [] and [3, 7] are kept, and one with
            // [3] is dropped.
            if ((ids.size() == 0) || (ids.contains(category.getServerId()))) {
                calculatorCategoriesForMainCategory.add(calculatorCategory);
            }
        }
        return calculatorCategoriesForMainCategory;
    }

    public void setSubCategories(List<CalculatorCategory> subCategories) {
        this.subCategories = subCategories;
    }

    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
