package com.evvotec.android.interfaces;

import com.evvotec.android.screens.common.BaseFragment;

/**
 * Contract interface that all bean controllers should implement.
 * <p/>
 * Contains 4 methods:
 * <ul>
 * <li><code>beforeInitialize()</code> - for initializing custom objects that need to be initialized before all
 * other initializations occur.</li>
 * <li><code>initViews()</code> - used for layout inflation and views binding</li>
 * <li><code>afterInitViews()</code> - used for initialization some objects that needs to be initialized  after all other initializations occur.</li>
 * <li><code>initListeners()</code> - used for setting some view listeners mainly.</li>
 * </ul>
 */
public interface ControllerInit {

    /**
     * Used for initializing custom objects that need to be initialized before all
     * other initializations occur.
     */
    void beforeInitialize(BaseFragment activity);

    /**
     * Used for layout inflation and views binding.
     */
    void initViews(BaseFragment fragment);

    /**
     * Used for initialization some objects that needs to be initialized  after all other initializations occur.
     */
    void afterInitViews();

    /**
     * Used for setting some view listeners mainly.
     */
    void initListeners();
}
