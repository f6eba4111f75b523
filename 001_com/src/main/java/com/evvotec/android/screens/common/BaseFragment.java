/*
 * Base for screens that build their view through getContainerView. It wraps the screen's layout
 * under a generated title bar of hidden buttons, inside a frame inflated from
 * base_layout_with_menu, and adds a drop-down message box. From getContainerView until onDestroy
 * it keeps an active-colour broadcast receiver registered, and while the view exists it listens to
 * the parent back stack. The left colour swatch is refreshed from CommonUtils either by that
 * broadcast or by the result of the colour picker it launches. Messages shown with showMessageBox
 * hide themselves after three seconds through a Timer whose task hands the work back to the UI
 * thread.
 */
package com.evvotec.android.screens.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.ContainerLayout;
import com.evvotec.android.customviews.CustomButton;
import com.evvotec.android.customviews.CustomViewConstants;
import com.evvotec.android.customviews.color.SingleColorView;
import com.evvotec.android.interfaces.CustomBackStack;
import com.evvotec.android.screens.activities.SearchByColorActivity;
import com.evvotec.android.screens.common.adapter.MessagesAdapter;
import com.evvotec.android.screens.common.bean.Message;
import com.evvotec.android.screens.home.SearchByColorFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BaseFragment extends Fragment implements View.OnClickListener, FragmentManager.OnBackStackChangedListener, CustomBackStack {
    /**
     * Left and right indexes share the values 2 and 3, so each index only has meaning with its
     * matching get*ButtonAtIndex method.
     */
    public static final int BUTTON_LEFT_2 = 2, BUTTON_LEFT_3 = 3;
    public static final int BUTTON_RIGHT_1 = 1, BUTTON_RIGHT_2 = 2, BUTTON_RIGHT_3 = 3, BUTTON_RIGHT_4 = 4, BUTTON_RIGHT_5 = 5;
    public Button btn_Left2;
    public View btn_Left3;
    public Button btn_right1;
    public Button btn_right2;
    public Button btn_right3;
    public Button btn_right4;
    public Button btn_right5;
    /**
     * Request code for the colour picker; onActivityResult acts on it only together with
     * RESULT_OK.
     */
    public final int REQUEST_SELECT_ACTIVE_COLOR = 1001;
    private Button menuButton;
    private RelativeLayout mBrandingLogoLayout;
    private ListView lvMessages;
    private ContainerLayout mMessagesLayout;
    private FrameLayout mMainFramLayout;
    LinearLayout mContentContainer;
    public SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();
    /**
     * Replaced by showMessageBox on each use, because a cancelled Timer cannot schedule again;
     * onDestroy cancels whichever one is current.
     */
    Timer timer = new Timer();
    public View mRoot;

    public View getContainerView(Context context, int layoutId, String tag) {
        mMainFramLayout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.base_layout_with_menu, null);
        mRoot = View.inflate(context, R.layout.base_layout, null);
        // Being clickable, the root consumes touches so they do not reach views behind this
        // screen.
        mRoot.setClickable(true);
        mContentContainer = mRoot.findViewById(R.id.base_layout_container);
        // The screen's layout is attached to the container first, and the title bar is then
        // inserted at index 0 so it sits above it.
        LayoutInflater.from(context).inflate(layoutId, mContentContainer, true);
        mContentContainer.addView(createTitleBar(context), 0);
        mMainFramLayout.addView(mRoot);
        mRoot.setFocusableInTouchMode(true);
        mRoot.requestFocus();
        // The back stack listener is added only while attached, and onDestroyView removes it under
        // the same check.
        if (isAdded()) {
            try {
                getParentFragmentManager().addOnBackStackChangedListener(this);
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        initMessagesLayout(mRoot);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getResources().getString(R.string.bm_active_color_changed));
        // Paired with the unregister call in onDestroy.
        getActivity().registerReceiver(receiver, filter);

        // Runs after the title bar exists because it decides whether the menu or the back button
        // shows.
        showFirstScreenIfItIs();
        // Fonts are applied last so the generated title bar buttons are included.
        CustomViewConstants.setFonts(context, mMainFramLayout);
        return mMainFramLayout;
    }

    /**
     * The screen's own buttons: back and active colour on the left, up to five on the right, all
     * hidden until the screen asks for them.
     */
    private LinearLayout createTitleBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // 48 dp in pixels, e.g. 96 at density 2.0; the cast drops any fraction.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        menuButton = new CustomButton(context);
        menuButton.setText("Menu");
        // Requires the host activity to be a BaseActivity; with any other host this cast throws
        // when the button is clicked.
        menuButton.setOnClickListener(v -> ((BaseActivity) getActivity()).setSidebarOpen(true));
        btn_Left2 = new CustomButton(context);
        btn_Left2.setText("Back");
        btn_Left3 = new SingleColorView(context);
        btn_right5 = new CustomButton(context);
        btn_right4 = new CustomButton(context);
        btn_right3 = new CustomButton(context);
        btn_right2 = new CustomButton(context);
        btn_right1 = new CustomButton(context);
        // Right buttons are added from 5 down to 1, so btn_right1 ends up at the far right.
        View[] buttons = {menuButton, btn_Left2, btn_Left3, btn_right5, btn_right4, btn_right3, btn_right2, btn_right1};
        for (View button : buttons) {
            button.setVisibility(View.GONE);
            // Only buttons that already have text, menu and back, get a content width; the rest,
            // including the colour swatch, are square at the bar's height.
            boolean hasText = button instanceof Button && ((Button) button).getText().length() > 0;
            bar.addView(button, new LinearLayout.LayoutParams(hasText ? LinearLayout.LayoutParams.WRAP_CONTENT : size, size));
            if (button == btn_Left3) {
                // A zero-width view with weight 1 after the swatch takes the free space and pushes
                // the right buttons to the end.
                bar.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
            }
        }
        // Only back, the swatch and right 1 go to onClick; the menu button has its own handler.
        btn_Left2.setOnClickListener(this);
        btn_Left3.setOnClickListener(this);
        btn_right1.setOnClickListener(this);
        return bar;
    }

    public void showFirstScreenIfItIs() {
        // screen_mode 2 shows the menu button and hides back; any other value, a missing key (read
        // as 0) or no extras at all does the reverse. Both calls return null and do nothing in
        // this class.
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getInt("screen_mode") == 2) {
            showMenuButton(true);
            showBackButton(false);
        } else {
            showMenuButton(false);
            showBackButton(true);
        }
    }

    public View showMenuButton(boolean z) {
        return null;
    }

    public View showBackButton(boolean z) {
        return null;
    }

    private void initMessagesLayout(View view) {
        // Requires base_layout to contain the message box and its list.
        mMessagesLayout = view.findViewById(R.id.base_layout_messagebox);
        lvMessages = mMessagesLayout.findViewById(R.id.base_layout_messages_lv);
    }

    public void setBackgroundColor(int color) {
        mRoot.setBackgroundColor(color);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.getActiveColor(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending auto-hide before the receiver registered in getContainerView is
        // removed.
        timer.cancel();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isAdded()) {
            try {
                getParentFragmentManager().removeOnBackStackChangedListener(this);
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    public void onClick(View v) {
        if (v == btn_Left2) {
            // Back finishes the whole activity rather than popping a fragment.
            getActivity().finish();
        } else if (v == btn_right1) {
            showHelpInfoDialog();
        } else if (v == btn_Left3) {
            SearchByColorFragment fragment = null;
            // The cast tests the screen type. On any other fragment it throws, the exception is
            // recorded and fragment stays null, which launches the picker. A SearchByColorFragment
            // does nothing here.
            try {
                fragment = ((SearchByColorFragment) this);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (fragment == null) {
                Intent intent = new Intent(getActivity(), SearchByColorActivity.class);
                intent.putExtra("screen_mode", 1);
                // The result returns to onActivityResult with REQUEST_SELECT_ACTIVE_COLOR.
                startActivityForResult(intent, REQUEST_SELECT_ACTIVE_COLOR);
            }
        }

    }

    /**
     * Shows or hides the right button for index 1 to 5 and returns it; any other index returns
     * null and changes nothing.
     */
    public View getRightSideButtonAtIndex(int index, boolean isVisible) {
        View button = null;
        switch (index) {
            case BUTTON_RIGHT_1:
                new RuntimeException("You need to call showInfoButton() to access this button");
                button = btn_right1;
                break;
            case BUTTON_RIGHT_2:
                button = btn_right2;
                break;
            case BUTTON_RIGHT_3:
                button = btn_right3;
                break;
            case BUTTON_RIGHT_4:
                button = btn_right4;
                break;
            case BUTTON_RIGHT_5:
                button = btn_right5;
                break;
            default:
                break;
        }
        if (button != null) {
            if (isVisible) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        return button;
    }

    /**
     * Shows or hides the left button for index 2 or 3 and returns it; any other index returns null
     * and changes nothing.
     */
    public View getLeftSideButtonAtIndex(int index, boolean isVisible) {
        View button = null;
        switch (index) {
            case BUTTON_LEFT_2:
                button = btn_Left2;
                break;
            case BUTTON_LEFT_3:
                button = btn_Left3;
                break;
            default:
                break;
        }
        if (button != null) {
            if (isVisible) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        return button;
    }

    /**
     * Toggles btn_right1, the button that onClick routes to the help dialog.
     */
    public View showInfoButton(boolean show, String text) {
        if (show) {
            btn_right1.setVisibility(View.VISIBLE);
        } else {
            btn_right1.setVisibility(View.GONE);
        }
        return btn_right1;
    }

    public void showMessageBox(ArrayList<Message> messages) {
        // Acts only while the box is hidden; messages passed while it is showing are dropped.
        if (mMessagesLayout.getVisibility() == View.GONE) {
            mMessagesLayout.showAnimationFromTop();
            MessagesAdapter messagesAdapter = new MessagesAdapter(getActivity(), messages, new MessagesAdapter.OnMessageListener() {
                @Override
                public void onMessageRemove(int mPosition) {
                    // Removing the first row closes the box at once and stops the pending
                    // auto-hide.
                    if (mPosition == 0) {
                        mMessagesLayout.setVisibility(View.GONE);
                        timer.cancel();
                        timer.purge();
                    }
                }
            });
            lvMessages.setAdapter(messagesAdapter);

            // A cancelled Timer rejects new tasks, so the old one is cancelled and replaced before
            // the close is scheduled for 3000 ms later.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new CloseMsgBoxTimerTask(), 3000);
        }
    }

    public class CloseMsgBoxTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // A TimerTask runs on the Timer's own thread, so the hide is posted to the UI
                // thread; if the fragment is detached, getActivity() returns null and the
                // exception is recorded.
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
        }
    }

    public void hideMessageBox() {
        mMessagesLayout.showAnimationFromBottom();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared, ignoring case, with the same resource string the filter was
            // built from.
            if (intent.getAction().equalsIgnoreCase(getResources().getString(R.string.bm_active_color_changed))) {
                ColorPicker color = CommonUtils.getActiveColor(getActivity());
                if (color != null) {
                    // The OR with 0xFF000000 forces full opacity, e.g. 0x3366CC becomes
                    // 0xFF3366CC; the cast holds because createTitleBar made btn_Left3 a
                    // SingleColorView.
                    if (btn_Left3 != null) {
                        ((SingleColorView) btn_Left3).setColorForView(color.color_value | 0xFF000000);
                    }
                }
            }
        }
    };

    public void showTitleBar(boolean show) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for the colour request updates the swatch, in the same way the broadcast
        // does.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_SELECT_ACTIVE_COLOR) {
                    ColorPicker color = CommonUtils.getActiveColor(getActivity());
                    if (color != null) {
                        if (btn_Left3 != null) {
                            ((SingleColorView) btn_Left3).setColorForView(color.color_value | 0xFF000000);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    public View getBackButton() {
        return btn_Left2;
    }

    public View getMenuButton() {
        return menuButton;
    }

    public void removeSideMenu() {

    }

    public boolean isSideMenuOn() {
        return false;
    }

    public void showBrandingLogIfRequired() {

        // The logo is shown only when show_branding_logo equals show_branding_on; showBrandingLogo
        // itself does nothing in this class.
        String showBrandLogo = getActivity().getString(R.string.show_branding_logo);
        if (showBrandLogo.equals(getActivity().getString(R.string.show_branding_on))) {
            showBrandingLogo(true);
        }
    }

    public void showBrandingLogo(Boolean show) {

    }

    private void showHelpInfoDialog() {

    }

    @Override
    public void backPressed() {

    }
}
