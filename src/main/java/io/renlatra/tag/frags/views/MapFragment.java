/*
 * Shows one tag's last known position and the account's saved safe locations on a map, and lets
 * the user add safe locations by tapping the map or by using the phone's own position.
 * onCreateView reads the arguments, picks the tag by index and finds the safe location to focus
 * on. onActivityCreated creates the handler and requests the map, and onMapReady then calls
 * setupMap, which wires the listeners and draws the first frame through refreshMap. Dialog buttons
 * run callbacks that this class stores in the shared static slots AppUtils.onPositive, onPositive2
 * and onNegative, so a dialog runs whichever callback was stored last.
 */
package io.renlatra.tag.frags.views;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.Main;
import io.renlatra.tag.R;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.UserLocation;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onActivityCreated ends in onMapReady,
 * which is the only place map is assigned.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private MapView mapView;
    private GoogleMap map;
    /**
     * Set in onCreateView only when the index is inside the account's tag list; if it stays null,
     * setupMap returns at once and no listeners are attached.
     */
    public TagDevice tag;
    int itemIndex;
    private MarkerOptions locMarkerOptions;
    TextView mapTypeButton;
    TextView markLocButton;
    TextView mapCancelButton;
    /**
     * Holds the map type the next button press switches to. It starts false, so the first press
     * sets hybrid, flips the flag to true and labels the button with the normal-map text.
     */
    boolean normalMap = false;
    float screenWidth;
    float screenHeight;
    int safeLocId;
    /**
     * While true, map taps go to addSafeLocation and the map-type and mark buttons are hidden.
     */
    boolean markingLocation = false;
    /**
     * True when the fragment was opened to add a location. After a save it makes the code return
     * to the alerts panel instead of redrawing the map.
     */
    boolean waitingForLoc = false;
    /**
     * Becomes true on the first location callback and stays true. Marking the current position
     * waits on it.
     */
    boolean hasLocation = false;
    /**
     * The safe location to centre on once. refreshMap clears it after using it, so later redraws
     * follow the tag again.
     */
    UserLocation pendingSafeLoc;
    /**
     * Created in onActivityCreated. exitMarkMode and the delayed redraws post to it, so they need
     * it to exist first.
     */
    Handler handler;

    /**
     * Packs the arguments read back in onCreateView. The boolean is stored as 1 or 0, and the last
     * value is matched against UserLocation.locId, so a negative value means no location to focus
     * on.
     */
    public static final MapFragment newInstance(int index, boolean waitingForLoc, int safeLocationToHighlightOnMap) {
        MapFragment f = new MapFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("index", index);
        bundle.putInt("isWaitingForLoc", waitingForLoc ? 1 : 0);
        bundle.putInt("safeLocForMapIndex", safeLocationToHighlightOnMap);
        f.setArguments(bundle);
        return f;
    }

    //MARK A SAFE LOCATION
    private void addSafeLocation(final LatLng latLng) {
        // A zero latitude or zero longitude counts as no position. A tap exactly on the equator is
        // therefore also rejected and only ends mark mode.
        if (latLng != null && latLng.latitude != 0 && latLng.longitude != 0) {
            // Both callbacks are stored in shared static slots before the dialog is shown, and
            // they replace whatever was there. The name is read from AppUtils.inputText only
            // when this runs.
            AppUtils.onPositive = new Callable<JSONObject>() {
                public JSONObject call() {
                    try {
                        exitMarkMode();
                        String locName = AppUtils.inputText;
                        // Each space-separated word is trimmed, empty pieces are skipped and the
                        // first letter is upper-cased. For example, "  home  base" splits into "",
                        // "", "home", "", "base" and becomes "Home Base " with a trailing space.
                        if (locName != null && locName.length() >= 1) {
                            String[] array = locName.split(" ");
                            StringBuffer finalLocName = new StringBuffer();
                            for (String s : array) {
                                char[] stringArray = s.trim().toCharArray();
                                if (stringArray.length == 0) {
                                    continue;
                                }
                                stringArray[0] = Character.toUpperCase(stringArray[0]);
                                s = new String(stringArray);
                                finalLocName.append(s).append(" ");
                            }
                            // The id is Math.round of a random value times 65000, so it lies
                            // between 0 and 65000 inclusive.
                            UserLocation userLocation = new UserLocation(finalLocName.toString(), latLng.latitude, latLng.longitude, (int) Math.round(Math.random() * 65000.00));
                            AppUtils.account.locations.add(userLocation);
                            //add alert settings for this safe location to every tag
                            for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                                TagDevice tagDevice = AppUtils.account.tags.get(i);
                                // Each tag gets its own AlertSettings for the new location id, so
                                // every tag's settings list covers it.
                                AlertSettings alertSettings = new AlertSettings(tagDevice, userLocation.locId);
                                tagDevice.locationSettings.add(alertSettings);
                            }

                            ((Main) getActivity()).sendUserLocation(userLocation);

                            // When opened just to add a location, control goes back to the tag's
                            // alerts panel and waitingForLoc is cleared. Otherwise the map is
                            // redrawn with the new marker.
                            if (!waitingForLoc) {
                                refreshMap();
                            } else {
                                ((Main) getActivity()).toggleAlertsPanel(tag);
                                waitingForLoc = false;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                }
            };

            AppUtils.onNegative = new Callable<JSONObject>() {
                public JSONObject call() {
                    // Cancelling the name dialog only leaves mark mode. Nothing is added.
                    exitMarkMode();
                    return null;
                }
            };
            ((Main) getActivity()).showDialogWithText(R.string.markloc, R.string.marklocname, R.string.save, R.string.cancel, R.string.marklochint, null, "text");
        } else {
            // An invalid coordinate ends mark mode without showing any dialog.
            exitMarkMode();
        }

    }

    /**
     * Needs both the tag and the map, and getView() must already return the inflated layout
     * because the buttons are looked up here. It ends by drawing the map and, if opened to add a
     * location, starting the marking flow.
     */
    private void setupMap() {
        if (tag == null || map == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                try{
                // The first fix marks a location as known and closes the waiting dialog opened in
                // onActivityCreated.
                hasLocation = true;
                ((Main) getActivity()).dismissDialog();
                // The fix age is the elapsed-nanos difference divided by 1,000,000, giving
                // milliseconds, and only fixes under 60000 ms old are sent. A fix taken 90 seconds
                // ago gives 90000 and is not sent.
                if((SystemClock.elapsedRealtimeNanos()-location.getElapsedRealtimeNanos())/1000000<60000){
                ((Main)getActivity()).sendLocation(location);
                }
                //If connected and not waiting for location
                if (tag.status == 1 && !waitingForLoc) {
                    // For a connected tag (status 1), the tag position is taken from the phone's
                    // own fix, with its accuracy, and the map is redrawn, unless a location is
                    // being added.
                    tag.lastLatitude = location.getLatitude();
                    tag.lastLongitude = location.getLongitude();
                    tag.lastAccuracy = location.getAccuracy();
                    refreshMap();
                }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Outside mark mode, map taps are ignored.
                if (markingLocation) {
                    addSafeLocation(latLng);
                }
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                String name = marker.getSnippet();
                if (name != null) {
                    // The match is on the same "Safe location" string passed to snippet() in
                    // drawSafeLocations. The location is found by exact coordinate equality, and
                    // the first match in the list wins.
                    if (name.equals("Safe location")) {
                        for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                            final UserLocation loc = AppUtils.account.locations.get(i);
                            if (loc.locLat == marker.getPosition().latitude && loc.locLng == marker.getPosition().longitude) {

                                // The first button of the options dialog opens the alerts panel
                                // for this fragment's tag.
                                AppUtils.onPositive = new Callable<JSONObject>() {
                                    public JSONObject call() {
                                        ((Main) getActivity()).toggleAlertsPanel(tag);
                                        return null;
                                    }
                                };
                                // The second button asks the activity to delete the location, then
                                // posts a redraw 200 ms later instead of redrawing at once.
                                AppUtils.onPositive2 = new Callable<JSONObject>() {
                                    public JSONObject call() {
                                        ((Main) getActivity()).sendDeleteLocation(loc, tag);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    refreshMap();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }, 200);
                                        return null;
                                    }
                                };
                                ((Main) getActivity()).showDialogThreeButtons(R.string.safelocopts, R.string.safelocoptsmsg, R.string.viewsettings, R.string.delete, R.string.cancel);
                                // Only the first matching location gets the options dialog.
                                break;
                            }
                        }
                    }
                }
            }
        });

        mapTypeButton = (TextView) getView().findViewById(R.id.mapTypeBtn);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (map != null) {
                    // The type set is the one the flag names, and the label then names the other
                    // type. The label shows what the next press will switch to.
                    map.setMapType(normalMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
                    normalMap = !normalMap;
                    mapTypeButton.setText(getResources().getString(normalMap ? R.string.normalmap : R.string.hybridmap));
                }
            }
        });

        markLocButton = (TextView) getView().findViewById(R.id.markLocBtn);
        markLocButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A second press cancels marking. Clearing waitingForLoc first makes a later save
                // redraw the map instead of switching to the alerts panel.
                if (markingLocation) {
                    waitingForLoc = false;
                    exitMarkMode();
                } else {
                    // Mark mode starts before the dialog, so map taps are already accepted while
                    // it is open.
                    enterMarkMode();

                    AppUtils.onPositive2 = new Callable<JSONObject>() {
                        public JSONObject call() {
                            // After 200 ms, if no fix has arrived yet an error dialog is shown.
                            // Otherwise the map's current my-location position goes through the
                            // same save path as a map tap.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!hasLocation) {
                                            ((Main) getActivity()).showDialogTwoButtons(R.string.error, R.string.waitingforlocation, R.string.close, null);
                                        } else {
                                            Location location = map.getMyLocation();
                                            if (location != null) {
                                                addSafeLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }, 200);
                            return null;
                        }
                    };
                    AppUtils.onNegative = new Callable<JSONObject>() {
                        public JSONObject call() {
                            // Clicking the mark button again enters its listener with
                            // markingLocation true, so it takes the cancel branch and leaves mark
                            // mode.
                            markLocButton.callOnClick();
                            return null;
                        }
                    };

                    ((Main) getActivity()).showDialogThreeButtons(R.string.markloc, R.string.marklocmsg, R.string.marklocbtn, R.string.markcurrentloc, R.string.cancel);

                }
            }
        });
        mapCancelButton = (TextView) getView().findViewById(R.id.mapCancelBtn);
        mapCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Leaves mark mode but keeps waitingForLoc as it is.
                exitMarkMode();
            }
        });

        // Runs after all listeners are set, because the callOnClick below depends on the mark
        // button's listener.
        refreshMap();

        //If opened to add a location, start marking right away
        if (waitingForLoc) {
            markLocButton.callOnClick();
        }

    }

    /**
     * Each safe location gets a marker and a 35-metre circle. The marker's snippet is the text the
     * info-window listener looks for to open the options dialog.
     */
    private void drawSafeLocations() {
        MarkerOptions markerOptions;
        CircleOptions circleOptions;
        if (AppUtils.account.locations.size() > 0) {
            for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                UserLocation l = AppUtils.account.locations.get(i);
                markerOptions = new MarkerOptions().position(new LatLng(l.locLat, l.locLng)).alpha(0.8f).title(l.locName).snippet("Safe location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.safe_loc));
                map.addMarker(markerOptions);
                //draw a circle around the safe location
                circleOptions = new CircleOptions().center(new LatLng(l.locLat, l.locLng)).radius(35).strokeColor(-855677202)
                        .fillColor(100624110).strokeWidth(1.0f);
                map.addCircle(circleOptions);
            }
        }
    }

    /**
     * Does nothing if already marking or before the map is ready. The redraw shows only safe
     * locations, so the tag marker and accuracy circle disappear while marking.
     */
    private void enterMarkMode() {
        if (markingLocation || map == null) return;
        markingLocation = true;
        markLocButton.setVisibility(View.GONE);
        mapTypeButton.setVisibility(View.GONE);
        mapCancelButton.setVisibility(View.VISIBLE);
        map.clear();
        drawSafeLocations();
    }

    /**
     * The change is posted to the handler rather than run in place, so it happens later on the
     * handler's thread, also when called from dialog callbacks. The markingLocation check makes
     * any later post do nothing once mode has been left.
     */
    private void exitMarkMode() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (markingLocation) {
                        markingLocation = false;
                        markLocButton.setVisibility(View.VISIBLE);
                        mapTypeButton.setVisibility(View.VISIBLE);
                        mapCancelButton.setVisibility(View.GONE);
                        refreshMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Clears the map and redraws it, choosing the camera target in order. The tag's last position
     * comes first at zoom 18, then the phone's location, then the first safe location, and
     * otherwise a retry one second later. Any exception, such as map or tag still being null, ends
     * the redraw with nothing drawn.
     */
    public void refreshMap() {
        try {
            map.clear();
            CircleOptions circleOptions;
            Location currentLocation = map.getMyLocation();
            // A tag position of exactly 0,0 counts as unknown. One nonzero coordinate is enough to
            // draw the tag.
            if (tag.lastLatitude != 0 || tag.lastLongitude != 0) {
                LatLng latLng = new LatLng(tag.lastLatitude, tag.lastLongitude);
                locMarkerOptions = new MarkerOptions().position(latLng).title(tag.name).alpha(0.8f)
                        .snippet(tag.status == 1 ? tag.distanceText : tag.timeText)
                        .icon(BitmapDescriptorFactory.fromResource(tag.status == 1 ? R.drawable.loc_con : R.drawable.loc_discon));
                map.addMarker(locMarkerOptions);
                CameraUpdate u = CameraUpdateFactory.newLatLngZoom(latLng, 18);
                // With a safe location pending, the camera is left for the final step so it does
                // not first jump to the tag.
                if (pendingSafeLoc == null) {
                    map.moveCamera(u);
                }
                // The accuracy circle's radius is the fix accuracy in metres, and its colours
                // switch on whether the tag is connected.
                circleOptions = new CircleOptions().center(new LatLng(tag.lastLatitude, tag.lastLongitude)).radius(tag.lastAccuracy).strokeColor(tag.status == 1 ? -867897788 : -856800188)
                        .fillColor(tag.status == 1 ? 1145368132 : 1156465732).strokeWidth(1.0f);
                map.addCircle(circleOptions);
            } else {
                if (currentLocation != null) {
                    CameraUpdate u = CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    map.moveCamera(u);
                } else if (AppUtils.account.locations.size() > 0) {
                    UserLocation loc = AppUtils.account.locations.get(0);
                    CameraUpdate u = CameraUpdateFactory.newLatLng(new LatLng(loc.locLat, loc.locLng));
                    map.moveCamera(u);
                } else {
                    // Retries every 1000 ms for as long as there is no tag position, no phone
                    // location and no safe location. onDestroy removes the pending retry.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshMap();
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                }
            }
            drawSafeLocations();
            // Runs last so it overrides any earlier camera move, and it is cleared so this happens
            // only once.
            if (pendingSafeLoc != null) {
                CameraUpdate u = CameraUpdateFactory.newLatLngZoom(new LatLng(pendingSafeLoc.locLat, pendingSafeLoc.locLng), 18);
                map.moveCamera(u);
                pendingSafeLoc = null;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        setupMap();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops early if the fragment is no longer attached, leaving handler null and the map
        // unrequested.
        if (!isAdded()) {
            return;
        }
        // Created before the map is requested, because setupMap and refreshMap post work to it.
        handler = new Handler();
        screenWidth = ((Main) getActivity()).screenWidth;
        screenHeight = ((Main) getActivity()).screenHeight;

        if (mapView != null) {
            mapView.getMapAsync(this);
        }

        // The waiting dialog is shown only when viewing the map, not when adding a location. The
        // first fix or the 10-second timer below closes it.
        if (!waitingForLoc) {
            ((Main) getActivity()).showDialogTwoButtons(R.string.waiting, R.string.mapwaitmsg, null, null);
        }

        if (!waitingForLoc && !markingLocation) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((Main) getActivity()).dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 10000);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the arguments, resolves the tag and the pending safe location, and creates the
     * MapView. Without an account, mapView stays null and every lifecycle method below skips it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.s_map, container, false);

        //get arguments from fragment
        Bundle bundle = getArguments();
        itemIndex = bundle.getInt("index");
        waitingForLoc = bundle.getInt("isWaitingForLoc") == 1;

        if (AppUtils.account != null) {
            if (AppUtils.account.tags != null && itemIndex < AppUtils.account.tags.size()) {
                tag = AppUtils.account.tags.get(itemIndex);
            }
            safeLocId = bundle.getInt("safeLocForMapIndex");
            // Safe locations are matched by locId, not by list position, and the first match is
            // kept.
            if (safeLocId >= 0) {
                for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                    if (AppUtils.account.locations.get(i).locId == safeLocId) {
                        pendingSafeLoc = AppUtils.account.locations.get(i);
                        break;
                    }
                }

            }

            // Initializing the maps library before use makes the factories used later, such as
            // BitmapDescriptorFactory, ready to use.
            MapsInitializer.initialize(getActivity());
            mapView = (MapView) view.findViewById(R.id.map);
            // MapView needs the fragment's lifecycle calls forwarded to it, starting with this
            // onCreate and then onResume, onPause and onDestroy below.
            mapView.onCreate(savedInstanceState);

        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        // The refresh retries and the dialog timer end with the fragment.
        if (handler != null) {
            // Passing null removes every pending runnable and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }
}
