package com.evvotec.android.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the app; its listener is told when the image of a page has been loaded.
 */
public class CustomImageView extends AppCompatImageView {

    /**
     * Told the drawable that was loaded for the item with the given id (the pager position).
     */
    public interface OnImageViewListener {
        void onImageLoadingCompleted(int id, Drawable drawable);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
