/*
 * Runs a controller's setup hooks in a fixed order at construction: before-initialize, view
 * lookup, after-views, then listeners.
 */
package com.evvotec.android.screens.common;

import android.view.View;

import com.evvotec.android.interfaces.ControllerInit;

public abstract class BaseController implements ControllerInit, View.OnClickListener {
    public BaseController(BaseFragment baseFragment) {
        beforeInitialize(baseFragment);
        initViews(baseFragment);
        afterInitViews();
        initListeners();
    }
}
