package io.renlatra.tag;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import org.json.JSONArray;

/**
 * Turns a geofencing event into an io.renlatra.tag.geofence broadcast that carries an action and a
 * JSON array of fence request ids.
 */
public class ReceiveTransitionsIntentService extends IntentService {



    public ReceiveTransitionsIntentService() {
        super("ReceiveTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Events that have an error are dropped and no broadcast is sent.
        if (!geofencingEvent.hasError()) {
            // Get the transition type.
            int transitionType = geofencingEvent.getGeofenceTransition();

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences =
                    geofencingEvent.getTriggeringGeofences();

            JSONArray arr = new JSONArray();
            // If collecting the ids fails partway, the ids gathered so far are still broadcast.
            try {
                for (Geofence fence : triggeringGeofences) {
                    arr.put(fence.getRequestId());
                }
            } catch (Exception e) {
            }

            Intent i = new Intent("io.renlatra.tag.geofence");
            // Dwell is reported as "enter"; every other transition is reported as "exit".
            i.putExtra("action", (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_DWELL ? "enter" : "exit"));
            i.putExtra("ids", arr.toString());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(i);
        }
    }


}
