/*
 * Binds product rows in a catalogue list. Each row shows the product name at once and loads its
 * image asynchronously through FileCache. List rows are recycled, so each bind tags the image view
 * with a fresh token, and the callback draws only if that tag still matches. This keeps a late
 * file load from landing on a row that now shows another product. Decode failures are reported to
 * Crashlytics, and an out-of-memory failure also shows a toast.
 */
package com.evvotec.android.screens.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.evvotec.android.R;
import com.evvotec.android.cache.FileCache;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.webservice.responseBean.calculator.Product;

import java.io.File;
import java.util.List;

public class SelectProductAdapter extends AbstractAdapterWithViewHolder<Product>{

    private Context context;

    public SelectProductAdapter(Context context, List<Product> mList) {
        super(context,R.layout.product_catalog_list_item, mList);
        this.context = context;
    }

    private final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    public void init(ViewHolder viewHolder, Product data) {
        final ImageView productImage=(ImageView)viewHolder.findViewById(R.id.product_image);
        // The callback compares this object by identity, and any later bind of the same view
        // replaces it.
        final Object bindToken = new Object();
        productImage.setTag(R.id.product_image, bindToken);
        // Clearing the drawable at once keeps a recycled row from showing the previous product's
        // picture while the new file loads.
        productImage.setImageDrawable(null);

        FileCache.getFile(data.getImageUrl(), new FileCache.OnGetFileListener() {

            @Override
            public void success(File file) {
                if (productImage.getTag(R.id.product_image) != bindToken) {
                    return;
                }
                if(file != null && file.exists()) {
                    Bitmap bitmap;
                    // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                    // catch to be reported and shown to the user.
                    try {
                        bitmap = BitmapFactory.decodeFile(FileCache.getCachePath(file.getAbsolutePath()));
                        productImage.setImageBitmap(bitmap);
                    } catch (OutOfMemoryError error) {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        CommonUtils.showOutOfMemoryToast(context);
                    }catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
        ((TextView)viewHolder.findViewById(R.id.product_name)).setText(data.getName());

    }
}
