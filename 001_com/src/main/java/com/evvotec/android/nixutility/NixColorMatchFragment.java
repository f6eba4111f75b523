/*
 * Runs a Bluetooth color-matching screen. It finds nearby Nix devices over BLE, connects to one,
 * takes a single color reading and shows the closest paint color from a catalog that loads
 * asynchronously. Every user action goes first through a services check (location permission,
 * Bluetooth and a location provider), which then starts either device discovery or a color
 * reading, keyed by request code. A polling timer signals that discovery has ended with a local
 * broadcast; its receiver connects to a lone device or opens a chooser. NixDevice callbacks then
 * drive the progress bar, status text and scan button. The scan callback, receivers and dialog
 * listeners all share mDevices, mReader and the dialog flags.
 */
package com.evvotec.android.nixutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvetra.nixsensor_lib.ColorUtils;
import com.zenvetra.nixsensor_lib.IDeviceListener;
import com.zenvetra.nixsensor_lib.NixDevice;
import com.zenvetra.nixsensor_lib.NixDeviceCommon;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.nixsensor_lib.NixScannedColor;
import com.zenvetra.nixsensor_lib.NixScannedSpectralData;
import com.zenvetra.nixsensor_lib.ReferenceWhite;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.customviews.CustomProgressbar;
import com.evvotec.android.database.common.Utils;
import com.evvotec.android.screens.activities.ComplementaryColorsActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.activities.StoreLocatorActivity;
import com.evvotec.android.screens.fragments.BaseFragment;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.MutablePair;
import com.evvotec.android.utils.SignalComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NixColorMatchFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code used both for the location permission request and in onActivityResult.
     * checkServicesState also gets the values 2 (restart device discovery) and 3 (take a color
     * reading) from other callers, and does nothing further for this one.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Request code for the storage permission that share asks for before an image is written to
     * the media store.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 4;

    /**
     * The device currently connected or connecting. It is null until a device is picked and is set
     * back to null in onDeviceDisconnected, so every use must check for null or sit inside a try.
     */
    private NixDevice mReader;

    private ImageView scanButton;
    private TextView colorCodeTextView, fandeckNameTextView, colorNameTextView;
    private View mColorActionsBar;
    private ImageView mShareBtn, mPaintBtn, mImpressionBtn, mComplementaryBtn;
    private RelativeLayout scanButtonLayout;
    /**
     * Static and set by create(). The local broadcast registrations, the chooser dialog, the
     * permission checks and sharing all use it, and permission requests cast it to Activity, so
     * create() must be called with the hosting activity before the fragment is used.
     */
    private static Context context;
    private RelativeLayout nixLayout, colorLayout;
    private ColorPicker nearestMatchColorPicker;
    private ArrayList<ColorPicker> allColors;
    /**
     * Gates the debug logging and debug toasts; with it false, most log calls and the error toasts
     * in the device callback are skipped.
     */
    private boolean showLog = false;
    private TextView tvColor, nameTextView, codeTextView, collectionTextView;
    /**
     * True once the warning dialog is confirmed or cancelled, or at once when the resource flag
     * turns the warning off; automatic connection and the device chooser wait for it.
     */
    private boolean warningDialogShowed = false;
    /**
     * Stops repeated onResume calls from stacking a second warning dialog while one is still on
     * screen.
     */
    private boolean warningDialogBeingShowed = false;
    /**
     * Filled by the catalog load started in onResume, then copied and converted into allColors
     * when the load-completed broadcast arrives.
     */
    public ArrayList<ColorPicker> colors = new ArrayList<ColorPicker>();
    /**
     * Local broadcast action that marks the end of device discovery; both the polling timer and
     * delay20Seconds send it.
     */
    private String scanOfNixDevicesCompleted = "ScanOfNixDevicesCompleted";
    /**
     * Each discovered device paired with its latest signal strength. Entries are unique by address
     * and are re-sorted by SignalComparator after every scan result.
     */
    private ArrayList<MutablePair<BluetoothDevice, Integer>> mDevices = new ArrayList<>();
    /**
     * Bound to the main looper so the Timer thread can hand the completion broadcast back to the
     * UI thread.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Fandeck that matching is limited to; initView sets it to -1, which means every fandeck takes
     * part.
     */
    private int selectedFandeckId = 0;
    private ListView listView;
    /**
     * Polls the scanner every 500 ms during discovery until it reports that it has stopped.
     */
    private Timer timer;
    /**
     * Raw advertisement record of the most recent scan result from any device, not necessarily the
     * one connected. It is used to recover a device name when the device itself reports none.
     */
    private byte[] scanResult;
    private View.OnClickListener scanClickListener;
    /**
     * Set when the user picks from the chooser, so the completion receiver does not auto-connect
     * again; scanLeDevice clears it.
     */
    private boolean nixChoosen = false;
    /**
     * While true, new scan results only swap the adapter of the open chooser instead of building
     * another dialog.
     */
    private boolean showingDialog = false;
    /**
     * Action name passed to the catalog load; loadOfColorsCompletedReceiver listens for it.
     */
    private String loadOfColorsCompleted = "LoadOfColorsCompleted";

    public NixColorMatchFragment() {
        // Lets the fragment take part in the options menu; onCreateOptionsMenu adds no items of
        // its own.
        setHasOptionsMenu(true);
        if (showLog)
            Log.i("SpaApp", "NixColorMatchFragment new");
    }

    // create fragment using context so activity this fragment class is created into can be dynamically determined
    //
    public static NixColorMatchFragment create(Context context) {
        // Overwrites the context shared by every instance, so the most recent create() call
        // decides which activity all instances talk to.
        NixColorMatchFragment.context = context;
        return new NixColorMatchFragment();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstancesState) {
        // Binds the views, then runs the services check with the location request code. When
        // permission and services are already in place this starts nothing more, because
        // checkServicesState acts only on codes 2 and 3.
        super.onViewCreated(view, savedInstancesState);
        if (showLog) Log.i("SpaApp", "NixColorMatchFragment onViewCreated");
        initView();

        checkServices(PERMISSION_REQUEST_FINE_LOCATION);
        Log.i("SpaApp", "NixColorMatchFragment end of onViewCreated");
    }

    @Override
    public void onStop() {
        // Hides the global progress bar so it does not stay up over whatever screen comes next.
        CustomProgressbar.hideProgressBar();
        if (showLog) Log.i("SpaApp", "NixColorMatchFragment onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (showLog) Log.i("SpaApp", "NixColorMatchFragment onDestroy");
        // Drops the Bluetooth connection with the fragment so the device is not left connected to
        // a screen that is gone.
        if (mReader != null) {
            mReader.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops BLE discovery and unregisters both receivers, mirroring the registration in
        // onResume so no broadcast reaches a paused fragment.
        stopNixDeviceScanner();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(scanOfNixDevicesCompletedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(loadOfColorsCompletedReceiver);

        super.onPause();
        if (showLog) Log.i("SpaApp", "NixColorMatchFragment onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showLog)
            Log.i("SpaApp", "NixColorMatchFragment onResume " + warningDialogShowed + " " + warningDialogBeingShowed);

        // Registers both receivers before the catalog load is requested below, so a completion
        // broadcast sent right after the request still lands.
        LocalBroadcastManager.getInstance(context).registerReceiver(scanOfNixDevicesCompletedReceiver,
                new IntentFilter(scanOfNixDevicesCompleted));

        LocalBroadcastManager.getInstance(context).registerReceiver(loadOfColorsCompletedReceiver,
                new IntentFilter(loadOfColorsCompleted));

        // Starts filling colors; completion is reported under the loadOfColorsCompleted action
        // that was just registered.
        Utils.getAllColors(context, colors, loadOfColorsCompleted);

        // With the resource flag off the warning counts as already seen, so discovery results can
        // connect or open the chooser right away.
        if (!getResources().getBoolean(R.bool.show_nix_warning)) {
            warningDialogShowed = true;
        }

        // The warning shows at most once per fragment instance. Devices found while it is up are
        // held in mDevices and handled when OK is pressed.
        if (!warningDialogShowed && !warningDialogBeingShowed) {
            AlertDialog warningAlert = CommonUtils.createAlertDialog(getActivity(), getString(R.string.color_match_warning_title),
                    getString(R.string.color_match_warning_text),
                    getString(R.string.button_ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("SpaApp", "Alert Ok pressed");
                            warningDialogShowed = true;
                            warningDialogBeingShowed = false;
                            // Acts only when nothing is connected and discovery already found
                            // something. With exactly one device it connects directly; with
                            // several it opens the chooser. With none, later scan results take
                            // over.
                            if (mReader == null && mDevices != null && mDevices.size() > 0) {
                                if (mDevices.size() == 1) {
                                    MutablePair<BluetoothDevice, Integer> pairDevice = mDevices.get(0);
                                    if (mReader != null) {
                                        mReader.disconnect();
                                        mReader = null;
                                    }
                                    mReader = new NixDevice(getActivity(), pairDevice.first, mDeviceCallback);
                                } else {
                                    showSelectNixDialog(mDevices);
                                }
                            }
                        }
                    });
            // Cancelling counts as having seen the warning but connects nothing here; the next
            // scan result or completion broadcast does that.
            warningAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i("SpaApp", "Alert cancelled");
                    warningDialogShowed = true;
                    warningDialogBeingShowed = false;
                }
            });
            warningAlert.show();
            // Set after show() so a second onResume during the dialog skips creating another one.
            warningDialogBeingShowed = true;
        }
    }

    // Location check
    public void checkServices(int requestCode) {
        // Before Android M there is no runtime permission, so the check goes straight to the
        // services state. Without the permission, it asks the hosting activity for it and stops
        // here, and the requested action is not carried on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
                return;
            }
        }
        checkServicesState(requestCode);
    }

    /**
     * Reads Bluetooth and location state, then either opens a settings prompt or carries on the
     * action for the request code. Example: Bluetooth on and GPS off but network location on
     * passes the check. Code 3 then starts a reading if a device is connected, or starts discovery
     * if none is.
     */
    private void checkServicesState(int requestCode) {
        if (getActivity() == null) return;
        BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

        LocationManager locationService = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (showLog && bluetoothManager != null)
            Log.i("SpaApp", "checkServices : running on emulator " + (bluetoothManager.getAdapter() == null && Build.FINGERPRINT.contains("generic")));
        boolean bluetooth_enabled = false;
        // A missing adapter (no Bluetooth hardware) leaves bluetooth_enabled false, which leads to
        // the Bluetooth settings prompt.
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            bluetooth_enabled = bluetoothManager.getAdapter().isEnabled();
        }

        if (bluetoothManager != null) {
            bluetoothManager.getAdapter();
        }
        boolean network_enabled = false;
        boolean gps_enabled = false;
        if (locationService != null) {
            // A failing provider query is recorded and that provider counts as off; only when both
            // are off does the location prompt appear.
            try {
                gps_enabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex1) {
                FirebaseCrashlytics.getInstance().recordException(ex1);
            }

            try {
                network_enabled = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex2) {
                FirebaseCrashlytics.getInstance().recordException(ex2);
            }
        }
        // Bluetooth is asked for first. If both it and location are off, only the Bluetooth prompt
        // shows; location is checked again when the settings screen returns.
        if ((!bluetooth_enabled) || (!(gps_enabled || network_enabled))) {
            if (!bluetooth_enabled) {
                showStartServiceDialog(getString(R.string.bluetooth_not_enabled), android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, requestCode);
            } else {
                showStartServiceDialog(getString(R.string.gps_not_enabled), android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, requestCode);
            }
        } else {
            if (requestCode == 2) {
                restartScanOfNixDevices_2();
            }
            if (requestCode == 3) {
                if (mReader != null) {
                    scanNixDeviceNow();
                } else {
                    restartScanOfNixDevices_2();
                }
            }
        }
    }

    /**
     * The positive button opens the given settings screen with the same request code, so
     * onActivityResult re-runs the pending step. The negative button closes the whole hosting
     * activity, because the screen cannot work without the service.
     */
    private void showStartServiceDialog(String Message, final String action, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Message);
        builder.setPositiveButton(getString(R.string.open_settings_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent settingsIntent = new Intent(action);
                try {
                    // A device without that settings screen throws here; the error is recorded and
                    // the prompt simply closes.
                    startActivityForResult(settingsIntent, requestCode);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each code goes back through the full services check, so coming back with the service
        // still off shows the prompt again instead of going on.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            checkServices(requestCode);
        }
        if (requestCode == 2) {
            restartScanOfNixDevices();
        }
        if (requestCode == 3) {
            scanNixDevice();
        }
    }

    /**
     * Binds every view and keeps the scan button hidden and disabled until onDeviceReady. It also
     * creates the device scanner that discovery and stopping rely on, and defaults matching to all
     * fandecks.
     */
    private void initView() {
        nixLayout = (RelativeLayout) findView(R.id.nix_layout);

        tvColor = (TextView) findView(R.id.tvColor);
        colorLayout = (RelativeLayout) findView(R.id.color_layout);
        nameTextView = (TextView) findView(R.id.name_textview);
        codeTextView = (TextView) findView(R.id.code_textview);
        collectionTextView = (TextView) findView(R.id.collection_textview);
        colorNameTextView = (TextView) findView(R.id.colorname_textview);
        colorCodeTextView = (TextView) findView(R.id.colorcode_textview);
        fandeckNameTextView = (TextView) findView(R.id.fandeckname_textview);

        scanButtonLayout = (RelativeLayout) findView(R.id.scan_button);
        scanButton = (ImageView) findView(R.id.scan_btn);
        setScanButtonInVisible();
        setScanButtonEnabled(false);
        scanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanNixDevice();
            }
        };
        // The same listener sits on the layout and the image, so a tap on either starts a reading
        // through the services check.
        scanButtonLayout.setOnClickListener(scanClickListener);
        scanButton.setOnClickListener(scanClickListener);

        SharedPreferences sharedPreferences = WhiteLabelApplication.getSharedPreferences();
        boolean show_pivot_menu = getResources().getBoolean(R.bool.show_nix_store_locator);
        RelativeLayout findUsRelativeLayout = (RelativeLayout) this.findView(R.id.find_us);
        findUsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent;
                intent = new Intent(getActivity(), StoreLocatorActivity.class);
                startActivity(intent);
            }
        });

        // The store locator entry shows only when the resource flag is on and the stored
        // preference exists and is not "false"; a missing preference defaults to "false" and hides
        // it.
        if (!show_pivot_menu || sharedPreferences.getString("storeLocatorAllowed", "false").equals("false")) {
            findUsRelativeLayout.setVisibility(View.GONE);
        }

        TextView nix_string_4 = (TextView) findView(R.id.nix_string_4);
        Linkify.addLinks(nix_string_4, Linkify.ALL);

        // Must exist before scanLeDevice or the device callback use mScanner, since neither checks
        // it for null.
        mScanner = new NixDeviceScanner(context);
        if (showLog) Log.i("SpaApp", "NixColorMatchFragment initView : nrOfNixDevices " + mDevices.size());

        mColorActionsBar = findView(R.id.colorActionsBar);

        mShareBtn = (ImageView) findView(R.id.shareButton);
        mPaintBtn = (ImageView) findView(R.id.paintButton);
        mImpressionBtn = (ImageView) findView(R.id.impressionsButton);
        mComplementaryBtn = (ImageView) findView(R.id.complementaryColorsButton);

        mShareBtn.setOnClickListener(this);
        mPaintBtn.setOnClickListener(this);
        mImpressionBtn.setOnClickListener(this);
        mComplementaryBtn.setOnClickListener(this);

        setSelectedFandeckId(-1);
        Log.i("SpaApp", "NixColorMatchFragment end of initView");
    }

    private void scanNixDevice() {
        // Code 3 means a reading starts only after permission and services are confirmed. If no
        // device is connected, discovery starts instead.
        checkServices(3);
    }

    private void scanNixDeviceNow() {
        // The toAuthenticate flag is passed both to the device and, through onScanComplete, only
        // as far as the device call. showColors is always called with false there.
        runScan(true);
    }

    @Override
    public void onClick(View v) {
        // Each color action first passes the current match, which can be null when nothing
        // matched, to setActiveColor, and then opens its activity.
        int i = v.getId();
        if (i == R.id.rescanForNixDevices) {
            restartScanOfNixDevices();
        } else if (i == R.id.shareButton) {
            share();
        } else if (i == R.id.complementaryColorsButton) {

            setActiveColor(getNearestMatchColorPicker());

            Intent compColorsActivity = new Intent(getActivity(), ComplementaryColorsActivity.class);
            startActivity(compColorsActivity);
        } else if (i == R.id.impressionsButton) {

            setActiveColor(getNearestMatchColorPicker());

            Intent impressionsActivity = new Intent(getActivity(), ImpressionsActivity.class);
            startActivity(impressionsActivity);
        } else if (i == R.id.paintButton) {
            setActiveColor(getNearestMatchColorPicker());
            Intent paintActivity = new Intent(getActivity(), PaintActivity.class);
            startActivity(paintActivity);
        }
    }

    public void restartScanOfNixDevices() {
        // Code 2 makes checkServicesState restart discovery once permission and services are
        // confirmed.
        checkServices(2);
    }

    public void restartScanOfNixDevices_2() {
        // Stops any running discovery first so that only one BLE scan runs at a time.
        stopNixDeviceScanner();
        scanLeDevice();
    }

    private void showSelectNixDialog(final ArrayList<MutablePair<BluetoothDevice, Integer>> devices) {
        // When a chooser is already open, fresh results only refresh its list.
        if (showingDialog) {
            updateSelectNixDialog(devices);
            return;
        }
        showingDialog = true;
        if ((devices != null) && (devices.size() > 0)) {
            final Dialog dialog = new Dialog(context);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.d_select_nixdevice, null);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Button dialogCancelButton = (Button) v.findViewById(R.id.alert_button_negative);
            dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSelectNixDialog();
                    dialog.dismiss();
                }
            });
            listView = (ListView) v.findViewById(R.id.list_view);
            // Every row gets the same latest advertisement record, whichever device it came from.
            final NixDevicesAdapter adapter = new NixDevicesAdapter(devices, scanResult);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a device ends discovery, drops any previous connection and connects
                    // the chosen one. nixChoosen keeps the completion receiver from connecting
                    // something else afterwards.
                    nixChoosen = true;
                    stopNixDeviceScanner();
                    if (mReader != null) {
                        mReader.disconnect();
                        mReader = null;
                    }

                    enableInterface(true);
                    setTvColorText(null);

                    MutablePair<BluetoothDevice, Integer> pairDevice = (MutablePair<BluetoothDevice, Integer>) adapter.getItem(position);
                    mReader = new NixDevice(getActivity(), pairDevice.first, mDeviceCallback);
                    dialog.dismiss();
                    showingDialog = false;
                }
            });
            // Back or outside-touch cancellation gets the same cleanup as the Cancel button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Log.i("SpaApp", "NIX dialog cancelled");
                    cancelSelectNixDialog();
                }
            });
            dialog.setContentView(v);
            // show() can throw when the hosting window is already gone; the error is recorded and
            // no chooser appears.
            try {
                dialog.show();
            } catch (Exception e) {
                showingDialog = false;
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    private void cancelSelectNixDialog() {
        // Clearing the list means the next completion broadcast finds zero devices and only
        // re-enables the interface.
        mDevices.clear();
        stopNixDeviceScanner();
        enableInterface(true);
        setTvColorText(null);
        showingDialog = false;
    }

    /**
     * Relies on listView from the chooser that is open, which holds whenever showingDialog is
     * true.
     */
    private void updateSelectNixDialog(final ArrayList<MutablePair<BluetoothDevice, Integer>> devices) {

        final NixDevicesAdapter adapter = new NixDevicesAdapter(devices, scanResult);
        listView.setAdapter(adapter);

    }

    private void showColors(NixScannedColor color) {
        showColors(color, false);
    }

    /**
     * Builds a readable RGB, XYZ, LAB and reference-white summary that only reaches the log. With
     * toAuthenticate it returns before touching the UI. Otherwise it switches from the discovery
     * layout to the color layout and stores the best LAB match before showColor and
     * showColorDescription, which both read that match.
     */
    private void showColors(NixScannedColor color, boolean toAuthenticate) {
        double[] colorXYZ = color.getXyzColorData();
        double[] colorLAB = color.toLabValue();
        short[] colorRGB = color.tosRgbValue();
        double[] colorIlluminationId = color.getReferenceWhiteValues();

        String rgb = "RGB: R:" + colorRGB[0] + " G:" + colorRGB[1] + " B:" + colorRGB[2];

        // XYZ components are multiplied by 100 for display, for example 0.4123 shows as "41.23".
        String xyz = "XYZ: X:"
                + formatDouble(colorXYZ[0] * 100) + " Y:" + formatDouble(colorXYZ[1] * 100) + " Z:" + formatDouble(colorXYZ[2] * 100);
        String lab = "LAB: L:" + formatDouble(colorLAB[0]) + " A:" + formatDouble(colorLAB[1]) + " B:" + formatDouble(colorLAB[2]);
        String illuminationId = "IlluminantId " + formatDouble5(colorIlluminationId[0]) + " " + formatDouble5(colorIlluminationId[1]) + " " + formatDouble5(colorIlluminationId[2]);
        String str = rgb + "\n" + xyz + "\n" + lab + "\n" + illuminationId;

        if (showLog) {
            Log.i("SpaApp", "NixColorMatchFragment tvColor.setText " + str);
        }

        if (toAuthenticate) return;
        setTvColorText(null);
        tvColor.setVisibility(View.INVISIBLE);

        nixLayout.setVisibility(View.INVISIBLE);
        colorLayout.setVisibility(View.VISIBLE);

        setNearestMatchColorPicker(getNearestMatchColorByLAB(colorLAB));
        showColor();
        showColorDescription();

        if (nearestMatchColorPicker != null) {
            CommonUtils.sendEventToAnalytics("color_found", "StripeColor: " + nearestMatchColorPicker.color_name, "NixColorMatchFragment");
        }
    }

    private String formatDouble(double value) {
        // Locale.US keeps the decimal point a dot whatever the device language, for example
        // 12.3456 becomes "12.35".
        return String.format(Locale.US, "%.2f", value);
    }

    private String formatDouble5(double value) {
        // Same as formatDouble but with five decimals, for example 0.123456 becomes "0.12346".
        return String.format(Locale.US, "%.5f", value);
    }

    private void onDisconnected() {
        // Dismisses the progress bar, which may still be up from connecting or reading when the
        // link drops.
        enableInterface(true);
    }

    private void enableInterface(boolean enable) {
        enableInterface(enable, false);
    }

    /**
     * Only shows or hides the global progress bar. enable false shows it and enable true hides it,
     * and disableProgressbar true makes the call do nothing.
     */
    private void enableInterface(boolean enable, boolean disableProgressbar) {
        if (!disableProgressbar) {

            if (enable) {
                CustomProgressbar.hideProgressBar();
            } else {
                CustomProgressbar.showProgressBar(getActivity(), true);
            }
        }
    }

    private void getDeviceData() {
        // Collects the device details into one string that is only written to the log when showLog
        // is on.
        if (mReader == null) return;
        String deviceData = ("getDeviceData" +
                "\nAddress: " + mReader.getAddress() +
                "\nAmbientThreshold: " + mReader.getAmbientThreshold() +
                "\nBattery: " + mReader.getBatteryStatus() + "%" +
                "\nDeviceType: " + mReader.getDeviceTypeString() +
                "\nFirmware Revision: " + mReader.getFirmwareRevision() +
                "\nHardware Revision: " + mReader.getHardwareRevision() +
                "\nManufacturer: " + mReader.getManufacturer() +
                "\nName: " + mReader.getName() +
                "\nNote: " + mReader.getNote() +
                "\nSerial number: " + mReader.getSerialNumber() +
                "\nSoftware Revision: " + mReader.getSoftwareRevision() +
                "\nUSB connection: " + mReader.isUsbConnected() +
                "\n");
        if (showLog) Log.i("SpaApp", deviceData);
    }

    private void setTvColorText(String str) {
        if (showLog) Log.i("SpaApp", "setTvColorText " + str);
        // Always makes the status view visible, even for null text, and sets its text color to
        // contrast with the current match.
        tvColor.setVisibility(View.VISIBLE);
        tvColor.setText(str);
        showColorTextView(tvColor);
    }

    private void setNearestMatchColorPicker(ColorPicker colorPicker) {
        nearestMatchColorPicker = colorPicker;
    }

    private ColorPicker getNearestMatchColorPicker() {
        return nearestMatchColorPicker;
    }

    /**
     * Falls back to 0 with no match, which the callers make opaque black by OR-ing in the alpha
     * byte.
     */
    private int getNearestMatchColorPickerColorValue() {
        ColorPicker colorPicker = nearestMatchColorPicker;
        if (colorPicker == null) {
            return 0;
        }
        return colorPicker.color_value;
    }

    private void showColorTextView(TextView text) {
        showColorTextView(text, null);
    }

    private void showColorTextView(TextView text, TextView text2) {
        // Forcing the alpha byte makes the lightness test see an opaque color. With no match, 0
        // becomes 0xFF000000, and unless isColorLight calls it light, the text turns white.
        if (CommonUtils.isColorLight(0xFF000000 | getNearestMatchColorPickerColorValue())) {
            if (text != null) {
                text.setTextColor(Color.BLACK);
            }
            if (text2 != null) {
                text2.setTextColor(Color.BLACK);
            }
        } else {
            if (text != null) {
                text.setTextColor(Color.WHITE);
            }
            if (text2 != null) {
                text2.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Scores every catalog color in the selected fandeck against the measured LAB value with
     * CIEDE2000, writes the score into each item's delta field, and sorts ascending to return the
     * closest. It returns null when the catalog is not loaded yet or no color is in the fandeck.
     */
    private ColorPicker getNearestMatchColorByLAB(double[] colorCap) {
        ArrayList<ColorPicker> resultArray = new ArrayList<ColorPicker>();
        // One array is reused for each catalog entry and filled just before its distance is
        // computed.
        double[] colorLab1 = {0f, 0f, 0f};
        int selectedFandeckId = getSelectedFandeckId();
        if (allColors != null) {
            for (ColorPicker item : allColors) {
                if (selectedFandeckId != -1 && selectedFandeckId != item.fandeck_id) continue;
                colorLab1[0] = item.color_lab_l;
                colorLab1[1] = item.color_lab_a;
                colorLab1[2] = item.color_lab_b;

                // The score is stored on the shared catalog object, so it is overwritten on every
                // reading.
                item.delta = (float) ColorUtils.deltaE00(colorLab1, colorCap);

                resultArray.add(item);
            }
        }
        Collections.sort(resultArray, new Comparator<ColorPicker>() {
            @Override
            public int compare(ColorPicker lhs, ColorPicker rhs) {
                // Ascending by delta, so index 0 holds the smallest color difference.
                return lhs.delta.compareTo(rhs.delta);
            }
        });

        if (resultArray.size() > 0) {
            if (showLog) {
                // log at most the 11 closest matches with a delta up to 10
                int i = 0;
                for (i = 0; i < resultArray.size(); i++) {
                    if (resultArray.get(i).delta > 10) break;
                    Log.i("SpaApp", "resultItem " + resultArray.get(i).color_code + " " + resultArray.get(i).color_name + " " + resultArray.get(i).fandeck_name + " " + resultArray.get(i).delta);
                    if (i >= 10) break;
                }
            }
            return resultArray.get(0);
        }
        return null;
    }

    /**
     * Copies the list, then treats each item's stored l, a and b values divided by 100 as XYZ and
     * converts them to LAB under the D50 2° reference white. The ColorPicker objects are shared
     * with the source list, so the fields are rewritten in place on those same objects. Example: a
     * stored value of 95.0 enters the conversion as 0.95.
     */
    public void setAllColors(List<ColorPicker> listItems) {
        allColors = new ArrayList<ColorPicker>(listItems);
        double[] xyz = {0f, 0f, 0f};
        for (ColorPicker item : allColors) {
            xyz[0] = item.color_lab_l / 100.0;
            xyz[1] = item.color_lab_a / 100.0;
            xyz[2] = item.color_lab_b / 100.0;
            double[] lab = ColorUtils.xyzToLab(xyz, ReferenceWhite.D50_2);
            item.color_lab_l = (float) lab[0];
            item.color_lab_a = (float) lab[1];
            item.color_lab_b = (float) lab[2];
        }

        Log.i("SpaApp", "setAllColors " + allColors.size());
    }


    private void showColorDescription() {
        ColorPicker colorNearestMatchColorPicker = getNearestMatchColorPicker();
        String noColor = getString(R.string.alert_capsure_title_no_color_found);
        String noColorDesc = noColor;
        // Each field falls back to the no-color text when nothing matched, so the labels never
        // show stale values from an earlier reading.
        colorNameTextView.setText(colorNearestMatchColorPicker != null ? colorNearestMatchColorPicker.color_name : noColor);
        colorCodeTextView.setText(colorNearestMatchColorPicker != null ? colorNearestMatchColorPicker.color_code : noColor);
        fandeckNameTextView.setText(colorNearestMatchColorPicker != null ? colorNearestMatchColorPicker.fandeck_name : noColor);
        // Each label and its value get the same contrast color against the match background.
        showColorTextView(nameTextView, colorNameTextView);
        showColorTextView(codeTextView, colorCodeTextView);
        showColorTextView(collectionTextView, fandeckNameTextView);
        if (colorNearestMatchColorPicker == null) {
            setTvColorText(noColorDesc);
        }
    }

    /**
     * Starts one reading on the connected device and shows the progress bar. When mReader is null,
     * the getName call throws, and the catch records the error and restarts discovery through the
     * services check. The scan button stays disabled until onScanComplete or onScanProgress turns
     * it back on.
     */
    private void runScan(boolean toAuthenticate) {
        if (showLog)
            Log.i("SpaApp", "NixColorMatchFragment runScan; " + (mReader == null));
        try {
            if (showLog)
                setTvColorText(getString(R.string.scanning_for_color));
            CommonUtils.sendEventToAnalytics("scan_button_clicked", mReader.getName(), "NixColorMatchFragment");
            setScanButtonEnabled(false);

            mReader.runSingleScan(1, toAuthenticate);
            enableInterface(false);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);

            Log.i("SpaApp", "NixColorMatchFragment getNixDevice().runSingleScan() 1 Exception " + ex, ex);
            restartScanOfNixDevices();
        }
    }


    /**
     * Runs when discovery ends. With no devices it only re-enables the interface. A non-empty
     * "device" extra skips connecting. Otherwise it connects automatically only if the warning was
     * acknowledged, the user has not picked a device and no chooser is open: one device connects
     * directly, several open the chooser.
     */
    private BroadcastReceiver scanOfNixDevicesCompletedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("SpaApp", "NixColorMatchFragment scanOfNixDevicesCompletedReceiver " + mDevices.size());

            if (mDevices.size() == 0) {
                enableInterface(true);
            } else {
                String errorName = "";
                if (intent.getStringExtra("device") != null && !intent.getStringExtra("device").equals("")) {
                    errorName = intent.getStringExtra("device");
                }

                if (errorName.equals("") && warningDialogShowed && !nixChoosen && !showingDialog) {
                    enableInterface(true);
                    setTvColorText(null);
                    if (mDevices.size() == 1) {
                        MutablePair<BluetoothDevice, Integer> pairDevice = mDevices.get(0);

                        if (mReader != null) {
                            mReader.disconnect();
                            mReader = null;
                        }
                        mReader = new NixDevice(getActivity(), pairDevice.first, mDeviceCallback);
                    } else {
                        // choose one device of these
                        showSelectNixDialog(mDevices);
                    }
                }
            }

        }
    };

    private BroadcastReceiver loadOfColorsCompletedReceiver = new BroadcastReceiver() {
        // Moves the freshly loaded catalog into allColors with the LAB conversion, so matching
        // works from this point on.
        public void onReceive(Context context, Intent intent) {
            Log.i("SpaApp", "loadOfColorsCompletedReceiver " + colors.size());
            setAllColors(colors);
        }
    };

    /**
     * Enabling also makes the button and its hint visible, while disabling leaves them as they
     * are. The icon drawable follows the enabled state, and a failure to load it is recorded
     * without changing the enabled flags already set.
     */
    private void setScanButtonEnabled(boolean enable) {
        TextView text = (TextView) findView(R.id.nix_string_5);
        if (enable) {
            if (text != null)
                text.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        }
        scanButtonLayout.setEnabled(enable);
        scanButton.setEnabled(enable);
        try {
            Drawable d = enable ? ResourcesCompat.getDrawable(getResources(), R.drawable.color_match_enabled, null) : ResourcesCompat.getDrawable(getResources(), R.drawable.color_match_disabled, null);
            scanButton.setImageDrawable(d);
        } catch (Exception error1) {
            FirebaseCrashlytics.getInstance().recordException(error1);

            if (showLog) Log.i("SpaApp", "setScanButtonEnabled Exception " + error1, error1);
        }

    }


    /**
     * Hides the button and hint but leaves their enabled state unchanged.
     */
    private void setScanButtonInVisible() {
        TextView text = (TextView) findView(R.id.nix_string_5);
        if (text != null)
            text.setVisibility(View.INVISIBLE);
        scanButton.setVisibility(View.INVISIBLE);
    }

    public void share() {

        // From API 23 it asks for the storage permission and returns without sharing. The user has
        // to tap share again once it is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
                return;
            }
        }

        shareColorImage();
    }

    /**
     * Renders the fragment's view into a 1024 by 1024 bitmap, adds the sharing logo, stores the
     * image in the media store and offers its URI through a share chooser. A missing view or a
     * failed insert ends in the catch, which shows an error toast.
     */
    private void shareColorImage() {
        mColorActionsBar.setVisibility(View.GONE);
        scanButtonLayout.setVisibility(View.GONE);

        try {
            View contentView = getView();
            Bitmap imageNew = null;
            if (contentView != null) {
                imageNew = CommonUtils.applySharingLogo(context, CommonUtils.bitmapFromView(context, contentView, 1024, 1024));
            }

            String shareUri = null;
            if (imageNew != null) {
                shareUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageNew, "", null);
            }

            // insertImage returns null when the image cannot be stored, and an empty share intent
            // would be useless, so this is turned into the error path.
            if (shareUri == null)
                throw (new Exception("NixColorMatchFragment.java share_2 : MediaStore.Images.Media.insertImage no image"));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
            startActivity(Intent.createChooser(shareIntent, "Share to"));
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Toast.makeText(getActivity(), getString(R.string.alert_opening_camera_error), Toast.LENGTH_LONG).show();
        } finally {
            mColorActionsBar.setVisibility(View.VISIBLE);

            scanButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        // Layout resource for this screen; every view id that findView looks up comes from it.
        return R.layout.a_nixcolor_match;
    }


    private void showColor() {
        // The color panel takes the matched color, or the fallback of 0 when nothing matched.
        colorLayout.setBackgroundColor(CommonUtils.convertToRgb(getNearestMatchColorPickerColorValue()));

        boolean isLightColor = CommonUtils.isColorLight(0xFF000000 | getNearestMatchColorPickerColorValue());

        // The action icons are tinted by the same lightness test as the text, so they stay
        // readable on the panel.
        CommonUtils.setImageViewColor(mShareBtn, isLightColor);
        CommonUtils.setImageViewColor(mPaintBtn, isLightColor);
        CommonUtils.setImageViewColor(mImpressionBtn, isLightColor);
        CommonUtils.setImageViewColor(mComplementaryBtn, isLightColor);
    }

    public int getSelectedFandeckId() {
        return selectedFandeckId;
    }

    public void setSelectedFandeckId(int selectedFandeckId) {
        this.selectedFandeckId = selectedFandeckId;
    }

    //
    // listeners
    //

    private IDeviceListener mDeviceCallback = new IDeviceListener() {
        @Override
        public void onDeviceDisconnected() {
            if (showLog)
                Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onDeviceDisconnected ; mScanner.isScanning() = " + mScanner.isScanning());
            // Clears the reference so a later reading goes back to discovery. While discovery is
            // running, the status text and progress bar are left to it.
            mReader = null;
            if (!mScanner.isScanning()) {
                setTvColorText(null);
                onDisconnected();
            }
            setScanButtonInVisible();
        }

        @Override
        public void onApiLocked(String text) {
            if (showLog) Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onApiLocked");
            setTvColorText(getString(R.string.cant_use_nix) + " " + text);
            CustomProgressbar.hideProgressBar();
        }

        @Override
        public void onConnectingStarted() {
            if (showLog)
                Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onConnectingStarted");
            // Shows the connecting message and the progress bar, which stay up until
            // onDeviceReady, onApiLocked or a disconnect.
            setTvColorText(getString(R.string.nix_connecting));

            CustomProgressbar.showProgressBar(getActivity(), true);
        }

        @Override
        public void onDeviceReady() {
            if (showLog) {
                Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onDeviceReady");
                getDeviceData();
            }
            setTvColorText(null);
            enableInterface(true);
            setScanButtonEnabled(true);
        }

        @Override
        public void onBatteryChanged() {

        }

        @Override
        public void onUsbConnectionChanged() {


        }

        @Override
        public void onBluetoothError(int errorCode, String text) {
            if (showLog) {
                Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onBluetoothError " + errorCode + " " + text);
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onScanProgress(int progress, String msg) {
            if (showLog) {
                Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onScanProgress");
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
            if (progress != 1 && progress != 0) {
                setTvColorText(null);
                enableInterface(true);
                setScanButtonEnabled(true);
                if (progress == 2) {
                    setTvColorText(msg);
                }
                String deviceName = "";

                if (mReader != null) deviceName = mReader.getName();

                if (scanResult != null) {
                    if (deviceName == null || deviceName.isEmpty())
                        deviceName = NixDeviceScanner.parseAdvertisementDataToName(scanResult);
                }
                FirebaseCrashlytics.getInstance().recordException(new Exception("NIX onScanProgess : " + deviceName + " - error " + progress + " / " + msg));
            }
        }

        @Override
        public void onScanComplete(ArrayList<NixScannedColor> colors, ArrayList<NixScannedSpectralData> spectralDatas) {
            if (showLog) Log.i("SpaApp", "NixColorMatchFragment IDeviceListener onScanComplete");
            showColors(colors.get(0));
            enableInterface(true);
            setScanButtonEnabled(true);
        }

    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    String deviceName = device.getName();
                    // Some devices report no name of their own, so the name is parsed from the
                    // advertisement bytes.
                    if (deviceName == null && scanRecord != null) {
                        deviceName = NixDeviceScanner.parseAdvertisementDataToName(scanRecord);
                    }
                    NixDeviceCommon.DeviceType type = NixDeviceCommon.DeviceType.findByAdvertisingName(deviceName);

                    boolean toAdd = true;

                    if (showLog) {
                        Log.i("SpaApp", "LeScanCallback " + type.fullName + " " + device.getAddress() + " " + rssi + " " + warningDialogShowed);
                    }

                    if (type.value < 5) {
                        for (
                                MutablePair<BluetoothDevice, Integer> pairDevice : mDevices
                                ) {
                            // Matching by address keeps one entry per device, updating only its
                            // latest signal strength.
                            if (pairDevice.first.getAddress().compareTo(device.getAddress()) == 0) {
                                pairDevice.second = rssi;
                                toAdd = false;
                            }
                        }
                        if (toAdd) {
                            mDevices.add(new MutablePair<BluetoothDevice, Integer>(device, rssi));
                        }
                    }
                    Collections.sort(mDevices, new SignalComparator());
                    // Kept for every advertisement, including filtered ones, and later handed to
                    // the chooser rows and the error report.
                    scanResult = scanRecord;
                    // Runs on every result, so the chooser appears as soon as the first device is
                    // found, even when only one is around.
                    if (warningDialogShowed && mDevices.size() > 0) {
                        showSelectNixDialog(mDevices);
                    }
                }

            };

    private NixDeviceScanner mScanner;

    /**
     * Switches to the discovery layout, shows progress, clears earlier results and starts the BLE
     * scan. It also resets nixChoosen and disconnects the current device, and the disconnect
     * callback then clears mReader. The Timer then checks every 500 ms, starting after 500 ms,
     * whether the scanner has stopped.
     */
    public void scanLeDevice() {
        if (showLog)
            Log.i("SpaApp", "NixColorMatchFragment scanLeDevice mNixDeviceScanner == null " + (mScanner == null));

        nixLayout.setVisibility(View.VISIBLE);
        colorLayout.setVisibility(View.INVISIBLE);

        enableInterface(false);
        setScanButtonInVisible();
        setScanButtonEnabled(false);
        setTvColorText(getString(R.string.scanning_for_nix));
        // Cleared before the scan starts so every listed device comes from this round.
        mDevices.clear();
        mScanner.startDevicesScan(mLeScanCallback);
        nixChoosen = false;
        if (mReader != null) {
            mReader.disconnect();
            if (showLog)
                Log.i("SpaApp", "scanLeDevice na disconnect");
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkRunningScanner();
            }
        }, 500, 500);
    }

    // Stop scanning for devices if still running
    public void stopNixDeviceScanner() {
        // Does nothing when the scanner is missing or idle, so it can be called from any lifecycle
        // point.
        if (mScanner != null && mScanner.isScanning()) {
            mScanner.stopDevicesScan();
        }
    }

    /**
     * Sends the discovery-completed broadcast 10000 ms after being called, whatever state the
     * scanner is in. The handler binds to the looper of the calling thread.
     */
    private void delay20Seconds() {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLog)
                    Log.i("SpaApp", "NixColorMatchFragment delay20Seconds IsScanning " + mScanner.isScanning() + " " + (mReader == null));
                Intent intentStop = new Intent(scanOfNixDevicesCompleted);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentStop);
            }
        }, 10000);
    }

    /**
     * Runs on the Timer thread. Once the scanner reports that it stopped, it posts the completion
     * broadcast to the main looper and cancels the timer, so the broadcast goes out once per
     * discovery round.
     */
    private void checkRunningScanner() {
        if (mScanner != null) {
            if (showLog)
                Log.i("SpaApp", "NixColorMatchFragment checkRunningScanner IsScanning " + mScanner.isScanning());
            if (!mScanner.isScanning()) {
                sMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentStop = new Intent(scanOfNixDevicesCompleted);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentStop);
                    }
                });
                timer.cancel();
            }
        }
    }

    /**
     * Background task that fills colors off the UI thread and converts them into allColors on the
     * UI thread in onPostExecute.
     */
    class loadAllColors extends AsyncTask<Void, ColorPicker, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("SpaApp", "NixColorMatchFragment voor loadColors");
            loadColors();
            Log.i("SpaApp", "NixColorMatchFragment na loadColors");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setAllColors(colors);
        }

        @Override
        protected void onProgressUpdate(ColorPicker... progress) {
        }

        /**
         * Runs on the background thread and fills the shared colors list using the activity as
         * context.
         */
        public void loadColors() {
            Log.i("SpaApp", "NixColorMatchFragment voor Utils.getAllColors");
            Utils.getAllColors(getActivity(), colors);
            Log.i("SpaApp", "NixColorMatchFragment na Utils.getAllColors");
        }
    }

}
