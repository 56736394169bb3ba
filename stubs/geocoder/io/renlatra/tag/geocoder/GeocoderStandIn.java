/*
 * Stand-in for Android's geocoding backend, a server that cannot be had here: under Robolectric the
 * platform Geocoder answers no address. This Robolectric shadow of android.location.Geocoder is
 * installed for the whole project in src/test/resources/robolectric.properties. It makes the address
 * from the position it is given: the street from the coordinates rounded to 3 decimals (about
 * 100 m), the district from 2 and the town from 1, so two places give two addresses and the same
 * place the same one.
 */
package io.renlatra.tag.geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setThoroughfare(String.format(Locale.ROOT, "Street %.3f %.3f", latitude, longitude));
        address.setSubLocality(String.format(Locale.ROOT, "District %.2f %.2f", latitude, longitude));
        address.setLocality(String.format(Locale.ROOT, "Town %.1f %.1f", latitude, longitude));
        return List.of(address);
    }
}
