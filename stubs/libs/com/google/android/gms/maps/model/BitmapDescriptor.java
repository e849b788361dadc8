// Stand-in for Google Play services Maps: BitmapDescriptor, the image of a marker, made by
// BitmapDescriptorFactory from a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The stand-in map's own accessor: the image to draw (not part of the real API). */
    public Bitmap toBitmap() {
        return bitmap;
    }
}
