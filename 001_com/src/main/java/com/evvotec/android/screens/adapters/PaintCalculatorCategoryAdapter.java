/*
 * Lists calculator categories and reuses recycled rows. Each row gets the category name, the id as
 * text in a hidden view, and an image fetched through FileCache. The fetch answers later, so the
 * image view is tagged with its URL. The callback draws the bitmap only if that tag still matches,
 * which keeps a reused row from showing another category's image.
 */
package com.evvotec.android.screens.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.webservice.responseBean.calculator.CalculatorCategory;

import java.io.File;
import java.util.List;

/**
 * Rows of the paint calculator's main or sub categories: image, name, and the category id in a
 * hidden text that the click handler reads back.
 */
public class PaintCalculatorCategoryAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<CalculatorCategory> categories;

    public PaintCalculatorCategoryAdapter(Activity activity, List<CalculatorCategory> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.paint_calculator_category_item, parent, false);
        CalculatorCategory category = categories.get(position);
        ((TextView) view.findViewById(R.id.category_name)).setText(category.getCategoryName());
        ((TextView) view.findViewById(R.id.category_id)).setText(String.valueOf(category.getCategoryId()));

        final ImageView imageView = (ImageView) view.findViewById(R.id.category_image);
        final String url = category.getCategoryUrl();
        // Cleared first so that a recycled row does not keep the previous category's picture while
        // the new one loads, or when this category has no URL.
        imageView.setImageDrawable(null);
        // Overwritten on every bind; this is the value that the callback compares the URL against.
        imageView.setTag(url);
        if (url != null && url.length() > 0) {
            FileCache.getFile(url, new FileCache.OnGetFileListener() {
                @Override
                public void success(File file) {
                    // The row may have been reused for another category meanwhile.
                    if (file != null && file.exists() && url.equals(imageView.getTag())) {
                        try {
                            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                        } catch (OutOfMemoryError e) {
                            // A bitmap too large to decode is recorded, and the row stays without
                            // an image instead of crashing.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        }
        return view;
    }
}
