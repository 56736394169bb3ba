// Stand-in for Google Play services' Plus Person (play-services-plus 8.x), used because the Play
// services sign-in service is not present under Robolectric.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();
}
