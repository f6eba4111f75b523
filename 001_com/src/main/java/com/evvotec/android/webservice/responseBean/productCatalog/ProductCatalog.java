/*
 * Plain holder for the list of product categories that make up a catalog; the list is null until
 * it is set.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

import java.util.List;

public class ProductCatalog {
	
	private List<ProductCategory> mProductCategories;
	
	public List<ProductCategory> getProductCategories() {
		return mProductCategories;
	}

	public void setProductCategories(List<ProductCategory> mProductCategories) {
		this.mProductCategories = mProductCategories;
	}
}
