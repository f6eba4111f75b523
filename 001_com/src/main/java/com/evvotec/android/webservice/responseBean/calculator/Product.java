/*
 * Carries one calculator product: its name, description, category id lists, coverage, pack sizes
 * and two URLs, all set and read through plain accessors. As Serializable it can travel in an
 * Intent or Bundle, which works only when the lists put into it are serializable types such as
 * ArrayList.
 */
package com.evvotec.android.webservice.responseBean.calculator;

import java.io.Serializable;
import java.util.List;

/**
 * A paint of the calculator: the categories it fits, how far a litre goes and its pack sizes.
 */
public class Product implements Serializable {
    private String name;
    private String description;
    /** -1 when the product has no id. */
    private int productId = -1;
    private List<Integer> mainCategoryIds;
    private List<Integer> subCategoryIds;
    /** Square metres per litre. */
    private int coverage;
    /** Litres per pack. */
    private List<Float> packSize;
    private String imageUrl;
    private String storeUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public List<Integer> getMainCategoryIds() {
        return mainCategoryIds;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getMainCategoryIds; the other list setters behave the same way.
     */
    public void setMainCategoryIds(List<Integer> mainCategoryIds) {
        this.mainCategoryIds = mainCategoryIds;
    }

    public List<Integer> getSubCategoryIds() {
        return subCategoryIds;
    }

    public void setSubCategoryIds(List<Integer> subCategoryIds) {
        this.subCategoryIds = subCategoryIds;
    }

    public int getCoverage() {
        return coverage;
    }

    /**
     * Whole square metres only; a fractional coverage cannot be stored.
     */
    public void setCoverage(int coverage) {
        this.coverage = coverage;
    }

    public List<Float> getPackSize() {
        return packSize;
    }

    public void setPackSize(List<Float> packSize) {
        this.packSize = packSize;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }
}
