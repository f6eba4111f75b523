package com.evvotec.android.screens.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.customviews.ContainerLayout;
import com.evvotec.android.interfaces.CustomBackStack;
import com.evvotec.android.screens.common.adapter.MessagesAdapter;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.sideMenu.SideMenuScreen;
import com.evvotec.android.screens.sideMenu.SlidingMenuController;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Filename: BaseMapFragment
 * Description: BaseMap fragment can be used when Map is involved in implementing a public or Private screen
 */
public class BaseMapFragment extends SupportMapFragment implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, CustomBackStack, SlidingMenuController.OnMenuClickListener {
    public static final int BUTTON_LEFT_1 = 1;
    public static final int BUTTON_LEFT_2 = 2;
    public static final int BUTTON_LEFT_3 = 3;

    public static final int BUTTON_RIGHT_1 = 1;
    public static final int BUTTON_RIGHT_2 = 2;
    public static final int BUTTON_RIGHT_3 = 3;
    public static final int BUTTON_RIGHT_4 = 4;
    public static final int BUTTON_RIGHT_5 = 5;
    public String mFragmentName;
    LinearLayout mContentContainer;
    public Button btn_Left1, btn_Left2;
    public Button btn_right1, btn_right2, btn_right3, btn_right4, btn_right5;
    public View mRoot;
    public View mapOverLay;
    private View menu;
    private FrameLayout mMainFramLayout;
    Timer timer = new Timer();
    private ContainerLayout mMessagesLayout;
    private SlidingMenuController mSlidingMenuController;
    private RelativeLayout mBrandingLogoLayout;


    private ListView lvMessages;
    public View btn_Left3;

