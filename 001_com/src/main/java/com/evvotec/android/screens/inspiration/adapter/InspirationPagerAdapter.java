/*
 * ViewPager adapter that shows one image page per ImagesData entry. instantiateItem inflates a
 * page, shows the image straight from the local file cache when the file exists, and otherwise
 * asks FileCache to fetch it and shows it once the callback reports an existing file. The page
 * view itself is the key object handed back to the pager, which is why destroyItem removes it
 * directly and isViewFromObject compares by identity. onImageLoadingCompleted writes a drawable
 * back onto the matching item, and getIconResId gives the page indicator its icon.
 */
package com.evvotec.android.screens.inspiration.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.IconPagerAdapter;
import com.evvotec.android.R;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.customviews.CustomImageView;
import com.evvotec.android.webservice.responseBean.ImagesData;

import java.io.File;
import java.util.List;

public class InspirationPagerAdapter extends PagerAdapter implements IconPagerAdapter, CustomImageView.OnImageViewListener, ImageLoadingListener {

    private Context mContext;
    private List<ImagesData> mItems;

    public InspirationPagerAdapter(Context context, List<ImagesData> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        // Page count follows the list held by reference, so a change to that list must be followed
        // by notifyDataSetChanged before the pager reads the new size.
        return mItems.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself as its key, so identity is enough to match a
        // view to its page.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View view = View.inflate(mContext, R.layout.inspiration_pager_view, null);
        final ImageView customImageView = (ImageView) view.findViewById(R.id.inspiration_image_view);
        final ImagesData imagesData = mItems.get(position);
        // Disk caching is on and there is no delay, so a cached page appears as soon as it is
        // created.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .delayBeforeLoading(0)
                .build();
        File file = new File(FileCache.getCachePath(imagesData.url));
        if (file.exists()) {
            ImageLoader.getInstance().displayImage("file://" + FileCache.getCachePath(imagesData.url), customImageView, options);
        } else {
            // The callback displays from the cache path rather than the passed file, and only when
            // the file exists; with a null or missing file the page stays without an image.
            FileCache.getFile(imagesData.url, new FileCache.OnGetFileListener() {
                @Override
                public void success(File file) {
                    if (file != null && file.exists()) {
                        ImageLoader.getInstance().displayImage("file://" + FileCache.getCachePath(imagesData.url), customImageView, options);
                    }
                }
            });
        }

        try {
            // addView throws if the view already has a parent, so any existing parent is detached
            // first; a failure there is only recorded.
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        container.addView(view);

        Log.e("InspirationPagerAdapter", "instantiateItem");
        // The item is kept on the view so code holding the page view can get back to its data.
        view.setTag(imagesData);

        return view;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onImageLoadingCompleted(int position, Drawable drawable) {
        // Positions at or past the list size are ignored instead of throwing.
        if (mItems.size() > position) {
            mItems.get(position).drawable = drawable;
        }
    }

    @Override
    public int getIconResId(int index) {
        // Every page uses the same selector drawable, so the indicator tells pages apart only by
        // its selected state.
        return R.drawable.selector_ic_page_indicator;
    }
}
