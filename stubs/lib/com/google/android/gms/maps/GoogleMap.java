// Stand-in for Google Play services' GoogleMap (play-services-maps 8.x), used because the Play services
// map renderer is not present under Robolectric. It keeps its markers, circles, camera and map type for
// the stand-in MapView to draw; the my-location layer takes Android's GPS and network fixes.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final MapView view;
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final List<Circle> circles = new ArrayList<>();
    CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean listening;
    private Location myLocation;
    OnMapClickListener onMapClickListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private final android.location.LocationListener locationListener = location -> {
        myLocation = location;
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
        invalidate();
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    private void invalidate() {
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.put(marker, options);
        invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        invalidate();
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : Math.max(2f, Math.min(21f, update.zoom)));
        invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once with no animation, so getCameraPosition gives the new target
        // straight after, while the real map moves there over time.
        moveCamera(update);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, while the real map throws SecurityException when
        // neither fine nor coarse location permission is granted.
        myLocationEnabled = enabled;
        listen(enabled);
        invalidate();
    }

    /** Starts or stops the my-location layer's updates (the MapView stops them while paused). */
    void listen(boolean on) {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        on &= myLocationEnabled;
        if (on && !listening) {
            for (String p : PROVIDERS) {
                if (lm.getAllProviders().contains(p)) {
                    lm.requestLocationUpdates(p, 1000L, 0f, locationListener, Looper.getMainLooper());
                }
            }
        } else if (!on && listening) {
            lm.removeUpdates(locationListener);
        }
        listening = on;
    }

    /** The last fix of the my-location layer, or else the newest fix Android's providers know. */
    public Location getMyLocation() {
        if (myLocation == null && myLocationEnabled) {
            LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String p : PROVIDERS) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (myLocation == null || l.getTime() > myLocation.getTime())) {
                    myLocation = l;
                }
            }
        }
        return myLocation;
    }

    Location myLocationForDrawing() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
