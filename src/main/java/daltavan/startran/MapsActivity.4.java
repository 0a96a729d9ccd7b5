package daltavan.startran;
import android.location.Location;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity
        implements
        OnMapReadyCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnInfoWindowLongClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback{

    private Marker alertEnabledMarkerOnes;
    private Circle blueCircle;
    private Circle smallBlueCircle;
    private int closestVehIndex;

    private GoogleMap mMap;
    LatLng currentLocation;
    private Location mLastKnownLocation;
    private Toolbar toolbar;

    private double min_shelter_dist;
    private ArrayList<Vehicle> buses;
    private ArrayList<Vehicle> focusedRouteBuses;
    private List<Integer> routeNumArrayList;
    private ArrayList<Route> routeLayers;

    /**
     * nOfAToConnect counts consecutive failed requests; nOfAttempts counts consecutive responses
     * received while the bus list was empty.
     */
    private int nOfAToConnect, nOfAttempts;
    private int nOfFocusedBusAttempts;

    RequestQueue queueResponseVehicle;
    StringBuilder vehUrl;
    ArrayList<Long> preTimeArrayVeh;

    private int secondForBadgeNumber;
    private int selectedRouteFromDrawer;
    private int selectedRouteForAlarm;
    private int storePosStatus;
    private float totalGap;
    private int delayForVeh = 10000;
    /**
     * The marker animation duration in milliseconds for moves of 400 m or less.
     */
    private int animationDuration = 3000;
    private int busIconSize;

    /**
     * minDist1 and minDist2 are the smallest distances of the nearest and second-nearest bus on
     * the alarm route; 300000 means unknown.
     */
    double minDist1;
    double minDist2;

    private float busSpeed;
    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc;
    private ArrayList<LatLng> currentBSLocation;
    private ArrayList<Integer> groupedSheltersLocIndices;
    private int closestShelterIndex;
    private int closestIndexInCurrentBSLocation;
    private int unreachableCounter;

    /*
     * Requests the current vehicle data, updates or adds bus markers and
     * manages the alarm state for the route the user selected.
     */
    private void showBusPosition(){
        // if mMap is null, return
        if (mMap == null) return;
        // Cleared per request so that only buses on the alarm route seen in this response are
        // tracked.
        focusedRouteBuses.clear();
        secondForBadgeNumber ++;
        // use system time
        long currentTime = System.currentTimeMillis();
        // URL for vehicle router
        vehUrl.setLength(0);
        vehUrl.append("http://getonboard.lincoln.ne.gov");
        vehUrl.append("/packet/json/vehicle?");
        // The current time is sent with each request. vehUrl is a reused builder, cleared just
        // before this.
        vehUrl.append("&lastVehicleHttpRequestTime=");
        vehUrl.append(currentTime);
        vehUrl.append("&forceUpdate=true");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, vehUrl.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject vehicles) {
                        playAnimation(false);
                        // Any successful response ends a streak of failed requests.
                        nOfAToConnect = 0;
                        try {
                            boolean vbool = false;

                            // nOfAttempts counts consecutive responses that arrived while the bus
                            // list was empty. At 10 the alarm is cancelled and this response is
                            // ignored.
                            if (nOfAttempts >= 10) {
                                nOfAttempts = 0;

                                cancelAlarm("Unsuccessful attempts");
                                return;
                            }else {
                                if (buses.size() == 0) {
                                    // The toast appears only on the second empty round, not on
                                    // every one.
                                    if (nOfAttempts == 1) {
                                        toastAMessage("Successfully Connected to the server, but no bus is operating! will try to find if any", 1);
                                    }
                                    nOfAttempts++;
                                    // vbool marks a rebuild round: every vehicle in this response
                                    // is added fresh instead of being matched against existing
                                    // buses.
                                    vbool = true;
                                } else {
                                    nOfAttempts = 0;
                                }
                            }

                            // Both calendars are created once per response and reused for every
                            // vehicle.
                            Calendar en = Calendar.getInstance();
                            Calendar st = Calendar.getInstance();

                            JSONArray vida = vehicles.getJSONArray("VehicleArray");
                            for (int i = 0; i < vida.length(); i++) {
                                JSONObject obj = vida.getJSONObject(i).getJSONObject("vehicle");
                                JSONObject clLocation;

                                String arrivalPreTime = "";

                                // Vehicles without a location block are skipped. A missing field
                                // anywhere else throws to the outer catch and drops the rest of
                                // the array.
                                try {
                                    clLocation = obj.getJSONObject("CVLocation");
                                } catch (Exception e) {
                                    continue; // location is not available
                                }

                                JSONObject preArrive = obj.getJSONObject("PredictionTimes");

                                int routeN = obj.getInt("routeID");
                                int vid = clLocation.getInt("vehicleID");
                                // The feed gives coordinates scaled by 100000; for example,
                                // 4012345 becomes 40.12345 degrees.
                                double vlat = clLocation.getDouble("latitude") / 100000;
                                double vlng = clLocation.getDouble("longitude") / 100000;
                                float vangle = (float) clLocation.getDouble("angle");
                                boolean vstate = obj.getBoolean("oos");
                                clLocation.getDouble("speed");

                                Iterator<String> arrivals = preArrive.keys();
                                // The list is shared across vehicles, so it is cleared before
                                // collecting this vehicle's predictions.
                                preTimeArrayVeh.clear();
                                while (arrivals.hasNext()) {
                                    String currentKey = arrivals.next();
                                    long arrivTime = preArrive.getLong(currentKey);
                                    preTimeArrayVeh.add( arrivTime );
                                    // then clear from Json object
                                    arrivals.remove();
                                }

                                // A snippet is built only when exactly two prediction times are
                                // present. Otherwise the snippet stays empty.
                                if (preTimeArrayVeh.size() == 2) {
                                    en.setTime(new Date(preTimeArrayVeh.get(0)));
                                    // first arrival time
                                    int month = en.get(Calendar.MONTH) + 1;
                                    int day = en.get(Calendar.DAY_OF_MONTH);
                                    int hour = en.get(Calendar.HOUR_OF_DAY);
                                    int minute = en.get(Calendar.MINUTE);
                                    int second = en.get(Calendar.SECOND);
                                    // Fields are not zero-padded; for example, March 7 at 09:05:02
                                    // shows as "3/7 9:5:2".
                                    String fArrivalTime = String.format("%d/%d %d:%d:%d",month, day, hour, minute, second);
                                    // second arrival time
                                    st.setTime(new Date(preTimeArrayVeh.get(1)));
                                    month = st.get(Calendar.MONTH) + 1;
                                    day = st.get(Calendar.DAY_OF_MONTH);
                                    hour = st.get(Calendar.HOUR_OF_DAY);
                                    minute = st.get(Calendar.MINUTE);
                                    second = st.get(Calendar.SECOND);
                                    String sArrivalTime = String.format("%d/%d %d:%d:%d",month, day, hour, minute, second);

                                    arrivalPreTime = String.format("%d\nfirst arrival time: %s\nsecond arrival time: %s",
                                            routeN, fArrivalTime, sArrivalTime);
                                }
                                String title = String.format("Route %d, V id: %d", routeN, vid);

                                if (vbool) {
                                    Vehicle v = addVehicle(vid, new LatLng(vlat, vlng), vangle, routeN, title, arrivalPreTime, vstate);
                                    if (v == null) continue;
                                    v.getMarkerStationary().setAnchor(0.5f, 0.5f);
                                    v.getMarkerRot().setRotation(vangle);
                                } else {
                                    boolean isItNew = true;
                                    Vehicle v = null;
                                    // Removing px from buses inside this for-each loop is followed
                                    // straight away by the break at 272, so iteration never
                                    // continues over the changed list.
                                    for (Vehicle px : buses) {
                                        if (px.getVID() == vid) {
                                            isItNew = false;
                                            // An out-of-service flag removes the bus only when its
                                            // route is 0 or above 100. Flagged buses on other
                                            // routes fall through to the update branch.
                                            if (vstate && ((routeN > 100) || (routeN == 0))) {
                                                updateBadgeNumbers();
                                                if (px.getRouteN() > 0) {
                                                    toastAMessage(String.format("A bus on route %d stopped operating!", px.getRouteN()), 0);
                                                }
                                                if (totalGap > 0 && selectedRouteForAlarm == px.getRouteN()) {
                                                    if (px.getRouteN() > 0) {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus stopped operating on route %d", px.getRouteN()), "Stopped operating on the route you had alarm for!");
                                                    } else {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus stopped operating"), "One bus stopped operating on the route you had alarm for!");
                                                    }
                                                    // 300000.0 is the "no distance yet" sentinel.
                                                    // Resetting every bus and clearing passing flags
                                                    // makes the alarm find the nearest bus again from
                                                    // scratch.
                                                    minDist1 = 300000.0;
                                                    minDist2 = 300000.0;
                                                    closestVehIndex = -11; // ignore all buses in this index
                                                    if (buses != null && buses.size() > 0) {
                                                        for (Vehicle vp : buses) {
                                                            if (vp.getDistanceToMarker() != 300000.0) {
                                                                vp.setDistanceToMarker(300000.0);
                                                            }
                                                            vp.setPassingBool(false);
                                                        }
                                                    }
                                                }

                                                // Markers are hidden before removal, and only when
                                                // both exist. The Vehicle itself is then dropped
                                                // from buses either way.
                                                if (px.getMarkerRot() != null && px.getMarkerStationary() != null) {
                                                    px.getMarkerRot().setVisible(false);
                                                    px.getMarkerStationary().setVisible(false);
                                                    px.getMarkerStationary().remove();
                                                    px.getMarkerRot().remove();
                                                }

                                                buses.remove(px);
                                            } else {
                                                v = px; // assign it for updating other stuffs later
                                                int p = px.getRouteN();
                                                // On a route change the icons are rebuilt for the
                                                // new route. Visibility then follows the drawer
                                                // filter; -1 there means no filter, so visibility is
                                                // left as it was.
                                                if (p != routeN) {
                                                    toastAMessage(String.format("A bus on route %d changed its operating route to %d", p, routeN), 0);
                                                    px.setRouteN(routeN);
                                                    px.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                                    px.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                                    if (routeN == selectedRouteFromDrawer) {
                                                        // At icon size 18 the separate rotation marker is
                                                        // shown. At 24, updatePng is used instead.
                                                        if (busIconSize == 18) {
                                                            px.getMarkerRot().setVisible(true);
                                                        }
                                                        px.getMarkerStationary().setVisible(true);
                                                        px.updatePng(getApplicationContext());
                                                    } else if (selectedRouteFromDrawer != -1) {
                                                        px.getMarkerRot().setVisible(false);
                                                        px.getMarkerStationary().setVisible(false);
                                                    }

                                                    if (totalGap > 0 && selectedRouteForAlarm == px.getRouteN()) {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus operating on route %d", p), "Changed its route, and stopped operating on the route you had alarm for!");
                                                        px.setDistanceToMarker(300000.0);
                                                        closestVehIndex = -11; // ignore all buses in this index
                                                        minDist1 = 300000.0;
                                                        minDist2 = 300000.0;
                                                        if (buses != null && buses.size() > 0) {
                                                            for (Vehicle vp : buses) {
                                                                if (vp.getDistanceToMarker() != 300000.0) {
                                                                    vp.setDistanceToMarker(300000.0);
                                                                }
                                                                vp.setPassingBool(false);
                                                            }
                                                        }
                                                    }
                                                    updateBadgeNumbers();
                                                } else {
                                                    // Only buses that kept the alarm route are collected
                                                    // for the distance check below. Seeing one resets
                                                    // the no-bus counter.
                                                    if (totalGap > 0 && selectedRouteForAlarm == px.getRouteN()) {
                                                        focusedRouteBuses.add(px);
                                                        nOfFocusedBusAttempts = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    // if we have a new bus added!
                                    if ((isItNew) & ( (routeN < 100) && (routeN > 0)) & !vstate ){
                                        v = addVehicle(vid, new LatLng(vlat, vlng), vangle, routeN, title, arrivalPreTime, vstate);
                                        if (v == null) continue;
                                        toastAMessage(String.format("A new bus just started operating on route %d", routeN), 0);
                                        if (totalGap > 0 && selectedRouteForAlarm == v.getRouteN()) {
                                            createNotification(alertEnabledMarkerOnes, String.format(":) Bus operating on route %d", routeN), "Started operating on the route you had alarm for!");
                                            minDist1 = 300000.0;
                                            minDist2 = 300000.0;
                                            closestVehIndex = -11; // ignore all buses in this index
                                            if (buses != null && buses.size() > 0) {
                                                for (Vehicle vp : buses) {
                                                    if (vp.getDistanceToMarker() != 300000.0) {
                                                        vp.setDistanceToMarker(300000.0);
                                                    }
                                                    vp.setPassingBool(false);
                                                }
                                            }
                                            focusedRouteBuses.add(v);
                                            nOfFocusedBusAttempts = 0;
                                        }
                                        // ==========================================================
                                        // hide newly discovered buses that are not on the selected route
                                        if (selectedRouteFromDrawer > 0) {
                                            if (v.getRouteN() != selectedRouteFromDrawer) {
                                                v.getMarkerStationary().setVisible(false);
                                                v.getMarkerRot().setVisible(false);
                                            } else if (selectedRouteForAlarm > 0 && v.getRouteN() != selectedRouteForAlarm) {
                                                v.getMarkerStationary().setVisible(false);
                                                v.getMarkerRot().setVisible(false);
                                            }
                                        }

                                        if (v.getMarkerStationary() == null) {
                                            v.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                            v.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                        }
                                        v.getMarkerStationary().setAnchor(0.5f, 0.5f);
                                        if (v.getMarkerStationary().isVisible()) {
                                            v.animateMarkerRotation((int) vangle, SystemClock.uptimeMillis(), getApplicationContext(), busIconSize);
                                        }
                                        v.setAngle(vangle);
                                        if (busIconSize == 18) {
                                            v.getMarkerRot().setRotation(vangle);
                                        }

                                        updateBadgeNumbers();
                                    }

                                    // v stays null when the bus was removed above or was new but
                                    // filtered out, so its position is not updated.
                                    if (v == null) continue;

                                    if (v.getMarkerStationary() == null) {
                                        v.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                        v.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                    }
                                    v.getMarkerStationary().setTitle(title);
                                    v.getMarkerStationary().setSnippet(arrivalPreTime);
                                    // 1) if the marker is shown on map, we need to update its rotation ...
                                    if (v.getMarkerStationary().isVisible()) {
                                        // case of large icons
                                        if (busIconSize == 24) {
                                           v.animateMarkerRotation((int) vangle, SystemClock.uptimeMillis(), getApplicationContext(), busIconSize);
                                        } else v.getMarkerRot().setRotation((float) vangle);
                                    }
                                    v.setAngle(vangle);
                                    // 2) set position of marker
                                    LatLng previousPos = v.getVPos();
                                    LatLng currentPos = new LatLng(vlat, vlng);
                                    // computeDistanceBetween returns metres. Moves of 40 m or less
                                    // update the stored position but neither the old position nor
                                    // the marker.
                                    double displacementPixel = SphericalUtil.computeDistanceBetween(previousPos, currentPos);
                                    // The position is stored before the threshold check. The old
                                    // position is kept only for moves over 40 m, so it always
                                    // marks the start of the last significant move.
                                    v.setVPos(currentPos);
                                    if (displacementPixel > 40 ) {

                                        // keep old values for using handler to animate them
                                        v.setOldVPos(previousPos);
                                        if (storePosStatus != 0){
                                            storePos(v);
                                        }
                                        // Jumps over 400 m are applied in 1 ms instead of
                                        // animating across the map. Shorter moves take
                                        // animationDuration (3000 ms).
                                        if (displacementPixel > 400) {
                                            v.animateMarker(currentPos, SystemClock.uptimeMillis(), 1, busIconSize);
                                        }else{
                                            v.animateMarker(currentPos, SystemClock.uptimeMillis(), animationDuration, busIconSize);
                                        }
                                    }
                                }
                            }

                            if (buses!= null){
                                int busesSize = buses.size();
                            }
                            // Only on a round that rebuilt the list from empty: the order is
                            // shuffled and at most nine buses with a nonzero route are shown. All
                            // others are hidden.
                            if ((buses.size() > 0) && vbool){
                                Collections.shuffle(buses);
                                for (int i =0; i < buses.size(); i++) {
                                    // show a few buses not to make it annoying or show the anchors permenently instead ?!!
                                    if (i<9) {
                                        if (buses.get(i).getRouteN() != 0) {
                                            buses.get(i).getMarkerStationary().setVisible(true);
                                            if (busIconSize == 18) {
                                                buses.get(i).getMarkerRot().setVisible(true);
                                            }else {
                                                buses.get(i).updatePng(getApplicationContext());
                                            }
                                        } else {
                                            buses.get(i).getMarkerStationary().setVisible(false);
                                            buses.get(i).getMarkerRot().setVisible(false);
                                        }
                                    }else {
                                        buses.get(i).getMarkerStationary().setVisible(false);
                                        buses.get(i).getMarkerRot().setVisible(false);
                                    }
                                }
                            }
                            // ==========================================================
                            // END OF MAKING BUS MARKERS
                            // ==========================================================
                            // this code works if one alarm is set up for tracking a bus on a special route
                            if (totalGap > 0) {
                                if (focusedRouteBuses.size() > 0) {
                                    // find the route object for the focused object
                                    Route alarmRoute = null;
                                    for (Route route : routeLayers) {
                                           if (route.getRoutN() == selectedRouteForAlarm) {
                                            alarmRoute = route;
                                            break;
                                        }
                                    }

                                        if (alarmRoute!=null){
                                           // calculate the distance of the bus from marker
                                           for (Vehicle v : focusedRouteBuses) {
                                                    // Distance is re-estimated only after a move of over
                                                    // 40 m. Otherwise the bus keeps its previous
                                                    // distance, which may still be the 300000 sentinel.
                                                    // alertEnabledMarkerOnes must be non-null while
                                                    // totalGap > 0.
                                                    if (SphericalUtil.computeDistanceBetween(v.getOldVPos(), v.getVPos()) > 40){
                                                        v.setDistanceToMarker(alarmRoute.estimateDistance(v.getVPos(), alertEnabledMarkerOnes.getPosition(), v.getOldVPos()));
                                                    }
                                            }
                                        } else {
                                            createNotification(alertEnabledMarkerOnes, "Error!!", "No route object for the alarm you set up!!");
                                            return ;
                                        }

                                        Collections.sort(focusedRouteBuses, new Comparator<Vehicle>() {
                                            @Override
                                            public int compare(Vehicle o1, Vehicle o2) {
                                                // The cast truncates the difference, so distances
                                                // less than 1 apart compare as equal. Values up to
                                                // the 300000 sentinel fit in an int.
                                                return (int) (o1.getDistanceToMarker() - o2.getDistanceToMarker());
                                            }
                                        });
                                        boolean setSortedIndex = false;
                                        double focusedBusDist = focusedRouteBuses.get(0).getDistanceToMarker(); // get first
                                        // Only a new low fires the updates. When the nearest bus
                                        // moves away, minDist1 follows it up (see the else
                                        // branch), so any later approach counts as a drop again.
                                        if (focusedBusDist < minDist1) {
                                            // it has to get lower and lower ...
                                            updateInfoWindow(focusedRouteBuses.get(0), focusedBusDist);
                                            Vehicle closestV = focusedRouteBuses.get(0);
                                            setSortedIndex = true;
                                            minDist1 = focusedBusDist;
                                            updateAlwaysOnNotification(false);
                                            // busSpeed is distance per second, so totalGap is the
                                            // warning time in seconds. For example, 300 s at 5
                                            // gives a range of 1500.
                                            double range = totalGap * busSpeed;
                                            // The passing flag lets the alarm fire once per entry
                                            // into the range. Leaving the range clears the flag
                                            // and resets both minimums to the 300000 sentinel, so
                                            // the next approach can fire again.
                                            if (minDist1 <= range && closestV.isInthePassingZone() == false) {
                                                closestV.setPassingBool(true);
                                                runAlarmProcedures(minDist1, minDist2);
                                            }else if ( minDist1 > range && closestV.isInthePassingZone() == true) {
                                                closestV.setPassingBool(false);
                                                minDist1 = 300000;
                                                minDist2 = 300000;
                                            }
                                        } else {
                                            if (focusedBusDist > minDist1) minDist1 = focusedBusDist;
                                        }

                                        if (focusedRouteBuses.size() > 1) {
                                            focusedBusDist = focusedRouteBuses.get(1).getDistanceToMarker();
                                            if (focusedBusDist < minDist2) {
                                                minDist2 = focusedBusDist;
                                                if (setSortedIndex == false) updateAlwaysOnNotification(false);
                                            } else {
                                                if (focusedBusDist > minDist2) minDist2 = focusedBusDist;
                                            }
                                        } else {
                                            // With only one focused bus there is no runner-up, so
                                            // minDist2 returns to the sentinel.
                                            minDist2 = 300000.0;
                                        }
                                } else {
                                    // The check comes before the increment, so the alarm is
                                    // cancelled on the twelfth consecutive response without a bus
                                    // on the alarm route. Seeing such a bus resets the count to 0.
                                    if (nOfFocusedBusAttempts > 10) {
                                        cancelAlarm("There is no vehicle on this route. Your alarm is cancelled (checked more than 10 times).");
                                        return;
                                    } else {
                                        nOfFocusedBusAttempts++;
                                    }
                                }
                            }
                            //======================================================================
                            //add the lowest waiting time for each shelter when a route is selected
                            //======================================================================
                            else if (selectedRouteFromDrawer > 0) {
                                // The user position is refreshed from the last known fix before
                                // shelters are searched.
                                if (mLastKnownLocation!=null) currentLocation = new LatLng( mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                                // -1 means no shelter has been chosen for the selected route yet.
                                // The first pass picks one, and later passes compute the waiting
                                // time.
                                if (closestIndexInCurrentBSLocation == -1) {
                                    //update closest shelter location
                                    if (currentLocation!= null) {
                                        // routeNumArrayList, routeLayers and groupedSheltersLoc
                                        // are parallel lists indexed by the same position. The
                                        // selected route must be in routeNumArrayList, or indexOf
                                        // returns -1 and get throws.
                                        Route useRoute = routeLayers.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        currentBSLocation = groupedSheltersLoc.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        int shelterPointIndex = useRoute.getCPIndices(currentLocation)[0];
                                        closestShelterIndex = shelterPointIndex;//only for determining the first closest bus stop when a route is selected
                                        groupedSheltersLocIndices.clear();
                                        // generate indices for these shelters on this route among curve points
                                        for (LatLng point : currentBSLocation) {
                                            groupedSheltersLocIndices.add(useRoute.getCPIndices(point)[0]);
                                        }

                                        // closestShelterIndex == -1 => there is no close shelter
                                        if (closestShelterIndex >= 0 && currentBSLocation.size() > 0 && groupedSheltersLoc.size() > 0){
                                            int minGap2 = 100000;
                                            closestIndexInCurrentBSLocation = -1;
                                            // The shelter whose curve-point index is closest to
                                            // the user's is kept, with the first one winning a
                                            // tie. The value stored is a curve-point index, not a
                                            // list position, so it is mapped back with indexOf
                                            // below.
                                            for (int i :groupedSheltersLocIndices ){
                                                if (Math.abs(closestShelterIndex-i)<minGap2){
                                                    minGap2 = Math.abs(closestShelterIndex-i);
                                                    closestIndexInCurrentBSLocation = i;
                                                }
                                            }
                                            // draw a circle for nearby place
                                            if (closestIndexInCurrentBSLocation >=0) {
                                                int place = groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation);
                                                if (place >= 0) {
                                                    LatLng tempLatLng = currentBSLocation.get(place);
                                                    blueCircle.setVisible(true);
                                                    blueCircle.setCenter(tempLatLng);
                                                    smallBlueCircle.setVisible(true);
                                                    smallBlueCircle.setCenter(tempLatLng);
                                                }
                                            }
                                        }
                                    }
                                }else {
                                    // if shelterID is found, update the waiting time
                                    if (closestIndexInCurrentBSLocation >=0 && currentBSLocation.size() > 0) {
                                        int place = groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation);
                                        LatLng tempLatLng = currentBSLocation.get(place);
                                        blueCircle.setVisible(true);
                                        blueCircle.setCenter(tempLatLng);
                                        smallBlueCircle.setVisible(true);
                                        smallBlueCircle.setCenter(tempLatLng);
                                        // search for route between all buses
                                        Route tempRoute = routeLayers.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        float min_dist = 100000;
                                        for ( Vehicle tempVeh :buses) {
                                            if (tempVeh.getRouteN() == selectedRouteFromDrawer) {
                                                int []vehIndices = tempRoute.getCPIndices(tempVeh.getVPos());
                                                // find out if vehicle is moving forward to the bus stop or backward?

                                                int noCP = tempRoute.getpRouteP().size();
                                                // A position can match several curve points where
                                                // the route passes the same spot twice. The first
                                                // one whose direction agrees with the bus's last
                                                // move is used, and the rest are skipped by the
                                                // break.
                                                for (int i= 0; i <vehIndices.length; i++ ){
                                                    double nextCP = 0;
                                                    // Curve point 0 takes its incoming direction from
                                                    // the last point, matching the looped distance
                                                    // below.
                                                    if (vehIndices[i] == 0) {
                                                        nextCP = SphericalUtil.computeHeading(tempRoute.getpRouteP().get(noCP - 1), tempRoute.getpRouteP().get(vehIndices[i]));
                                                    }else {
                                                        nextCP = SphericalUtil.computeHeading(tempRoute.getpRouteP().get(vehIndices[i] - 1), tempRoute.getpRouteP().get(vehIndices[i]));
                                                    }

                                                    // The old position only changes on moves over 40 m,
                                                    // so this heading is taken from the last significant
                                                    // move.
                                                    double heading = SphericalUtil.computeHeading(tempVeh.getOldVPos(), tempVeh.getVPos());
                                                    // computeHeading returns values in [-180, 180], so
                                                    // both are shifted to [0, 360] before comparing. A
                                                    // change under 90 or over 270 means the two headings
                                                    // are within 90 degrees across the wrap; for example
                                                    // 350 against 10 gives 340, which is accepted.
                                                    if (nextCP < 0) nextCP +=360;
                                                    if (heading < 0) heading +=360;
                                                    double headingChange = (nextCP-heading) > 0 ? (nextCP-heading) : (heading-nextCP) ;

                                                    if ( (headingChange < 90.00) || ( headingChange > 270) ){ // if heading difference is more than 90 degrees, means it is not in this lane then >> ignore
                                                        // then the statement is true for this one
                                                        float tempDistance;
                                                        // if the vehicle index on this route is a larger number
                                                        if (vehIndices[i] > closestIndexInCurrentBSLocation){
                                                            tempDistance = (noCP-(vehIndices[i] - closestIndexInCurrentBSLocation)) * tempRoute.getEachSegmentLength();
                                                        }else {
                                                            tempDistance = (closestIndexInCurrentBSLocation-vehIndices[i])* tempRoute.getEachSegmentLength();
                                                        }
                                                        if (tempDistance<min_dist){
                                                            min_dist = tempDistance;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // 100000 is the starting value, so an unchanged min_dist
                                        // means no bus on the route was heading toward the
                                        // shelter.
                                        if (min_dist!=100000 && min_shelter_dist < 1500){
                                            // busSpeed is distance per second here, so this gives
                                            // seconds. For example, 125 s shows as "2:05 min:sec",
                                            // with the seconds padded to two digits.
                                            long timeToArrive = (long) (min_dist / busSpeed);

                                           String arrivalTime = (int) timeToArrive / 60 + ":" + ((timeToArrive%60 < 10) ?  "0" + timeToArrive%60 : timeToArrive%60) + " min:sec";
                                            toolbar.setTitle(arrivalTime);
                                        }
                                    }
                                }
                            }

                            // update badge numbers on the first round or when the counter reaches 2
                            if (vbool || (secondForBadgeNumber == 2)) updateBadgeNumbers();
                            // The cache is cleared after every successfully parsed response.
                            deleteCache(getApplicationContext());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            System.out.print("error******************");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The animation is started only on the first failure of a streak. After
                        // five consecutive failures the alarm is cancelled, or a toast is shown if
                        // no alarm is set, and the count starts over.
                        if (nOfAToConnect == 0) {
                            playAnimation(true);
                        }
                        nOfAToConnect++;
                        if (nOfAToConnect > 4) {
                            if (totalGap > 0) {
                                cancelAlarm("The public server is unreachable!! Your alarm is cancelled");
                            } else {
                                toastAMessage("The public server is unreachable!!", 0);
                            }
                            nOfAToConnect = 0;
                            // The warning dialog appears only on every second time the
                            // five-failure limit is reached.
                            if (unreachableCounter < 1){
                                unreachableCounter++;
                            }else {
                                unreachableCounter = 0;
                                showWarningDialog();
                            }
                        }
                        System.out.print("error");
                    }
                });
        // The tag lets pending vehicle requests be cancelled together through the queue.
        request.setTag("vehicleTag");
        queueResponseVehicle.add(request);
        // reset the counter so the badge numbers get refreshed again
        if (secondForBadgeNumber > (40/delayForVeh)) secondForBadgeNumber = -1;
    }
}
