/*
 * Flattens a catalogue into one product list for a sticky-header grid. The constructor keeps each
 * category that has a product list and appends its products in order, so header n covers the next
 * getCountForHeader(n) products. Header views are plain bold TextViews built in code. An image
 * already in FileCache is shown straight away through Universal Image Loader. Otherwise it is
 * fetched and shown on arrival, but only if the cell still carries the same URL.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.evvotec.android.R;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCatalog;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductCategory;
import com.evvotec.android.webservice.responseBean.productCatalog.ProductDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The product grid: one header per category with its name, followed by the category's products
 * (image and name). Each product cell carries its ProductDetail as its tag for the click handler.
 */
public class ProductCatalogAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private final Context context;
    private final List<ProductCategory> categories = new ArrayList<>();
    private final List<ProductDetail> products = new ArrayList<>();
    /**
     * The image loader keeps shown images in memory and on disk, so scrolling back to a cell does
     * not need to decode the file again.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public ProductCatalogAdapter(Context context, ProductCatalog productCatalog) {
        this.context = context;
        // A null catalogue or a null category list gives an empty grid.
        if (productCatalog != null && productCatalog.getProductCategories() != null) {
            for (ProductCategory category : productCatalog.getProductCategories()) {
                // A category with a null product list is dropped, header included, so headers and
                // products stay aligned. Example: A with 2 products, B with null and C with 3 give
                // headers A and C, with products 0–1 under A and 2–4 under C. A category with an
                // empty list still gets a header with no products.
                if (category.getProductDetails() != null) {
                    categories.add(category);
                    products.addAll(category.getProductDetails());
                }
            }
        }
    }

    @Override
    public int getNumHeaders() {
        return categories.size();
    }

    @Override
    public int getCountForHeader(int header) {
        // The list is never null here, because the constructor kept only categories that have a
        // product list.
        return categories.get(header).getProductDetails().size();
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        // Reuses a recycled header only if it is a TextView, as built below; otherwise a new one
        // is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Converts 8 dp to pixels: on a screen of density 2 the padding is 16 px, and the top gets
        // twice that, 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding * 2, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setText(categories.get(header).getCategoryName());
        return view;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.product_catalog_list_item, parent, false);
        ProductDetail productDetail = products.get(position);
        // The cell's tag is the product, which the click handler reads; the image view inside
        // carries its own tag, the URL.
        view.setTag(productDetail);
        ((TextView) view.findViewById(R.id.product_name)).setText(productDetail.getName());

        final ImageView imageView = (ImageView) view.findViewById(R.id.product_image);
        // Cleared so that a recycled cell does not show the previous product's image while
        // loading, or when this product has no URL.
        imageView.setImageDrawable(null);
        final String url = productDetail.getUrl();
        imageView.setTag(url);
        if (url == null || url.length() == 0) {
            return view;
        }
        // The cache path is derived from the URL; if that file already exists, the download is
        // skipped entirely.
        File cached = new File(FileCache.getCachePath(url));
        if (cached.exists()) {
            ImageLoader.getInstance().displayImage("file://" + cached.getAbsolutePath(), imageView, options);
        } else {
            FileCache.getFile(url, new FileCache.OnGetFileListener() {
                @Override
                public void success(File file) {
                    // Shown only if the cell still shows the same product's image.
                    if (file != null && file.exists() && url.equals(imageView.getTag())) {
                        ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), imageView, options);
                    }
                }
            });
        }
        return view;
    }
}
