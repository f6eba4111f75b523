package com.evvotec.android.interfaces;

import com.evvotec.android.screens.common.BaseMapFragment;

/**
 * Contract interface that all map bean controllers should implement.
 * <p/>
 * Contains 3 methods:
 * <ul>
 * <li><code>beforeInitialize()</code> - for initializing custom objects that need to be initialized before all
 * other initializations occur.</li>
 * <li><code>initViews()</code> - used for layout inflation and views binding</li>
 * <li><code>initListeners()</code> - used for setting some view listeners mainly.</li>
 * </ul>
 */
public interface MapControllerInit {

    /**
     * Used for initializing custom objects that need to be initialized before all
     * other initializations occur.
     */
    void beforeInitialize(BaseMapFragment activity);

    /**
     * Used for layout inflation and views binding.
     */
    void initViews(BaseMapFragment fragment);

    /**
     * Used for setting some view listeners mainly.
     */
    void initListeners();
}
