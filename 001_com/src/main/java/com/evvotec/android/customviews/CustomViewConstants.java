/*
 * Loads the app's light and medium typefaces from the fonts asset folder once and keeps them in
 * static fields. The custom text views read them, and setFonts can apply one to a whole view tree.
 * A font name saved in shared preferences under appFontName replaces both defaults when a matching
 * .otf asset exists; otherwise each field falls back to its own default. The getters only return
 * the cached fields, so loadFonts, setFonts or getFontType must run before views read them, or the
 * views get null.
 */
package com.evvotec.android.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;

import java.util.Arrays;
import java.util.List;

public class CustomViewConstants {

    /**
     * Default asset base names; loadFont adds the fonts/ prefix and the .otf suffix.
     */
    public interface FONTS {
        String FONT_1 = "GothamLight";
        String FONT_2 = "GothamMedium";

    }

    /**
     * Each field is set only while it is null, so a later change of appFontName has no effect for
     * the life of the process.
     */
    static Typeface lightFont;
    static Typeface mediumFont;

    private static void checkFontsLoaded(Context context) {
        SharedPreferences sharedPreferences = WhiteLabelApplication.getSharedPreferences();
        String fontName = "";

        if (sharedPreferences.contains("appFontName")) {
            fontName = sharedPreferences.getString("appFontName", "");
        }

        String imagePath = context.getResources().getString(R.string.help_content_path);

        String imageNormalPath = imagePath.substring(0, imagePath.length() - 1);
        String folderName = imageNormalPath.substring(0, imageNormalPath.lastIndexOf("/"));

        boolean fileExists = false;

        if (lightFont == null) {

            if (!fontName.isEmpty() && !fontName.equals("null")) {

                String[] fontFiles = new String[0];
                try {
                    fontFiles = context.getAssets().list("fonts");
                    List<String> fontFilesList = Arrays.asList(fontFiles);
                    // The custom name counts only if its name plus .otf is listed under fonts; any
                    // error while listing assets falls back to the default.
                    fileExists = fontFilesList.contains(fontName + ".otf");
                } catch (Exception e) {
                    fileExists = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // When the custom file exists it fills both the light and the medium field, so
                // bold and regular text then share one face.
                if (fileExists) {
                    lightFont = loadFont(context, fontName);
                } else {
                    lightFont = loadFont(context, FONTS.FONT_1);
                }
            } else {
                lightFont = loadFont(context, FONTS.FONT_1);
            }

        }

        if (mediumFont == null) {

            if (!fontName.isEmpty() && !fontName.equals("null")) {

                String[] fontFiles = new String[0];
                try {

                    fontFiles = context.getAssets().list("fonts");
                    List<String> fontFilesList = Arrays.asList(fontFiles);
                    fileExists = fontFilesList.contains(fontName + ".otf");

                } catch (Exception e) {
                    fileExists = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                if (fileExists) {
                    mediumFont = loadFont(context, fontName);
                } else {
                    mediumFont = loadFont(context, FONTS.FONT_2);
                }

            } else {
                mediumFont = loadFont(context, FONTS.FONT_2);
            }
        }
    }

    public static void loadFonts(Context context) {
        checkFontsLoaded(context);
    }

    private static Typeface loadFont(Context context, String fontName) {
        // createFromAsset throws when the asset is missing, so both defaults must exist under
        // fonts/.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
    }

    public static Typeface getFontType(Context context, AttributeSet attrs) {
        // Reads android:textStyle raw from the XML; bold alone arrives as the string 0x1 and maps
        // to medium, while bold|italic (0x3), any other value or no attribute maps to light.
        String weight = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");

        // Loading is triggered only by a null light font; a null medium font next to a loaded
        // light font is not retried here.
        if (lightFont == null) {
            CustomViewConstants.loadFonts(context);
        }

        if (weight != null) {
            if (weight.equalsIgnoreCase("0x1")) {
                return mediumFont;
            } else {
                return lightFont;
            }
        }

        return lightFont;
    }

    /**
     * Ignores bold and applies the light font to every TextView in the tree.
     */
    public static void setFonts(Context context, View v) {
        checkFontsLoaded(context);
        setFont(v, lightFont);
    }

    public static Typeface getLightFont(Context context) {
        return lightFont;
    }

    public static Typeface getMediumFont(Context context) {
        return mediumFont;
    }

    /**
     * Swaps a bold typeface for the medium app font and anything else for the light one, as
     * CustomTextView does; skipped in the layout preview, where the shared fonts are not loaded.
     */
    public static void setAppFont(TextView view) {
        if (!view.isInEditMode()) {
            if (view.getTypeface() != null && view.getTypeface().isBold()) {
                view.setTypeface(getMediumFont(view.getContext()));
            } else {
                view.setTypeface(getLightFont(view.getContext()));
            }
        }
    }

    /**
     * Walks the tree depth first: a ViewGroup recurses into each child, and a TextView or any
     * subclass, such as Button, gets the font.
     */
    private static void setFont(View v, Typeface f) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setFont(((ViewGroup) v).getChildAt(i), f);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(f);
        }
    }

}
