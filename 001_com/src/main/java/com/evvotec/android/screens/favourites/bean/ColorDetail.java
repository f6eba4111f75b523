/*
 * Plain holder for one saved colour's fields, all boxed and so possibly null.
 */
package com.evvotec.android.screens.favourites.bean;

public class ColorDetail {
    public Integer id;
    public Integer colorValue;
    public Integer colorId;
    public String colorName;
    public String colorCode;
    public Integer fandeckId;
}
