/*
 * Binds the hosting activity to FetchCapsureColorsService and talks to it through Messenger
 * messages. Once connected, it sends what = 1 with the caller's messenger as replyTo and then
 * calls connectWithDevice. Unbinding sends what = 2 with the same replyTo before unbindService.
 * The remaining methods each send a single message to the bound service.
 */
package com.evvotec.android.capsure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.screens.common.BaseFragment;
import com.evvotec.android.services.FetchCapsureColorsService;

public class CapsureBinder {

    private Activity mActivity;
    private BaseFragment mFragment;

    /**
     * Set true as soon as bindService is called, before onServiceConnected runs; it guards against
     * binding twice and against unbinding when nothing was bound.
     */
    private boolean isCapureServiceBound;
    /**
     * Non-null only after onServiceConnected has run; set back to null when the service
     * disconnects.
     */
    private Messenger mCapsureService = null;
    private Messenger mCapsureMessenger;

    /**
     * The activity is read from the fragment here, so the fragment must already be attached when
     * this is constructed, because bind and unbind go through that activity.
     */
    public CapsureBinder(BaseFragment fragment, Messenger capsureMessenger) {
        mActivity = fragment.getActivity();
        mFragment = fragment;
        this.mCapsureMessenger = capsureMessenger;
    }


    private ServiceConnection mCapsureServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCapsureService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mCapsureService = new Messenger(binder);

            try {
                // register our messenger with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mCapsureMessenger;
                mCapsureService.send(msg);

                // The device connect request is sent only if registering succeeded, since a
                // RemoteException from the send skips it.
                connectWithDevice();
            } catch (RemoteException e) {

            }
        }
    };

    public void doBindCapsureService() {
        if (!isCapureServiceBound) {
            mActivity.bindService(new Intent(mActivity,
                    FetchCapsureColorsService.class), mCapsureServiceConnection,
                    Context.BIND_AUTO_CREATE);
            isCapureServiceBound = true;
        }
    }

    public void doUnbindCapsureService() {
        if (isCapureServiceBound) {
            if (mCapsureService != null) {
                try {
                    // unregister our messenger from the service
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mCapsureMessenger;
                    mCapsureService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has
                    // crashed.
                }
            }
            // Detach our existing connection.
            mActivity.unbindService(mCapsureServiceConnection);
            isCapureServiceBound = false;
        }
    }


    /**
     * Does nothing until the service is connected; the message carries what = 4 with both args 0.
     */
    public void connectWithDevice() {
        if (mCapsureService != null) {
            Message msg = Message.obtain(null, 4, 0, 0);
            try {
                mCapsureService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Unlike connectWithDevice, this does not check mCapsureService, so it must only be called
     * after the service has connected.
     */
    public void startMeasuring() {
        Message msg = Message.obtain(null, 8);
        try {
            mCapsureService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void deleteCapsureRecord(int index) {
        Message msg = Message.obtain(null, 13);
        // arg1 carries the index of the record to delete; the same connected-service precondition
        // as startMeasuring applies.
        msg.arg1 = index;
        try {
            mCapsureService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
