package com.evvotec.android.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Puts fragments into a container, takes them out, and finds them again by tag. A fragment put on
 * the back stack is recorded there under its tag.
 */
public class FragmentUtil {

    /**
     * Shows the fragment in the container in place of the fragments there, under the tag.
     */
    public static void load(FragmentManager fm, Fragment fragment, String tag, int containerId,
                            boolean addToBackStack, boolean reorder) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setReorderingAllowed(reorder);
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public static void remove(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction().remove(fragment).commit();
    }

    public static boolean exist(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag) != null;
    }

    /**
     * Shows again the fragment that the manager holds under the tag, when it is hidden or detached.
     */
    public static void loadIfExist(FragmentManager fm, String tag, int containerId, boolean addToBackStack) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null || (fragment.isAdded() && !fragment.isHidden() && !fragment.isDetached())) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.replace(containerId, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
