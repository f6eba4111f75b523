package com.evvotec.android.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

public class StringUtil { // TODO: Ideally need to use this function for other places also where we check whether a string is empty or not.

    /**
     * Accepts any object and uses toString, so whitespace-only text counts as empty.
     */
    public static boolean isEmpty(Object str){
        return  ((str == null) || (str.toString().trim().length() == 0));
    }

    public static float calculateTextSizeForSingleLineFullScreen(TextView tv, String text, int maximumWidth) {

        Paint p = new Paint();
        Rect bounds = new Rect();

        p.setTypeface(tv.getTypeface());
        float fontSize = tv.getTextSize();

        p.setTextSize(fontSize);
        p.getTextBounds(text, 0, text.length(), bounds);

        // Shrinks one pixel at a time from the view's current size; if the text never fits,
        // fontSize goes to zero or below.
        while (bounds.width() > maximumWidth) {
            p.setTextSize(--fontSize);
            p.getTextBounds(text, 0, text.length(), bounds);
        }
        return fontSize;
    }
}
