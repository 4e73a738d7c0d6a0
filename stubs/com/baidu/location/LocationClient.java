/*
 * Stand-in for the location SDK's client (no registry serves that SDK): it hands on to the
 * framework's LocationManager. start() listens for fixes from the network provider (and GPS when
 * the option opens it); requestLocation() hands on the last known fix at once. Each fix reaches
 * the registered listeners as a BDLocation on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mFrameworkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        providers.add(LocationManager.NETWORK_PROVIDER);
        if (mOption.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    public void start() {
        for (String provider : providers()) {
            try {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mFrameworkListener,
                        Looper.getMainLooper());
            } catch (RuntimeException e) {
                // The provider is absent or not allowed: the others still give fixes.
            }
        }
        mStarted = true;
    }

    public void stop() {
        mLocationManager.removeUpdates(mFrameworkListener);
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Hands on the newest last known fix of the providers; returns 0, or 1 when there is none. */
    public int requestLocation() {
        // The SDK returns at once and delivers the fix later from its service. Here the fix
        // reaches the listeners on the calling thread before this returns. A result of 1 means
        // only that no provider had a last known fix, not that the client is stopped as in the
        // SDK, and neither start() nor a registered listener is checked.
        Location best = null;
        for (String provider : providers()) {
            Location last = null;
            try {
                last = mLocationManager.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                // As in start().
            }
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best == null) {
            return 1;
        }
        deliver(best);
        return 0;
    }

    private void deliver(Location location) {
        String addr = "";
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(mContext).getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    addr = found.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                // No address: the fix is handed on without one.
            }
        }
        BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
                addr);
        for (BDLocationListener listener : mListeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
