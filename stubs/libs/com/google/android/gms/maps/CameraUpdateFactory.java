// Stand-in for Google Play services Maps: CameraUpdateFactory. A bounds update centres the
// camera on the bounds and, once the map has a size, picks the zoom that fits them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, map) -> new CameraPosition(target, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, map) -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, map) -> {
            float zoom = current.zoom;
            int width = map.innerWidth() - 2 * padding;
            int height = map.innerHeight() - 2 * padding;
            if (width > 0 && height > 0) {
                double spanX = bounds.northeast.longitude - bounds.southwest.longitude;
                if (spanX < 0) {
                    spanX += 360.0;
                }
                double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
                double tile = 256.0 * map.density();
                double zoomX = spanX > 0 ? Math.log(width / (spanX / 360.0 * tile)) / Math.log(2) : 21.0;
                double zoomY = spanY > 0 ? Math.log(height / (spanY * tile)) / Math.log(2) : 21.0;
                zoom = (float) Math.max(2.0, Math.min(21.0, Math.min(zoomX, zoomY)));
            }
            return new CameraPosition(bounds.getCenter(), zoom);
        });
    }
}
