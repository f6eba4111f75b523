package com.evvotec.android.utils;

/**
 * Fixed values shared by several screens.
 */
public class AppConstant {
    /** Core version sent with the device information; must parse as a float. */
    public static String version = "1.2";

    /** Permissions asked of Facebook before a photo is posted. */
    public static String[] FACEBOOK_PERMISSIONS = {"publish_actions"};

    /** Folder under the cache dir holding downloaded room photos and masks (FileCache's folder). */
    public static String PREMASKED_ORIGINAL_IMAGE_PATH = "cache";

    /** Folder under the files dir holding the recoloured room photos. */
    public static String PREMASKED_RESULT_IMAGE_PATH = "premasked_result";

    /** Name prefix of the colour-replace step images in files/palette_images. */
    public static String outputFileName = "color_replace_";

    /** Numbers the colour-replace step images, so each gets a new name. */
    public static int counter = 0;
}
