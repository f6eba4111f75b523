/*
 * Plain holder of one product category's name and its product details; both stay null until their
 * setters run, and the getter returns the stored list itself.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

import java.util.List;

public class ProductCategory {
	
	private String mCategoryName;
	
	private List<ProductDetail> mProductDetails;
	
	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String mCategoryName) {
		this.mCategoryName = mCategoryName;
	}
	
	public List<ProductDetail> getProductDetails() {
		return mProductDetails;
	}

	public void setProductDetails(List<ProductDetail> mProductDetails) {
		this.mProductDetails = mProductDetails;
	}
}
