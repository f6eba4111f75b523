/*
 * Builds a serializable calculator category from one JSON object: name, image URL, server id, the
 * caller's id and a list of main category ids. The two parsing steps have separate try blocks, so
 * a failure in one is reported to Crashlytics without stopping the other.
 */
package com.evvotec.android.webservice.responseBean.calculator;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class CalculatorCategory implements Serializable {
    /**
     * Read from JSON "id"; CalculatorModel matches it against sub-categories' main category lists.
     */
    private int serverId;
    private int categoryId;
    private String categoryName;
    private String categoryUrl;
    /**
     * Server ids of the main categories this one belongs to; an empty list makes CalculatorModel
     * treat it as matching every main category.
     */
    private ArrayList<Integer> mainCategories;

    public CalculatorCategory(int id, JsonObject calculatorCategoryObject) {
        // Created before any parsing, so getMainCategories never returns null even if both try
        // blocks fail.
        mainCategories = new ArrayList<>();
        try {
            // A missing key makes get return null and the call throws here, skipping all setters
            // below, so even categoryId stays 0 and both strings stay null.
            String categoryName = calculatorCategoryObject.get("Name").getAsString();
            String categoryUrl = calculatorCategoryObject.get("imageUrl").getAsString();
            int catId = calculatorCategoryObject.get("id").getAsInt();

            setServerId(catId);
            setCategoryId(id);
            setCategoryName(categoryName);
            setCategoryUrl(categoryUrl);

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        try {
            if (calculatorCategoryObject.has("MainCategories")) {
                setMainCategories(calculatorCategoryObject.get("MainCategories").getAsJsonArray());
            }
        } catch (Exception ex) {
            Log.i("SpaApp", "setMainCategories Exception " + ex, ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
    }

    public ArrayList<Integer> getMainCategories() {
        return mainCategories;
    }

    public void setMainCategories(JsonArray mainCategoriesArray) {
        // Clears the same list in place, so a second call replaces the ids rather than appending
        // to them.
        mainCategories.removeAll(mainCategories);
        // A non-numeric element throws mid-loop and keeps what was already added, e.g. [3, "x"]
        // leaves [3].
        for (int i = 0; i < mainCategoriesArray.size(); ++i) {
            this.mainCategories.add(mainCategoriesArray.get(i).getAsInt());
        }
    }
}
