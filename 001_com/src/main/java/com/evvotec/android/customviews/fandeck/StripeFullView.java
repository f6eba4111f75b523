/*
 * loadFullStripe clears the container and adds one full-width block per colour, tagged with its
 * ColorPicker, in list order. addFooter appends after whatever is already there, so it must follow
 * loadFullStripe, which would otherwise remove it. A tap reads the colour back from the view's tag
 * and passes it to the host activity's main fragment, but only when that fragment is a
 * SearchByFandeckFragment. Sizes are given in dp and converted to pixels for the screen.
 */
package com.evvotec.android.customviews.fandeck;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvotec.android.customviews.CustomViewConstants;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.fandeck.SearchByFandeckFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Shows a tapped stripe at full size in a vertical container: one block per colour in the colour,
 * with its name and code, and a footer with the stripe name. Tapping a colour selects it on the
 * colour collections screen.
 */
public class StripeFullView {

    /**
     * Opaque light grey used for the footer, which always has black text.
     */
    private static final int FOOTER_COLOR = 0xFFDDDDDD;

    private final Activity mActivity;

    public StripeFullView(Activity activity) {
        mActivity = activity;
    }

    public void loadFullStripe(LinearLayout container, ArrayList<ColorPicker> colors) {
        // Also removes any footer that was added earlier.
        container.removeAllViews();
        for (ColorPicker color : colors) {
            TextView colorView = newTextView();
            colorView.setBackgroundColor(CommonUtils.getARGB(color));
            // Picks black or white text so it stays readable on the colour's own background.
            colorView.setTextColor(CommonUtils.isColorLight(color) ? Color.BLACK : Color.WHITE);
            // The code line is added only when the code exists and differs from the name: a name
            // "Sand" with code "Sand" shows just "Sand", while code "S12" shows "Sand", a line
            // break, then "S12".
            colorView.setText(color.color_code == null || color.color_code.equals(color.color_name)
                    ? color.color_name : color.color_name + "\n" + color.color_code);
            colorView.setMinHeight(dp(56));
            // The tag is how the shared click handler learns which colour was tapped.
            colorView.setTag(color);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectColor((ColorPicker) v.getTag());
                }
            });
            container.addView(colorView);
        }
    }

    public void addFooter(LinearLayout container, String stripeName) {
        TextView footer = newTextView();
        footer.setBackgroundColor(FOOTER_COLOR);
        footer.setTextColor(Color.BLACK);
        footer.setText(stripeName);
        container.addView(footer);
    }

    private TextView newTextView() {
        TextView textView = new TextView(mActivity);
        textView.setPadding(dp(8), dp(8), dp(8), dp(8));
        textView.setTypeface(CustomViewConstants.getLightFont(mActivity));
        // Width matches the container and height wraps the text, giving stacked full-width rows.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private int dp(int value) {
        // Converts dp to whole pixels, e.g. 8 dp becomes 16 px at a density of 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mActivity.getResources().getDisplayMetrics());
    }

    /**
     * Hands the colour to the colour collections fragment that the host activity shows.
     */
    private void selectColor(ColorPicker color) {
        // In any other host or fragment, the tap is ignored.
        if (mActivity instanceof BaseActivity) {
            Fragment fragment = ((BaseActivity) mActivity).myMainFragment;
            if (fragment instanceof SearchByFandeckFragment) {
                ((SearchByFandeckFragment) fragment).onColorSelected(color);
            }
        }
    }
}
