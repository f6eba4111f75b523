package com.evvotec.android.screens.adapters;

import java.util.List;

/**
 * One section of a SectionAdapter: its title and its items (null for a section to leave out).
 */
public class SectionItem {

    private final String title;
    private final List<?> list;

    public SectionItem(String title, List<?> list) {
        this.title = title;
        this.list = list;
    }

    public String getTitle() {
        return title;
    }

    public List<?> getList() {
        return list;
    }
}
