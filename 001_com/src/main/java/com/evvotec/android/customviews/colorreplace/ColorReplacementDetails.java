/*
 * Mutable record passed to colour-replacement steps: touched point, colours (-1 means unset, and
 * the flood fill returns early then), bitmaps, image paths and path history.
 */
package com.evvotec.android.customviews.colorreplace;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ColorReplacementDetails
{
 public int sourceColor = -1;
 public int destinationColor = -1;

 public String currentImagePath;
 public String previousImagePath;
 public String originalImagePath;

 public Bitmap originalBitmap;

 public Bitmap currentBitmap;

 public int touchX;
 public int touchY;

 public ArrayList<String> history = new ArrayList<String>();

}
