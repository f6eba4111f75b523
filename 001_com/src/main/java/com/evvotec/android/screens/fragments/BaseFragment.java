/*
 * Base for fragments: inflates the layout id each subclass returns, and offers shortcuts to the
 * hosting BaseActivity, to the active colour saved through CommonUtils, to typed view lookups and
 * to a toast built from messages.
 */
package com.evvotec.android.screens.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    /**
     * Preferences are fetched when the fragment instance is constructed.
     */
    public SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected ColorPicker getActiveColor() {
        return CommonUtils.getActiveColor(getActivity());
    }

    protected void setActiveColor(ColorPicker color) {
        CommonUtils.saveActiveColor(getActivity(), color);
    }

    /**
     * Returns null before the view is created or after it is destroyed, so callers must check the
     * result.
     */
    protected View findView(int id) {
        View v = null;
        if (getView() != null) {
            v = getView().findViewById(id);
        }
        return v;
    }
    protected ViewGroup findViewGroup(int id){
        // These casts are unchecked: a view of another type throws ClassCastException, and a
        // missing view gives null.
        ViewGroup viewGroup = (ViewGroup) findView(id);
        return viewGroup;
    }
    protected TextView findTextView(int id) {
        TextView view = (TextView) findView(id);
        return view;
    }

    protected ImageView findImageView(int id) {
        ImageView view = (ImageView) findView(id);
        return view;
    }

    /**
     * Appends each non-null message1 and message2 followed by ". "; for example, two messages with
     * one text each give "A. B. ". An empty list shows an empty toast.
     */
    public void showMessageBox(ArrayList<Message> messages) {
        String mString = "";
        for (Message message : messages) {
            if (message.message1 != null) {
                mString = mString + message.message1 + ". ";
            }
            if (message.message2 != null) {
                mString = mString + message.message2 + ". ";
            }
        }
        Toast.makeText(getActivity(), mString, Toast.LENGTH_LONG).show();
    }

    /**
     * The layout resource that onCreateView inflates for the subclass.
     */
    protected abstract int getLayoutId();
}