    /**
     * Runs on the timer's background thread, so the hide is posted to the UI thread. If the
     * fragment is detached, getActivity() is null and the resulting exception is recorded instead
     * of crashing the timer thread.
     */
    public class CloseMsgBoxTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMessageBox();
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // This was the only task on this timer, so end its background thread.
            timer.cancel();
        }

    }

    /**
     * Returns the view for this fragment. This view includes compulsory header,
     * left menu.
     *
     * @param pContext      : current activity context
     * @param frameResource : current view that need to be added to base view as container
     * @param fragmentName  : name of the current fragment
     */
    public View getContainerView(Context pContext, View frameResource, String fragmentName) {

        // Assign the current fragment name to local variable
        mFragmentName = fragmentName;
        // The outer frame holds the side menu at index 0 and the screen content at index 1, so the
        // content is drawn above the menu and slides over it.
        mMainFramLayout = (FrameLayout) LayoutInflater
                .from(getActivity()).inflate(R.layout.base_layout_with_menu, null);
        SideMenuScreen sideMenuScreen = new SideMenuScreen(getActivity());
        menu = sideMenuScreen.getView();
        // add menu views depending in if user is logged
        sideMenuScreen.setViewBasedOnLogin();

        // Clickable so that touches on empty areas of the content do not fall through to the menu
        // layer below it.
        mRoot = View.inflate(pContext, R.layout.base_layout, null);
        mRoot.setClickable(true);
        mContentContainer = (LinearLayout) mRoot.findViewById(R.id.base_layout_container);
        mContentContainer.addView(frameResource);

        View[] layers = new View[]{menu, mRoot};
        mMainFramLayout.addView(layers[0], 0);
        mMainFramLayout.addView(layers[1], 1);

        // mapOverLay is passed as it stands here; it is only non-null if a subclass assigned it
        // before this call.
        mSlidingMenuController = new SlidingMenuController(getActivity(),
                mRoot, menu, mapOverLay, this);

        // Focus is needed for the key listener below to receive the back key.
        mRoot.setFocusableInTouchMode(true);
        mRoot.requestFocus();
        mRoot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back with the menu open closes the menu through the menu button's click path and
                // consumes the event. btn_Left1 must have been assigned by then or this throws.
                if (keyCode == KeyEvent.KEYCODE_BACK && isSideMenuOn()) {
                    // hide menu if open
                    btn_Left1.performClick();
                    return true;
                }
                return false;
            }
        });

        // Active the listener to detect when the back button is clicked
        if (isAdded()) {
            try {
                getParentFragmentManager().addOnBackStackChangedListener(this);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Must run before showMessageBox or hideMessageBox, which dereference the message views
        // set here.
        initMessagesLayout(mRoot);
        return mMainFramLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isAdded()) {
            try {
                getParentFragmentManager().removeOnBackStackChangedListener(this);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private void initMessagesLayout(View root) {

        // Message box layout
        mMessagesLayout = (ContainerLayout) root.findViewById(R.id.base_layout_messagebox);
        lvMessages = (ListView) mMessagesLayout
                .findViewById(R.id.base_layout_messages_lv);

    }


    /**
     * Empty hook for subclasses; registered as a back stack listener in getContainerView.
     */
    @Override
    public void onBackStackChanged() {

    }


    /**
     * Override this method to add desired behaviour to hardware / software back button press
     */
    @Override
    public void backPressed() {

    }

    /**
     * Override or change left button listeners here
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * This method is used for changing the default background color
     * Do not use this if background for the screen is image
     *
     * @param color
     */
    public void setBackgroundColor(int color) {

        mRoot.setBackgroundColor(color);

    }


    /**
     * Call this method to remove side menu altogether
     * Exist so that we can have different side for public and private user screens
     */
    public void removeSideMenu() {
        menu.setVisibility(View.GONE);
    }

    /**
     * This method helps setting listeners for the side menu item
     * Please return the side menu button in following ENUM sequence
     *
     * @param index
     * @return
     */
    public View getRightSideButtonAtIndex(int index, boolean isVisible) {

        View view = null;

        switch (index) {
            case BUTTON_RIGHT_1:
                // The exception is created but never thrown, so this case behaves like the others.
                new RuntimeException("You need to call showInfoButton() to access this button");
                view = btn_right1;
                break;

            case BUTTON_RIGHT_2:
                view = btn_right2;
                break;

            case BUTTON_RIGHT_3:
                view = btn_right3;
                break;
            case BUTTON_RIGHT_4:
                view = btn_right4;
                break;
            case BUTTON_RIGHT_5:
                view = btn_right5;
                break;
        }

        if (view != null) {
            if (isVisible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        return view;
    }


    /**
     * This method helps setting listeners for the side menu item
     * Please return the side menu button in following ENUM sequence
     *
     * @param index
     * @return
     */
    public View getLeftSideButtonAtIndex(int index, boolean isVisible) {

        View view = null;

        switch (index) {
            case BUTTON_LEFT_1:
                new RuntimeException("You need to call showMenuButton() to access this button");
                view = btn_Left1;
                break;

            case BUTTON_LEFT_2:
                new RuntimeException("You need to call showBackButton() to access this button");
                view = btn_Left2;
                break;

            case BUTTON_LEFT_3:
                view = btn_Left3;
                break;

        }

        if (view != null) {
            if (isVisible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        return view;
    }


    public void showTitleBar(boolean isVisible) {
    }

    /**
     * Use this to show / hide back button
     *
     * @param visible : true or false to show or hide button
     * @return :: left button no 2
     */
    public View showBackButton(boolean visible) {

        if (visible)
            btn_Left2.setVisibility(View.VISIBLE);
        else
            btn_Left2.setVisibility(View.GONE);

        return btn_Left2;
    }

    /**
     * Use this to show / hide side menu button
     *
     * @param visible : true or false to show or hide button
     * @return ::left button no 1
     */
    public View showMenuButton(boolean visible) {

        if (visible)
            btn_Left1.setVisibility(View.VISIBLE);
        else
            btn_Left1.setVisibility(View.GONE);

        return btn_Left1;
    }


    public View showInfoButton(boolean visible, String info) {

        if (visible) {
            btn_right1.setVisibility(View.VISIBLE);
        } else {
            btn_right1.setVisibility(View.GONE);
        }

        return btn_right1;
    }

    /**
     * Show the message box on the top of screen
     */
    public void showMessageBox(ArrayList<Message> messagesList) {
        if (mMessagesLayout.getVisibility() == View.GONE) {
            mMessagesLayout.showAnimationFromTop();

            // Apply adapter to the user's clicked item
            MessagesAdapter msgAdapter = new MessagesAdapter(getActivity(),
                    messagesList, new MessagesAdapter.OnMessageListener() {
                // When the last message is deleted, the box is hidden at once and the pending
                // auto-close is cancelled. A cancelled Timer cannot be reused, which is why a new
                // one is created on every show.
                @Override
                public void onMessageRemove(int msgCount) {
                    if (msgCount == 0) {
                        mMessagesLayout.setVisibility(View.GONE);
                        // Close the existing timer task since no more messages
                        timer.cancel();
                        timer.purge();
                    }
                }
            });
            lvMessages.setAdapter(msgAdapter);

            // Auto-hides the box after 3000 ms (3 s) unless all messages are removed first.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new CloseMsgBoxTimerTask(), 3000);
        }
    }

    /**
     * Hide the message box
     */
    public void hideMessageBox() {
        mMessagesLayout.showAnimationFromBottom();
    }

    public boolean isSideMenuOn() {
        // Reads the controller's state, so it is only valid after getContainerView has run.
        return mSlidingMenuController.menuOut;
    }

    @Override
    public void onMenuButtonClick(boolean isMenuOut) {

        // While the menu is out, the content controls are disabled so taps do not reach the screen
        // underneath.
        if (isMenuOut) {
            CommonUtils.disableEnableControls(false, mContentContainer);
        } else {
            CommonUtils.disableEnableControls(true, mContentContainer);
        }
    }

    /**
     * mBrandingLogoLayout is never assigned in this class, so it must be set by a subclass before
     * this is called.
     */
    public void showBrandingLogo(Boolean visible) {
        if (visible)
            mBrandingLogoLayout.setVisibility(View.VISIBLE);
        else
            mBrandingLogoLayout.setVisibility(View.GONE);
    }

    public void showBrandingLogIfRequired() {
        // Both values come from string resources, so branding is switched on per build through
        // resources rather than in code.
        if (getActivity().getString(R.string.show_branding_logo).equals(getActivity().getString(R.string.show_branding_on)))
            showBrandingLogo(true);
    }

}
