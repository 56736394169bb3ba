// Stand-in for Google Play services' Plus Account API (play-services-plus 8.x), used because the Play
// services sign-in service is not present under Robolectric.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    String getAccountName(GoogleApiClient googleApiClient);
}
