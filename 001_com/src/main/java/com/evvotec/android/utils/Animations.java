/*
 * Animated show and hide of a view: a short fade in, or a fade out that ends with the view gone.
 */
package com.evvotec.android.utils;

import android.content.Context;
import android.view.View;

public class Animations {

    public static void setVisible(Context context, View view) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration(context));
    }

    public static void setGone(Context context, final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration(context)).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    private static long duration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
