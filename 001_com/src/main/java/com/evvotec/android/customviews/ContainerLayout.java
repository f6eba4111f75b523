package com.evvotec.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A LinearLayout that slides in from the top when shown and slides back up when hidden, e.g. the
 * message box of the screens.
 */
public class ContainerLayout extends LinearLayout {
    private static final long DURATION_MS = 300;

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the layout visible, sliding down from above its place.
     */
    public void showAnimationFromTop() {
        animate().cancel();
        setTranslationY(0);
        setVisibility(VISIBLE);
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        slideIn.setDuration(DURATION_MS);
        startAnimation(slideIn);
    }

    /**
     * Slides the layout back up out of its place, then hides it (GONE).
     */
    public void showAnimationFromBottom() {
        animate().translationY(-getHeight()).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                setTranslationY(0);
            }
        });
    }
}
