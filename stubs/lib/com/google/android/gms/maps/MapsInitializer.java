// Stand-in for Google Play services' MapsInitializer (play-services-maps 8.x), used because the Play
// services map renderer is not present under Robolectric. Nothing needs initialising.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
