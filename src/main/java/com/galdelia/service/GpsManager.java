/*
 * Keeps the newest GPS fix in a static field, so every instance writes, and getLastGpsLocation
 * reads, one value for the whole process. A caller gets an instance from initGpsManager, registers
 * it with start and unregisters it with stop; onLocationChanged overwrites the stored fix in
 * between.
 */
package com.galdelia.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.galdelia.JBCPManager;

/**
 * Asks the LocationManager for GPS fixes every JBCPManager.GPS_INTERVAL seconds and
 * GPS_DISTANCE metres, and keeps the last one for the whole process.
 */
public class GpsManager implements LocationListener {
    private static final String TAG = "GpsManager";
    /**
     * Static, so the value outlives stop() and is seen through any later instance; it stays null
     * until the first fix.
     */
    private static Location lastGpsLocation = null;
    private final LocationManager locationManager;

    private GpsManager(Context context) {
        // The system LocationManager belongs to the given context; this instance only adds and
        // removes itself as its listener.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static GpsManager initGpsManager(Context context) {
        return new GpsManager(context);
    }

    /**
     * The last fix received, or null before any.
     */
    public static Location getLastGpsLocation() {
        return lastGpsLocation;
    }

    public void start() {
        try {
            // The interval is in seconds, and the 1000L factor makes the millisecond value a long.
            // A missing permission or GPS provider throws, is only logged, and leaves the stored
            // fix as it was.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    JBCPManager.GPS_INTERVAL * 1000L, JBCPManager.GPS_DISTANCE, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "GPS updates are not available", e);
        }
    }

    public void stop() {
        // Removes only this listener, so a fix already stored stays readable.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastGpsLocation = location;
    }

    /**
     * Empty bodies are required by LocationListener; provider changes do not touch the stored fix.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
