// Stand-in for Google Play services Maps: BitmapDescriptor, the image of a marker, made by
// BitmapDescriptorFactory from a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The stand-in map's own accessor: the image to draw (not part of the real API). */
    public Bitmap toBitmap(Resources resources) {
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(resources, resourceId);
    }
}
