// Stand-in for Google Play services' Result (play-services-base 8.x), used because the Play services
// app is not present under Robolectric.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
