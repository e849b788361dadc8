// Stand-in for Google Play services Maps: Projection, from map coordinates to view pixels
// (Web Mercator, 256 dp tiles, centred on the camera target inside the map's padding).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final float centreX;
    private final float centreY;

    Projection(CameraPosition camera, float density, float centreX, float centreY) {
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.targetX = worldX(camera.target.longitude);
        this.targetY = worldY(camera.target.latitude);
        this.centreX = centreX;
        this.centreY = centreY;
    }

    /** 0 at 180 degrees west to 1 at 180 degrees east. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the Mercator square to 1 at its bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(location.latitude) - targetY;
        return new Point((int) Math.round(centreX + dx * worldSize), (int) Math.round(centreY + dy * worldSize));
    }
}
