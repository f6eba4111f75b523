/*
 * Shows a title-less dialog with one store's details, taken from the fragment arguments, and hides
 * each text row whose value is null or empty. onViewCreated reads the bundle once: it fills the
 * rows and keeps the "destination" coordinates in a field for later clicks. Tapping the direction
 * button opens a maps directions URL in the browser. Tapping the phone row asks for confirmation
 * before calling the "phone" argument, which is read again from the arguments at that moment.
 */
package com.evvotec.android.screens.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.evvotec.android.R;
import com.evvotec.android.customviews.CustomTextView;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;

public class StoreLocatorDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set from the "destination" argument in onViewCreated and read only in onClick to build the
     * directions URL, so the direction button needs that argument to be present.
     */
    private LatLng mDestination;

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is dropped so the dialog shows only the inflated layout; the window
        // feature has to be requested before the content is set, which is why it happens here
        // rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_detail_info_dialog_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();

        // getArguments() is used without a null check, so the fragment must be given an arguments
        // bundle before it is shown.
        mDestination = bundle.getParcelable("destination");

        final CustomTextView mCompanyNameTv = view.findViewById(R.id.store_dialog_company_name_view);
        mCompanyNameTv.setText(bundle.getString("company_name"));

        // setContent hides any row with no value; for example an empty "address_2" leaves that row
        // GONE while the other rows still show.
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_address1_view), bundle.getString("address_1"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_address2_view), bundle.getString("address_2"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_postal_code_view), bundle.getString("postal_code"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_city_view), bundle.getString("city"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_country_view), bundle.getString("country"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_phone_view), bundle.getString("phone"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_email_view), bundle.getString("email"));
        setContent((CustomTextView) getView().findViewById(R.id.store_dialog_internet_view), bundle.getString("internet"));

        final Button mInfoBtn = view.findViewById(R.id.store_dialog_direction_btn_view);
        mInfoBtn.setOnClickListener(this);

        final View mCallBtn = view.findViewById(R.id.store_phone);
        mCallBtn.setOnClickListener(this);
        // The call row, icon included, shows only with a number to call.
        mCallBtn.setVisibility(getView().findViewById(R.id.store_dialog_phone_view).getVisibility());

        // Only the visibility of the schedule block depends on the "schedule" argument; its text
        // is not set here.
        setVisibilityStoreSchedule((RelativeLayout) getView().findViewById(R.id.store_schedule), bundle.getString("schedule"));
    }

    /**
     * A null or zero-length value makes the view GONE, so it takes no space in the layout;
     * otherwise the text is set and visibility is left as inflated.
     */
    private void setContent(CustomTextView view, String data) {
        if (data != null && data.length() > 0) {
            view.setText(data);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setVisibilityStoreSchedule(RelativeLayout storeScheduleView, String schedule) {
        if (schedule != null && schedule.length() > 0) {
            storeScheduleView.setVisibility(View.VISIBLE);
        } else {
            storeScheduleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (R.id.store_dialog_direction_btn_view == id) {
            // The coordinates are joined with a comma; for example latitude 48.1 and longitude
            // 11.5 give "...&daddr=48.1,11.5".
            String url = "https://maps.google.com/maps?f=d&daddr=" + mDestination.latitude + "," + mDestination.longitude;
            Intents.openBrowser(getContext(), url);
        } else if (R.id.store_phone == id) {
                // The confirmation dialog has an empty title, and only its positive button leads
                // to a call.
                CommonUtils.createAlertDialog(getActivity(),
                        "", getString(R.string.do_you_want_call), getString(R.string.button_ok), getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than positive falls through the switch, so
                                // cancelling places no call.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intents.callToPhone(getActivity(), getArguments().getString("phone"));
                                        break;
                                }
                            }
                        }).show();
        }
    }
}
