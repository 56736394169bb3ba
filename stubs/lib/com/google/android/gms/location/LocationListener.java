// Stand-in for Google Play services' fused LocationListener (play-services-location 8.x), used because
// the Play services app is not present under Robolectric.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
