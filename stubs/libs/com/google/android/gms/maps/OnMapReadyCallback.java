// Stand-in for Google Play services Maps: OnMapReadyCallback, called by MapView.getMapAsync
// with the view's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
