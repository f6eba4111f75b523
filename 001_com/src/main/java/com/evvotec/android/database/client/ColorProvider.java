package com.evvotec.android.database.client;

/**
 * Column names and the MIME type for color rows returned by the provider. The stripe and fandeck
 * name columns are aliases produced by the join projection, not physical columns.
 */
public interface ColorProvider {
    // The MIME type for an individual color
    public static final String COLOR_ITEM_TYPE =
            "vnd.android.cursor.item/ppg-color";

    // Columns include all color details

    // The ID of the color item
    public static final String COLOR_ID = "_id";

    // Column for color name
    public static final String COLOR_NAME = "color_name";

    // Column for color code
    public static final String COLOR_CODE = "color_code";

    // Column for color sequence
    public static final String COLOR_SEQ = "seq";

    // Column for RGB value
    public static final String COLOR_RGB = "rgb";

    // Column for light reflectance value
    public static final String COLOR_LRV = "lrv";

    // Column for L value
    public static final String COLOR_LAB_L = "lab_l";

    // Column for A value
    public static final String COLOR_LAB_A = "lab_a";

    // Column for B value
    public static final String COLOR_LAB_B = "lab_b";

    // Column for C value
    public static final String COLOR_CMYK_C = "cmyk_c";

    // Column for M value
    public static final String COLOR_CMYK_M = "cmyk_m";

    // Column for Y value
    public static final String COLOR_CMYK_Y = "cmyk_y";

    // Column for K value
    public static final String COLOR_CMYK_K = "cmyk_k";

    // Column for H value
    public static final String COLOR_HSV_H = "hsv_h";

    // Column for S value
    public static final String COLOR_HSV_S = "hsv_s";

    // Column for V value
    public static final String COLOR_HSV_V = "hsv_v";

    // Column for whether color is a custom color
    public static final String COLOR_CUSTOM = "custom";

    // Column for color stripe name
    public static final String COLOR_STRIPE_NAME = "stripeName";

    // Column for fandeck ID
    public static final String COLOR_FANDECK_ID = "fandeckId";

    // Column for fandeck name
    public static final String COLOR_FANDECK_NAME = "fandeckName";

    // Column for fandeck sort order
    public static final String COLOR_FANDECK_SORT_ORDER = "sort_order";
}
