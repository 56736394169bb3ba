// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base 8.x), used because the
// Play services app is not present under Robolectric. The stand-ins in this tree are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
