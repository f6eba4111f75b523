/*
 * Caches the stripes and their colors for one fandeck content URI at a time, read from a content
 * provider. getStripes serves the cached list when the URI matches; otherwise it drops the cache
 * and reloads through loadStripes, which reads all colors in one query sorted by stripe id and
 * groups them into stripes. clearDataForFandeck empties the cache only when it belongs to the
 * given URI. Both public methods are synchronized so that the URI and its list always change
 * together.
 */
package com.evvotec.android.database;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.database.model.BasicRGBColor;
import com.evvotec.android.database.model.BasicStripe;

import java.util.ArrayList;
import java.util.List;

public class StripeCache {

    private Uri cachedFandeckUri;
    private List<BasicStripe> cachedStripes;
    private Context context;

    public StripeCache(Context context) {
        this.context = context;
    }

    public synchronized List<BasicStripe> getStripes(Uri uri) {
        // A hit needs both fields set, so a null result from an empty fandeck is never served from
        // cache, and the next call queries again.
        if (cachedStripes != null && cachedFandeckUri != null) {
            if (uri.equals(cachedFandeckUri)) {
                return cachedStripes;
            } else {
                // The cache is cleared before the load so that a failed load cannot leave another
                // fandeck's stripes behind.
                cachedStripes = null;
                cachedFandeckUri = null;
            }
        }
        try {
            cachedStripes = loadStripes(uri);
            cachedFandeckUri = uri;
        } catch (RemoteException e) {
            // Only RemoteException is caught; the method then returns cachedStripes, which is null
            // at this point.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return cachedStripes;
    }

    /**
     * Any other URI leaves the current cache in place.
     */
    public synchronized void clearDataForFandeck(Uri uri) {
        if (cachedFandeckUri != null && cachedFandeckUri.equals(uri)) {
            cachedStripes = null;
            cachedFandeckUri = null;
        }
    }

    private List<BasicStripe> loadStripesRecursive(Uri fandeckUri) throws RemoteException {
        // Stripes are listed under <fandeck>/stripes, and the colors of stripe 7 are under
        // <fandeck>/stripes/7/colors.
        Uri uri = Uri.withAppendedPath(fandeckUri, "stripes");
        // One client serves the stripe query and every per-stripe colors query, and it is closed
        // after the loop.
        ContentProviderClient cpc = context.getContentResolver().acquireContentProviderClient(uri);
        Cursor cursor = cpc.query(uri, new String[]{"_id", "name"}, null, null, null);
        List<BasicStripe> result = null;
        if (cursor != null) {
            // With no rows, result stays null rather than becoming an empty list.
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                result = new ArrayList<>(cursor.getCount());
                do {
                    BasicStripe stripe = new BasicStripe();
                    stripe.setId(cursor.getInt(0));
                    stripe.setName(cursor.getString(1));
                    stripe.setColors(loadColors(cpc, Uri.withAppendedPath(uri, stripe.getId() + "/colors")));
                    result.add(stripe);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        cpc.close();
        return result;
    }

    /**
     * When the query returns a cursor with no rows, this returns an empty list, unlike the stripe
     * loaders, which return null.
     */
    private List<BasicRGBColor> loadColors(ContentProviderClient cpc, Uri uri) throws RemoteException {
        Cursor cursor = cpc.query(uri, new String[]{"_id", "rgb"}, null, null, null);
        List<BasicRGBColor> result = new ArrayList<>(cursor.getCount());
        if (cursor != null) {
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    BasicRGBColor color = new BasicRGBColor();
                    color.setId(cursor.getLong(0));
                    color.setRGB(cursor.getInt(1));
                    result.add(color);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private List<BasicStripe> loadStripes(Uri fandeckUri) throws RemoteException {
        Uri uri = Uri.withAppendedPath(fandeckUri, "colors");
        // The ascending stripeid sort is required by the grouping loop below. Columns 0 to 3 are
        // id, rgb, stripe id and stripe name.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "rgb", "stripeid", "stripeName"}, null, null, "stripeid ASC");
        List<BasicStripe> result = null;
        if (cursor != null) {
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                result = new ArrayList<>();
                BasicStripe currentStripe = null;
                // rows are sorted by stripe id, so a new stripe starts whenever the id changes
                do {
                    long stripeId = cursor.getLong(2);
                    // For example, stripe ids 3, 3, 5 give two stripes, the first with two colors.
                    // Unsorted rows 3, 5, 3 would add stripe 3 twice.
                    if (currentStripe == null || currentStripe.getId() != stripeId) {
                        currentStripe = new BasicStripe();
                        currentStripe.setId(stripeId);
                        currentStripe.setName(cursor.getString(3));
                        currentStripe.setColors(new ArrayList<>());
                        result.add(currentStripe);
                    }
                    BasicRGBColor color = new BasicRGBColor();
                    color.setId(cursor.getLong(0));
                    color.setRGB(cursor.getInt(1));
                    currentStripe.getColors().add(color);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }


}
