// Stand-in for Google Play services' LocationServices (play-services-location 8.x), used because the
// Play services app is not present under Robolectric. The fused provider hands on each fix of Android's
// GPS and network providers, and the geofencing API checks each such fix against the fences it keeps.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    private static final Provider PROVIDER = new Provider();
    public static final FusedLocationProviderApi FusedLocationApi = PROVIDER;
    public static final GeofencingApi GeofencingApi = PROVIDER;

    private LocationServices() {
    }

    private static final class Provider implements FusedLocationProviderApi, GeofencingApi, android.location.LocationListener {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final List<LocationListener> listeners = new ArrayList<>();
        private final List<ParcelableGeofence> fences = new ArrayList<>();
        private Context context;
        private boolean listening;

        /** Listens to Android's providers while any listener or fence is kept, and stops when none is. */
        private synchronized PendingResult<Status> update(GoogleApiClient client) {
            Context app = client.getContext().getApplicationContext();
            if (app != context) listening = false; // a new process: register with its LocationManager
            context = app;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean wanted = !listeners.isEmpty() || !fences.isEmpty();
            if (wanted && !listening) {
                for (String p : PROVIDERS) {
                    if (lm.getAllProviders().contains(p)) {
                        // The LocationRequest is ignored: each provider reports every 1000 ms with
                        // no minimum distance, whatever priority, interval or displacement was
                        // asked for, where the real fused provider serves each request's settings.
                        lm.requestLocationUpdates(p, 1000L, 0f, this, Looper.getMainLooper());
                    }
                }
            } else if (!wanted && listening) {
                lm.removeUpdates(this);
            }
            listening = wanted;
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String p : PROVIDERS) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best;
        }

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // No call in this provider checks that the client is connected; the real API throws
            // IllegalStateException when the GoogleApiClient is not connected yet.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            return update(client);
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            listeners.remove(listener);
            return update(client);
        }

        @Override
        public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            for (Geofence g : geofences) {
                removeFence(g.getRequestId());
                ParcelableGeofence fence = (ParcelableGeofence) g;
                fence.pendingIntent = pendingIntent;
                fence.inside = null;
                fences.add(fence);
            }
            return update(client);
        }

        @Override
        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            for (ParcelableGeofence f : new ArrayList<>(fences)) {
                if (f.pendingIntent.equals(pendingIntent)) {
                    fences.remove(f);
                }
            }
            return update(client);
        }

        @Override
        public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            for (String id : geofenceRequestIds) {
                removeFence(id);
            }
            return update(client);
        }

        private void removeFence(String requestId) {
            for (ParcelableGeofence f : new ArrayList<>(fences)) {
                if (f.requestId.equals(requestId)) {
                    fences.remove(f);
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            List<LocationListener> targets;
            List<ParcelableGeofence> toCheck;
            synchronized (this) {
                targets = new ArrayList<>(listeners);
                toCheck = new ArrayList<>(fences);
            }
            for (LocationListener l : targets) {
                l.onLocationChanged(location);
            }
            for (ParcelableGeofence f : toCheck) {
                checkFence(f, location);
            }
        }

        /** Sends the fence's PendingIntent when the fix crosses its circle (the first fix inside counts as an enter). */
        private void checkFence(ParcelableGeofence f, Location location) {
            // Expiry is checked only when a fix arrives, so an expired fence lingers until the
            // next one, where the real API drops it once its duration ends.
            if (f.expirationTime >= 0 && android.os.SystemClock.elapsedRealtime() > f.expirationTime) {
                synchronized (this) {
                    fences.remove(f);
                }
                return;
            }
            float[] distance = new float[1];
            Location.distanceBetween(f.latitude, f.longitude, location.getLatitude(), location.getLongitude(), distance);
            boolean inside = distance[0] <= f.radius;
            // Only enter and exit are sent: a fence asking for GEOFENCE_TRANSITION_DWELL alone
            // never fires and the loitering delay plays no part, unlike the real API.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            boolean crossed = f.inside == null ? inside : f.inside != inside;
            f.inside = inside;
            if (crossed && (f.transitionTypes & transition) != 0) {
                Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, new ArrayList<>(Collections.singletonList(f.requestId)))
                        .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
                try {
                    f.pendingIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    synchronized (this) {
                        fences.remove(f);
                    }
                }
            }
        }
    }
}
