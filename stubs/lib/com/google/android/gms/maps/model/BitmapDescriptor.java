// Stand-in for Google Play services' Maps BitmapDescriptor (play-services-maps 8.x), used because the
// Play services map renderer is not present under Robolectric. It names a drawable resource that the
// stand-in MapView decodes when it draws the marker.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only (the real one is opaque): the decoded resource, decoded once. */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        }
        return bitmap;
    }
}
