package com.evvotec.android.interfaces;

/**
 * Interface used for detecting back pressed action from inside fragments.
 */
public interface CustomBackStack {

    /**
     * Method executed on activity onBackPressed
     */
    void backPressed();
}
