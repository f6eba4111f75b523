/*
 * Click listener that opens a new FeedbackFragment through the contact fragment's base activity.
 */
package com.evvotec.android.screens.fragments;

import android.view.View;

class FeedbackButtonListener implements View.OnClickListener {
    final ContactFragment fragment;

    FeedbackButtonListener(ContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getBaseActivity().addFragment(FeedbackFragment.create(fragment.getActivity()), true);
    }
}
