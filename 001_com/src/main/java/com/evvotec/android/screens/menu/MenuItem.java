/*
 * Immutable holder of a menu entry's id, label string resource and icon drawable resource; the
 * two-argument constructor leaves the icon at 0, as sub-menu rows show no icon.
 */
package com.evvotec.android.screens.menu;

public class MenuItem {

    private int id;
    private int labelResId;
    private int iconResId;

    public MenuItem(int id, int labelResId, int iconResId) {
        this.id = id;
        this.labelResId = labelResId;
        this.iconResId = iconResId;
    }

    public MenuItem(int id, int labelResId) {
        this.id = id;
        this.labelResId = labelResId;
    }

    public int getId() {
        return id;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
