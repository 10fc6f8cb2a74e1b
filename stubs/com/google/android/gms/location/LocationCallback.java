/*
 * Stand-in for Google Play services location, whose client needs the Play services app that these
 * machines lack: only the members the app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
