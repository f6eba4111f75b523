package com.evvotec.android.utils;

/**
 * A pair whose two values may be changed after it is made, e.g. a device and its latest signal
 * strength.
 */
public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
