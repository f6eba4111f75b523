/*
 * Gets a single device location and reports it through one callback. getLocation registers one
 * shared listener with whichever of the GPS and network providers are enabled, then starts a
 * 2-second timer. A live fix reaches the listener, which cancels the timer and unregisters.
 * Otherwise the timer task unregisters and falls back to the newest last-known location, or null.
 * Both paths read shared fields set by the latest getLocation call, so a new call replaces the
 * callback of a pending one.
 */
package com.evvotec.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    /// <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION"/>
    /// <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION"/>

    private LocationManager lm;

    /**
     * Receives the result; location is null when the timer fires and neither provider has a
     * last-known location.
     */
    public interface LocationResult{
        void gotLocation(Location location);}
    private LocationResult locationResult;
    private boolean gps_enabled=false;
    private boolean network_enabled=false;
    private Timer timer1;

    /**
     * Returns without ever calling result when neither provider is enabled or no LocationManager
     * is available.
     */
    public void getLocation(Context context, LocationResult result, boolean shouldAttemptToUseGps) {
        //Result will be passed via the LocationResult interface

        locationResult = result;
        if (lm == null)
            lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        gps_enabled=false;
        network_enabled=false;
        if (lm!=null){
            try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        if(!(gps_enabled || network_enabled)) {
            return;
        }

        if(gps_enabled){
            try {
                // A minTime and minDistance of 0 ask for updates as often as they come; a
                // SecurityException, such as one thrown without location permission, is only
                // recorded.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }catch(SecurityException securityExc) {
                FirebaseCrashlytics.getInstance().recordException(securityExc);
            }catch(Exception exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }
        if(network_enabled){
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerGps);
            }catch(SecurityException securityExc) {
                FirebaseCrashlytics.getInstance().recordException(securityExc);
            }catch(Exception exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }
        // Cancelling the previous timer keeps an earlier pending fallback from firing into the new
        // callback.
        if (timer1 != null)
            timer1.cancel();
        timer1=new Timer();
        // Timer runs the task on its own background thread, so the fallback result arrives off the
        // calling thread.
        timer1.schedule(new GetLastLocation(), 2000);
    }

    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling the timer first keeps the fallback task from delivering a second result.
            timer1.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    class GetLastLocation extends TimerTask {
        /**
         * Captures timer1 as it is when the task is built, so run cancels the timer that scheduled
         * it even if getLocation has since replaced timer1.
         */
        private final Timer timer = timer1;

        @Override
        public void run() {
            timer.cancel();
            lm.removeUpdates(locationListenerGps);
            Location net_loc = null;
            Location gps_loc = null;
            if (gps_enabled)
                try {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException securityExc) {
                    gps_loc = null;
                    FirebaseCrashlytics.getInstance().recordException(securityExc);
                } catch (Exception exc) {
                    gps_loc = null;
                    FirebaseCrashlytics.getInstance().recordException(exc);
                }
            if (network_enabled)
                try {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }catch(SecurityException securityExc) {
                    net_loc = null;
                    FirebaseCrashlytics.getInstance().recordException(securityExc);
                }catch(Exception exc) {
                    net_loc = null;
                    FirebaseCrashlytics.getInstance().recordException(exc);
                }
            //if there are both values use the latest one
            if(gps_loc != null && net_loc != null) {
                // A strictly newer GPS fix wins; equal timestamps, such as 5000 and 5000, pick
                // net_loc.
                if(gps_loc.getTime()>net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }
            if(gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if(net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            locationResult.gotLocation(null);
        }
    }
}
