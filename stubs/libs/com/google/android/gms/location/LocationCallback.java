// Stand-in for Google Play services Location: LocationCallback, told of each fix.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
