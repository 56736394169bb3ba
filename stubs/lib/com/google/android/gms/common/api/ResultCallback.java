// Stand-in for Google Play services' ResultCallback (play-services-base 8.x), used because the Play
// services app is not present under Robolectric.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
