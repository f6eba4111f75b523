package com.evvotec.android.screens.fandeck.bean;

import java.util.ArrayList;
import java.util.Objects;

/**
 * One fandeck as the colour collections screen and the fandeck chooser show it: its id, name,
 * description and stripes in fandeck order. Two fandecks are equal when their ids are.
 */
public class FandeckDetail {

    /**
     * Boxed, so that removing an id from a list of ids removes that value and not an index.
     */
    public Integer id;
    public String fandeckName;
    public String fandeckDetails = "";
    public ArrayList<StripeDetails> stripes = new ArrayList<StripeDetails>();

    @Override
    public boolean equals(Object o) {
        return o instanceof FandeckDetail && Objects.equals(id, ((FandeckDetail) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
