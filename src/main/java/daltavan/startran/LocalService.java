/*
 * Runs a foreground Android service that polls a public vehicle-location JSON feed and warns the
 * user before a bus on a chosen route reaches a map marker. A bound client calls startRunnables,
 * which stores the alarm state and starts a self-rescheduling Handler Runnable. Each run of
 * showBusPosition queues a Volley request; its response callback syncs the shared buses list,
 * estimates how far each alarm-route bus is from the marker along the route, and retunes the poll
 * delay. The nearest and second-nearest distances are kept in minDist1 and minDist2, with 300000
 * meaning unknown, and they drive both the ongoing foreground notification and a separate alert
 * notification. cancelAlarm stops polling and resets this state, then either hands the bus list
 * back to the activity by local broadcast or stops the service.
 */
package daltavan.startran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.internal.service.BaseCommonServiceCallbacks;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service enters the foreground in onCreate, before any client has configured it. Besides
 * bound clients, the Close action on its notification is a second way to end an alarm.
 */
public class LocalService extends  Service{

    /**
     * Caller's list, held by reference from startRunnables. Responses add and remove vehicles in
     * it, so every holder of the reference sees the changes.
     */
    private ArrayList<Vehicle> buses;
    private boolean isRunning = false;
    private GoogleMap mMap;
    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * In this class it is only reset to -11 and returned by its getter.
     */
    private int closestVehIndex;
    /**
     * Alarm lead time; any value above zero turns on alarm processing in each response. It is
     * multiplied by busSpeed to become a distance, so with busSpeed 7 a value of 120 gives a
     * threshold of 840.
     */
    private float totalGap;
    /**
     * Decides what cancelAlarm does after resetting: true keeps the service running and broadcasts
     * the bus list, false stops the service.
     */
    private boolean mapActivityIsActive;
    /**
     * When false, the first alarm cancels everything; when true, alarms continue until countAlarms
     * exceeds nAlarms.
     */
    private boolean persistentAlarmUpdate;
    /**
     * Rebuilt on each response from the known vehicles running on selectedRouteForAlarm. It is
     * sorted nearest first, and minDist1 and minDist2 are then taken from its first two entries.
     */
    private ArrayList<Vehicle> focusedRouteBuses;
    /**
     * Target point passed to Route.estimateDistance; only startRunnables sets it.
     */
    private LatLng markerLatLng;
    /**
     * Created on the first startRunnables call and reused by every later poll.
     */
    RequestQueue queueResponseVehicle;
    /**
     * Searched on each response for the entry whose route number equals selectedRouteForAlarm.
     */
    private ArrayList<Route> routeLayers;

    private ArrayList<Route> vehCollectedLayers = new ArrayList<>();
    /**
     * Nearest recorded distance from an alarm-route bus to the marker, where 300000 means none is
     * known yet. minDist2 holds the second nearest in the same way.
     */
    double minDist1 = 300000;
    double minDist2 = 300000;
    double vDist = 20000;
    /**
     * Counts consecutive responses that arrived while buses was empty; the alarm is cancelled once
     * it reaches 10.
     */
    private int nOfAttempts;
    /**
     * Counts consecutive alarm-active responses that found no bus on the alarm route; it is reset
     * whenever one is found.
     */
    private int nOfFocusedBusAttempts;
    /**
     * Counts request failures. Only the error listener raises it, and a success resets it only
     * when it is above 5, so failures separated by successes still add up toward the thresholds.
     */
    private int nOfAToConnect;

    /**
     * Only resetVars touches it here, setting it to -11.
     */
    private int pastVehicleID = -11;
    private BaseCommonServiceCallbacks serviceCallbacks;

    NotificationManager notificationManager;
    NotificationCompat.Builder notifAlertBuilder;

    private  NotificationCompat.Builder alwaysOnNotificationBuilder;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours.
     */
    private static final long DELAYTIMEFORROUTES = 3* 60 *60 * 1000;
    /**
     * Gap before the next poll. startRunnables sets it to 3000, and each response or error sets a
     * new value that the Runnable reads the next time it reschedules.
     */
    private long delayForVeh;
    private Runnable runnableForVeh;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, and
     * the poll Runnable is posted to it.
     */
    final Handler handlerForVeh = new Handler();

    final String GETONBOARD = "http://getonboard.lincoln.ne.gov";
    final String VEHICLES = "/packet/json/vehicle?";

    /**
     * Reused buffer for the request address; showBusPosition empties and refills it on every poll.
     */
    StringBuilder vehUrl = new StringBuilder();

    LatLng home = new LatLng (40.4444434, -96.4343444);
    /**
     * Assumed bus speed in distance per second. It turns a lead time into a distance and a
     * distance into seconds of travel; for example, 2100 / 7 = 300 s.
     */
    private float busSpeed = 7.0f;
    /**
     * A focused bus must move more than 40 between two polls, as measured by SphericalUtil, before
     * its distance to the marker is recomputed.
     */
    final float MINUPDATEDISP = 40;
    /**
     * Number of alarms fired in the current session; it is public and is also set from
     * startRunnables.
     */
    public int countAlarms;
    /**
     * Stays -1 until startRunnables supplies the route number to watch.
     */
    private int selectedRouteForAlarm;
    /**
     * With persistent updates and countAlarms starting at 0, the third alarm raises the count to
     * 3. That exceeds 2 and cancels, so three alerts fire in total.
     */
    private int nAlarms = 2;
    /**
     * Serves as the alert notification's id and, in text form, as its channel id. Reusing the id
     * makes each new alert replace the previous one.
     */
    final int NOTIFID = 46569801;
    final String NOTIFIDCHAR = "46569801";

    /**
     * The same id-and-channel pairing, used for the ongoing foreground notification.
     */
    final int NOTIFIDFORGROUND = 213556564;
    final String NOTIFIDFORGROUNDCHAR = "213556564";

    /**
     * onBind returns this to every client.
     */
    private final IBinder mBinder = new LocalBinder();
    private final Random mGenerator = new Random();

    /**
     * Group key set on every alert notification.
     */
    private String GROUP_KEY = "My alert group key";

    private final String LOGTAG = "Local Service";

    /**
     * Partial wake lock, created and first acquired in onCreate.
     */
    PowerManager.WakeLock wl;
    PowerManager pm;

    /**
     * Lets a client bound in the same process get this service object and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        LocalService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocalService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only stores the reference.
     */
    public void setServiceCallbacks(BaseCommonServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * A bound client updates this flag. The Close receiver ignores it and passes false to
     * cancelAlarm.
     */
    public void setMapActivityIsActive (boolean mapActivityIsActive){
        this.mapActivityIsActive = mapActivityIsActive;
    }

    @Override
    public void onCreate() {
        // Starts as true, so a cancel that happens before any client says otherwise keeps the
        // service alive and broadcasts the bus list.
        mapActivityIsActive = true;
        totalGap = 0;
        selectedRouteForAlarm = -1;
        // Target of the Open action built below.
        Intent notificationIntent1 = new Intent(getApplicationContext(), MapsActivity.class);
        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running, so the Handler polls continue with the
        // screen off. stopRunnables and onDestroy release it, and startRunnables takes it again.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:update_bus_position");
        wl.acquire();

        notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once and changed by every createNotification call, so settings from one alert
        // carry over unless they are set again.
        notifAlertBuilder = new NotificationCompat.Builder(this, NOTIFIDCHAR);

        // On Android 8.0 and later a notification is shown only through a channel. This alert
        // channel therefore uses NOTIFIDCHAR, the same id given to notifAlertBuilder, and its high
        // importance lets alerts pop up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFIDCHAR, "Alert notification channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        PendingIntent notificationIntent2 = PendingIntent.getActivity(this, 0, notificationIntent1,0);

        // The foreground notification gets its own low-importance channel, whose id matches the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannelForground =
                    new NotificationChannel(NOTIFIDFORGROUNDCHAR, "My alarm protector", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannelForground);
        }

        NotificationCompat.Action closeAction = null;
        NotificationCompat.Action openAction = null;

        Intent switchIntent = null;
        PendingIntent switchPendingIntent = null;
        // The Close action broadcasts this action with a "stop" extra. myReceiver, registered for
        // the same action at the end of onCreate, checks for the extra and cancels the alarm with
        // the service stopping.
        switchIntent = new Intent("stop_forground_notif");
        switchIntent.putExtra("stop", "stop");

        // Request code 4 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so
        // the action carries this intent's extra.
        switchPendingIntent =
                PendingIntent.getBroadcast(this, 4, switchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        closeAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_close_black_24dp,
                        "Close this",
                        switchPendingIntent).build();

        openAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_open_in_browser_black_24dp,
                        "Open app",
                        notificationIntent2).build();

        // Kept in a field because updateAlwaysOnNotification rewrites its title and text and
        // reposts it.
        alwaysOnNotificationBuilder = new NotificationCompat.Builder(this, NOTIFIDFORGROUNDCHAR)
                .setSmallIcon(R.drawable.ic_find_replace_black_24dp)
                .setContentTitle("My bus alert protector")
                .setContentText("Protects your alerts from being killed by android!")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .addAction(closeAction)
                .addAction(openAction);

        // Later posts under the same id replace this notification instead of adding a new one.
        startForeground(NOTIFIDFORGROUND,alwaysOnNotificationBuilder.build());

        // Registered on the service's own context, which is why onDestroy unregisters it.
        registerReceiver(myReceiver, new IntentFilter("stop_forground_notif"));
    }

    @Override
    public void onDestroy() {
        // isHeld guards the release because stopRunnables or cancelAlarm may already have released
        // the lock, and releasing a lock that is not held throws.
        if (wl.isHeld()) wl.release();
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Returns the live builder, so changes made through it show up in the next repost.
     */
    public NotificationCompat.Builder getAlwaysOnNotificationBuilder() {

            return alwaysOnNotificationBuilder;
    }

    /**
     * This replaces the alarm state with the caller's values, and the lists are held by reference.
     * The first call creates the request queue; each call resets the attempt counters.
     */
    public void startRunnables (ArrayList <Vehicle> buses,
                                ArrayList<Route> routeLayers,
                                LatLng markerLatLng,
                                boolean persistentAlarmUpdate,
                                float totalGap,
                                int selectedRouteForAlarm,
                                int countAlarms,
                                int closestVehIndex,
                                double minDist1,
                                double minDist2,
                                GoogleMap mMap){
        this.minDist2 = minDist2;
        this.minDist1 = minDist1;
        this.countAlarms = countAlarms;
        // The poll gap starts at 3 s on every start, whatever the last response chose.
        this.delayForVeh = 3000;

        this.markerLatLng = markerLatLng;
        this.routeLayers = routeLayers;
        this.persistentAlarmUpdate = persistentAlarmUpdate;
        this.totalGap = totalGap;
        this.selectedRouteForAlarm = selectedRouteForAlarm;
        this.mMap = mMap;
        this.closestVehIndex = closestVehIndex;
        this.buses = buses;

        if (!wl.isHeld()) wl.acquire();
        if (queueResponseVehicle == null) queueResponseVehicle = Volley.newRequestQueue(this);
        // Each start gets a fresh list; setFocusedRouteBuses can replace it later.
        focusedRouteBuses = new ArrayList<>();
        nOfAttempts = 0;
        nOfAToConnect = 0;
        nOfFocusedBusAttempts = 0;
        // The first call builds the Runnable, and reposting from finally keeps the chain alive
        // even if showBusPosition throws. Later calls remove any pending post before reposting, so
        // only one chain runs and the first poll comes 3 s after the call.
        if (runnableForVeh == null) {
            runnableForVeh = new Runnable() {
                @Override
                public void run() {
                    try {
                        showBusPosition();
                    } finally {
                        // delayForVeh is read right after the request is queued, before its
                        // response arrives. The delay chosen by one response therefore sets the
                        // gap after the following poll.
                        handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
                    }
                }
            };
            handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
        }else{
            handlerForVeh.removeCallbacks(runnableForVeh);
            handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
        }
    }
    /**
     * Removes only the pending Runnable and releases the wake lock. The Runnable object itself is
     * kept for the next startRunnables.
     */
    public void stopRunnables (){
        if (handlerForVeh != null && runnableForVeh != null) {
            handlerForVeh.removeCallbacks(runnableForVeh);
        }
        if (wl.isHeld()) wl.release();

    }
    private void showBusPosition() {
        // Without a map no request is sent, but the Runnable still reschedules, so polling resumes
        // once a map is supplied.
        if (mMap == null){
            return;
        }
        // Refilled from this poll's response, so a bus counts as focused only if it appears in the
        // latest feed.
        focusedRouteBuses.clear();
        // Rebuilds the address from the two constants, with an empty lastVehicleHttpRequestTime
        // and forceUpdate=true.
        vehUrl.setLength(0);
        vehUrl.append(GETONBOARD);
        vehUrl.append(VEHICLES);
        vehUrl.append("&lastVehicleHttpRequestTime=");
        vehUrl.append("&forceUpdate=true");

        // Request a JSON response from the provided URL.
        JsonObjectRequest vehJsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,vehUrl.toString(),
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A success after the warning clears the alert notification.
                        if (nOfAToConnect > 5) {
                            nOfAToConnect = 0;
                            removeNotification();
                        }

                        try {
                            // Checked before parsing. The counter rises once for each response
                            // that starts with an empty buses list and resets once one does not.
                            // If no vehicle is ever added, the eleventh response cancels the
                            // alarm.
                            if (nOfAttempts >= 10){
                                nOfAttempts = 0;
                                cancelAlarm("Unsuccessful attempts", mapActivityIsActive);
                                return;
                            }
                            // With an empty list, every feed vehicle goes straight to addVehicle,
                            // with no alarm checks and no position history.
                            boolean newBusesFoundonTheMap = false;
                            if (buses.size() == 0 ) {
                                nOfAttempts++;
                                newBusesFoundonTheMap = true;
                            }else {
                                nOfAttempts = 0;
                            }

                            JSONArray vehJsonArray = response.getJSONArray("VehicleArray");

                            for (int i = 0; i < vehJsonArray.length(); i++) {
                                // Each array element wraps its data in a "vehicle" object.
                                JSONObject objVID = vehJsonArray.getJSONObject(i).getJSONObject("vehicle");
                                JSONObject objCVLocation;
                                JSONObject objPredictionTimes;
                                int routeN;
                                // A vehicle without CVLocation, PredictionTimes or routeID is
                                // skipped alone. A missing oos or coordinate throws JSONException
                                // instead, which abandons the rest of this response through the
                                // outer catch.
                                try {
                                    objCVLocation = objVID.getJSONObject("CVLocation");
                                    objPredictionTimes = objVID.getJSONObject("PredictionTimes");
                                    routeN = objVID.getInt("routeID");
                                }catch (Exception e){
                                    continue;
                                }

                                int vID = objCVLocation.getInt("vehicleID");
                                // coordinates are sent scaled by 100000
                                double lat = objCVLocation.getDouble("latitude") / 100000.0;
                                // For example, a raw value of -9670000 becomes -96.7.
                                double lng = objCVLocation.getDouble("longitude") / 100000.0;
                                float angle = (float) objCVLocation.getDouble("angle");

                                boolean oos = objVID.getBoolean("oos");

                                double speed = objCVLocation.getDouble("speed");

                                Iterator<?> x = objPredictionTimes.keys();

                                while (x.hasNext()) {
                                    x.next();
                                    x.remove();
                                }

                                if (newBusesFoundonTheMap) {
                                    Vehicle vehicle = addVehicle(vID, new LatLng(lat, lng), angle, routeN, oos);
                                    // addVehicle returns null for vehicles that are out of service
                                    // or have a route outside 1 to 99, and such vehicles are not
                                    // added.
                                    if(vehicle==null)continue;
                                    // An anchor of 0.5, 0.5 centers the marker icon on the bus
                                    // position.
                                    vehicle.getMarkerStationary().setAnchor(0.5f, 0.5f);
                                }else {
                                    boolean newBusToTheMap = true;
                                    Vehicle vehicle = null;
                                    // Linear search by vehicle id. Every branch for a match ends
                                    // in break, so only the first match is handled.
                                    for (Iterator<Vehicle> iterator = buses.iterator(); iterator.hasNext(); ) {
                                        Vehicle nextBus = iterator.next();
                                        if (nextBus.getVID() == vID) {
                                            vehicle = nextBus;
                                            newBusToTheMap = false;
                                            // A known vehicle is dropped only when it is out of
                                            // service and its route is 0 or above 100. An
                                            // out-of-service vehicle still reporting a route from
                                            // 1 to 100 stays and goes through the checks below.
                                            if (oos && (routeN > 100 || routeN == 0)) {
                                                if (totalGap > 0) {
                                                    if (selectedRouteForAlarm == vehicle.getRouteN()) {
                                                        String title = String.format(":( Bus operating on route %d", vehicle.getRouteN());
                                                        String content = "Stopped operating on the route you had alarm for!";
                                                        createNotification(title, content);
                                                        // Setting every distance back to the 300000 sentinel
                                                        // and clearing the passing flags restarts tracking,
                                                        // so the next bus on the route is measured from
                                                        // scratch and can raise a new alarm.
                                                        minDist1 = 300000;
                                                        minDist2 = 300000;
                                                        closestVehIndex = -11;
                                                        if (buses != null && buses.size() > 0) {
                                                            for (Vehicle vehicleBus : buses) {
                                                                if (vehicleBus.getDistanceToMarker() != 300000) vehicleBus.setDistanceToMarker(300000);
                                                                vehicleBus.setPassingBool(false);
                                                            }
                                                        }
                                                    }
                                                }
                                                // The map marker is hidden and removed before the
                                                // vehicle leaves the list.
                                                if (vehicle.getMarkerStationary() != null) {
                                                    vehicle.getMarkerStationary().setVisible(false);
                                                    vehicle.getMarkerStationary().remove();
                                                }
                                                if (vehicle.getMarkerRot() != null) vehicle.getMarkerRot().remove();
                                                // Removing through the iterator avoids
                                                // ConcurrentModificationException. Setting vehicle
                                                // to null makes the position update at the end of
                                                // the loop skip it.
                                                iterator.remove();
                                                vehicle = null;
                                                break;
                                            }

                                            // A route change alerts only when the old route was
                                            // the alarm route. The vehicle is not added to
                                            // focusedRouteBuses in this round even if its new
                                            // route is the alarm route; that happens on the next
                                            // response.
                                            if (vehicle.getRouteN() != routeN) {
                                                if (totalGap > 0) {
                                                    if (selectedRouteForAlarm == vehicle.getRouteN()) {
                                                        String title = String.format(":( Bus operating on route %d", vehicle.getRouteN());
                                                        String content = "Changed its route, and stopped operating on the route you had alarm for!";
                                                        createNotification(title, content);
                                                        vehicle.setDistanceToMarker(300000);
                                                        closestVehIndex = -11;
                                                        minDist1 = 300000;
                                                        minDist2 = 300000;
                                                        if (buses != null && buses.size() > 0) {
                                                            for (Vehicle vehicleBus : buses) {
                                                                if (vehicleBus.getDistanceToMarker() != 300000) vehicleBus.setDistanceToMarker(300000);
                                                                vehicleBus.setPassingBool(false);
                                                            }
                                                        }
                                                    }
                                                }
                                                vehicle.setRouteN(routeN);
                                            }else {
                                                // A vehicle on the same route is collected for the
                                                // distance pass below, and finding one resets the
                                                // no-vehicle counter.
                                                if (totalGap > 0) {
                                                    if (selectedRouteForAlarm == vehicle.getRouteN()) {
                                                        focusedRouteBuses.add(vehicle);
                                                        nOfFocusedBusAttempts = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    // An unseen vehicle is added only when it is in service with a
                                    // route from 1 to 99; vehicles failing this test never enter
                                    // buses.
                                    if (newBusToTheMap && routeN < 100 && routeN > 0 && !oos) {
                                        vehicle = addVehicle(vID, new LatLng(lat, lng), angle, routeN, oos);
                                        if(vehicle==null)continue;
                                        // When a new vehicle joins the alarm route, the user is
                                        // told and tracking restarts as for a removal. The reset
                                        // loop also covers the new vehicle, which is then
                                        // collected for this response's distance pass.
                                        if (totalGap > 0) {
                                            if (selectedRouteForAlarm == vehicle.getRouteN()) {
                                                String title = String.format(":) Bus operating on route %d", routeN);
                                                String content = "Started operating on the route you had alarm for!";
                                                createNotification(title, content);
                                                minDist1 = 300000;
                                                minDist2 = 300000;
                                                closestVehIndex = -11;
                                                if (buses != null && buses.size() > 0) {
                                                    for (Vehicle vehicleBus : buses) {
                                                        if (vehicleBus.getDistanceToMarker() != 300000) vehicleBus.setDistanceToMarker(300000);
                                                        vehicleBus.setPassingBool(false);
                                                    }
                                                }
                                                focusedRouteBuses.add(vehicle);
                                                nOfFocusedBusAttempts = 0;
                                            }
                                        }
                                    }

                                    // Removed vehicles, and new ones that were not added, have no
                                    // position to update.
                                    if(vehicle == null)continue;

                                    // The previous position is kept so the distance pass can
                                    // measure how far the bus moved and pass that position to
                                    // estimateDistance.
                                    LatLng oldPos=vehicle.getVPos();
                                    vehicle.setOldVPos(oldPos);
                                    LatLng newPos=new LatLng(lat,lng);

                                    vehicle.setVPos(newPos);
                                }
                            }

                            // Alarm logic runs only while totalGap is above zero; resetVars sets
                            // it to 0, which switches the logic off.
                            if (totalGap > 0){
                                if (focusedRouteBuses.size() > 0 ){
                                    Route alarmRoute = null;

                                    // The first route whose number matches is used.
                                    for (Route route :
                                            routeLayers) {
                                        if (route.getRoutN() == selectedRouteForAlarm) {
                                            alarmRoute = route;
                                            break;
                                        }
                                    }

                                    if (alarmRoute != null) {

                                        for (Vehicle vehicle :
                                                focusedRouteBuses) {
                                            LatLng vPos = vehicle.getOldVPos();

                                            double distanceMoved = SphericalUtil.computeDistanceBetween(vPos, vehicle.getVPos());
                                            // A bus that moved 40 or less since the last poll
                                            // keeps its previous distance, and after a reset that
                                            // is still 300000. For example, a bus that moved 25
                                            // keeps its old value.
                                            if (distanceMoved > MINUPDATEDISP) {
                                                double travelDist = alarmRoute.estimateDistance(vehicle.getVPos(), markerLatLng,vPos);
                                                vehicle.setDistanceToMarker(travelDist);
                                            }
                                        }
                                        // Sorts in ascending order, so index 0 is the nearest bus
                                        // and index 1 the next. The difference is cut to an int,
                                        // so distances less than 1 apart compare as equal.
                                        Collections.sort(focusedRouteBuses, new Comparator<Vehicle>() {
                                            @Override
                                            public int compare(Vehicle o1, Vehicle o2) {
                                                return (int) (o1.getDistanceToMarker() - o2.getDistanceToMarker());
                                            }
                                        });
                                        boolean oneBusUpdated = false;
                                        // There are three cases. A distance nearer than the
                                        // recorded minimum is stored, updates the ongoing
                                        // notification, checks the alarm and picks a delay. An
                                        // equal distance keeps polling every 5 s. A farther one,
                                        // for example when a different bus now ranks first,
                                        // replaces the minimum with the larger value.
                                        if (focusedRouteBuses.get(0).getDistanceToMarker() < minDist1) {
                                            oneBusUpdated = true;
                                            Vehicle vehicle = focusedRouteBuses.get(0);
                                            minDist1 = focusedRouteBuses.get(0).getDistanceToMarker();
                                            updateAlwaysOnNotification(false);
                                            // preAlarmTime is a distance despite its name. With
                                            // totalGap 300 it is 2100, so a nearest distance of
                                            // 2000 fires the alarm and leaves bufferDist at -100.
                                            double preAlarmTime = totalGap * busSpeed;
                                            double bufferDist = minDist1 - preAlarmTime;

                                            // The passing flag makes the alarm fire once per
                                            // approach. It is set when the alarm fires, and it is
                                            // cleared together with both minima only when a new
                                            // nearest distance above the threshold is recorded for
                                            // a bus that is still flagged.
                                            if (minDist1 <= preAlarmTime && !vehicle.isInthePassingZone()) {
                                                vehicle.setPassingBool(true);
                                                runAlarmProcedures();
                                            }else if (minDist1 > preAlarmTime && vehicle.isInthePassingZone()) {
                                                vehicle.setPassingBool(false);
                                                minDist1 = 300000;
                                                minDist2 = 300000;
                                            }

                                            // The delay is tuned only when the last, farthest
                                            // focused bus also has a real distance, which after
                                            // sorting means every focused bus has one. For
                                            // example, a bufferDist of 9000 exceeds 7 × 1200 =
                                            // 8400 and gives a 5-minute delay, while 5000 falls
                                            // between 4200 and 8400 and gives 1 minute.
                                            if (focusedRouteBuses.get(focusedRouteBuses.size() - 1).getDistanceToMarker() < 300000) {
                                                if (bufferDist > busSpeed * 1200) {//20 min ride
                                                    delayForVeh = 300000; //5 minutes delay
                                                } else if (bufferDist > busSpeed * 600) { //10 min ride
                                                    delayForVeh = 60000; // 1 minute delay
                                                } else if (bufferDist > busSpeed * 300) { // 5 min ride
                                                    delayForVeh = 30000; // 0.5 minute delay
                                                } else if (bufferDist > busSpeed * 180) { // 3 min ride
                                                    delayForVeh = 10000; // 0.167 minute delay
                                                } else if (bufferDist > busSpeed * 90) { // 90 second ride
                                                    delayForVeh = 5000; // 0.084 minute delay
                                                } else {// less than 90 second ride
                                                    delayForVeh = 3000; // 0.05 minute delay
                                                }
                                            } else {
                                                delayForVeh = 5000;
                                            }
                                        } else if (focusedRouteBuses.get(0).getDistanceToMarker() == minDist1){
                                            delayForVeh = 5000; // 0.084 minute delay
                                        } else {
                                            minDist1 = focusedRouteBuses.get(0).getDistanceToMarker();
                                            delayForVeh = 5000;
                                        }

                                        // For the second bus, both a nearer and a farther distance
                                        // are recorded. A nearer one refreshes the ongoing
                                        // notification unless the first bus already did. With a
                                        // single focused bus, the sentinel hides the "Next in"
                                        // part.
                                        if (focusedRouteBuses.size() > 1) {
                                            if(focusedRouteBuses.get(1).getDistanceToMarker() < minDist2) {
                                                minDist2 = focusedRouteBuses.get(1).getDistanceToMarker();
                                                if (!oneBusUpdated) {
                                                    updateAlwaysOnNotification(false);
                                                }
                                            } else if (focusedRouteBuses.get(1).getDistanceToMarker() > minDist2){
                                                minDist2 = focusedRouteBuses.get(1).getDistanceToMarker();
                                            }
                                        }else {
                                            minDist2 = 300000;
                                        }
                                    }else {
                                        // Without a route object no distances can be computed, and
                                        // this returns before deleteCache.
                                        String title = "Error!!";
                                        String content = "No route object for the alarm you set up!!";
                                        createNotification(title, content);
                                        return;
                                    }
                                }else{
                                    // The check comes before the increment. Eleven alarm-active
                                    // responses in a row without a focused bus raise the counter
                                    // to 11, and the twelfth cancels the alarm.
                                    if (nOfFocusedBusAttempts > 10) {
                                        String title = "No vehicle was found!";
                                        String content = "There is no vehicle on this route. The Alarm is cancelled.";
                                        createNotification(title, content);
                                        cancelAlarm("There is no vehicle on this route. Your alarm is cancelled (checked more than 10 times).", mapActivityIsActive);
                                        return;
                                    }
                                    else nOfFocusedBusAttempts++;
                                }
                            }
                            // Reached only when the response was handled without an early return
                            // or a JSONException.
                            MapsActivity.deleteCache(getApplicationContext());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            System.out.print("error******************");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed polls retry every 5 s.
                delayForVeh = 5000;
                nOfAToConnect++;
                // The warning is posted once, on the fifth failure counted. On the sixteenth the
                // counter resets and the alarm is cancelled.
                if (nOfAToConnect == 5) {
                    String title = "No internet connection!";
                    String content = "Either there is no internet connection or the public server is down. Will keep trying though.";
                    createNotification(title, content);
                }else if (nOfAToConnect > 15){
                    nOfAToConnect = 0;
                    String title = "No internet connection!";
                    String content = "Either there is no internet connection or the public server is down. Alarm is cancelled";
                    createNotification(title, content);

                    cancelAlarm("No successful connection to the server were made after 10 attempts!, alarm is cancelled", mapActivityIsActive);
                }
            }
        });
        vehJsObjRequest.setTag("vehicleTag");
        queueResponseVehicle.add(vehJsObjRequest);
    }

    /**
     * Shows the two minima as travel times at busSpeed, or the default text when showDefault is
     * true.
     */
    private void updateAlwaysOnNotification(boolean showDefault) {
        /* Invoking the default notification service */
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String contentTitle;
        String contentText;
        if (!showDefault){
            contentTitle = String.format("Alarm for route %d", selectedRouteForAlarm);

            // Distances become whole seconds. For example, a minDist1 of 1300 / 7 is about 185.7,
            // which is truncated to 185 and shown as "3 min and 05sec.".
            long minDist1Time = (long) (minDist1 / busSpeed);
            long minDist2Time = (long) (minDist2 / busSpeed);

            long min = minDist1Time / 60;
            long sec = minDist1Time % 60;
            String tempStr = "Arrives in " + min + " min and ";
            // Single-digit seconds get a leading zero.
            if (sec < 10) {
                tempStr += "0" + sec + "sec.";
            }else tempStr += sec + "sec.";
            contentText = tempStr;

            // Runs only when a second bus has a known distance.
            if (minDist2 != 300000){
                tempStr = contentText;
                min = minDist2Time / 60;
                sec = minDist2Time % 60;
                tempStr += "Next in " + min + " min and ";
                if (sec < 10) {
                    tempStr += "0" + sec + "sec.";
                }else tempStr += sec + "sec.";
                contentText = tempStr;
            }

        }else{
            contentTitle = "My bus alert protector";
            contentText = "Protects your alerts from being killed by android!";
        }

        alwaysOnNotificationBuilder.setContentTitle(contentTitle);
        alwaysOnNotificationBuilder.setContentText(contentText);
        // Reposted under the foreground id, so the ongoing notification is replaced in place.
        mNotificationManager.notify(NOTIFIDFORGROUND, alwaysOnNotificationBuilder.build());
    }

    public void cancelAlarm (String why, boolean mapActivityIsActive) {
        // Polling stops first so that no new run starts while state is being reset. The
        // mapActivityIsActive parameter shadows the field, so each caller chooses the outcome for
        // its own call.
        stopRunnables();
        updateAlwaysOnNotification(true);
        resetVars();
        // Clears every bus's distance and passing flag so a later alarm starts from scratch.
        if (buses != null && buses.size() > 0) {
            for (Vehicle vehicleBus : buses) {
                if (vehicleBus.getDistanceToMarker() != 300000)
                    vehicleBus.setDistanceToMarker(300000);
                vehicleBus.setPassingBool(false);
            }
        }
        if (buses != null) {
            // Hides any open info window on the bus markers.
            for (Vehicle vehicle : buses) {
                if (vehicle.getMarkerStationary() != null && vehicle.getMarkerStationary().isInfoWindowShown()) {
                    vehicle.getMarkerStationary().hideInfoWindow();
                }
            }
        }

        // With no map activity, the service releases the lock if stopRunnables has not, broadcasts
        // an unbind extra, drops the foreground notification and stops itself.
        if(!mapActivityIsActive) {
            if (wl.isHeld()) wl.release();
            Intent intent = new Intent("localServiceToActivity");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("unbind", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            stopForeground(true);

            // stopping the service!
            stopSelf();
        }else {
            // Otherwise the service stays and the activity receives the current bus list.
            sendDataToActivity(getApplicationContext(), buses);
        }
    }

    /**
     * Restores the sentinels. Setting totalGap to 0 switches off alarm processing, while
     * selectedRouteForAlarm and markerLatLng are left as they were.
     */
    public void resetVars() {
        minDist1 = 300000;
        minDist2 = 300000;
        vDist = 300000;
        pastVehicleID = -11;
        closestVehIndex = -11;
        countAlarms = 0;
        totalGap = 0;
    }

    /**
     * Accepts only in-service vehicles with a route from 1 to 99, appends them to the shared buses
     * list and gives mMap to the Vehicle; returns null otherwise.
     */
    private Vehicle addVehicle(int vID, LatLng pos, float rotation, int routeN, boolean oos) {
        if (routeN < 100 && routeN >0 && !oos) {
            Vehicle vehicle = new Vehicle(vID, pos, rotation,routeN, oos, mMap);
            buses.add(vehicle);
            return vehicle;
        }
        return null;
    }

    /**
     * Cancels only the alert notification; the foreground one stays.
     */
    private void removeNotification() {
        /* Invoking the default notification service */
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFID);
    }

    private void runAlarmProcedures (){
        // The content "time" tells createNotification to build the heads-up layout. Without
        // persistent updates the first alarm cancels; otherwise the alarm is cancelled once
        // countAlarms exceeds nAlarms.
        countAlarms++;
        String title = String.format("Heads up for route %d", selectedRouteForAlarm);
        updateAlwaysOnNotification(false);
        createNotification(title, "time");

        if (!persistentAlarmUpdate){
            cancelAlarm("", mapActivityIsActive);
        }else if (countAlarms > nAlarms){
            cancelAlarm("", mapActivityIsActive);
        }
    }

    /**
     * Every alert reuses one builder and one id. A new call therefore replaces the alert on screen
     * and inherits any setting it does not set again.
     */
    private void createNotification (String title, String content) {
        Intent notificationIntent1 = new Intent(this, MapsActivity.class);
        PendingIntent notificationIntent2 = PendingIntent.getActivity(this, 0, notificationIntent1,0);
        notifAlertBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        String bigText = "";
        // The literal "time" selects the alarm layout; any other content is shown as a plain
        // message.
        if (content.equals("time")){
            Date currentTime = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(currentTime);

            // The fields are not zero-padded, so 9:05:03 shows as 9:5:3.
            String temp = String.format("Triggered time %d:%d:%d", calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

            // Multiplies the distance by 3.28 to give feet, so 1000 becomes "3280 ft".
            bigText = String.format("Distance to the marker: %.0f ft", minDist1 * 3.28);

            content = temp;

            // After the first alarm, countAlarms is 1 and nAlarms is 2, so this shows 2.
            String tempStr =  String.format("Number of remaining alarms: %d", nAlarms - countAlarms + 1);

            Spannable spannable = new SpannableString(content);
            Spannable spannable1 = new SpannableString(bigText);
            Spannable spannable2 = new SpannableString(tempStr);

            // Offsets 15, 24 and 27 are the lengths of "Triggered time ", "Distance to the marker:
            // " and "Number of remaining alarms:", so the bold covers the values. Changing a label
            // means changing its offset, and an offset past the end of the text makes setSpan
            // throw.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 15, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable1.setSpan(new StyleSpan(Typeface.BOLD), 24, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable2.setSpan(new StyleSpan(Typeface.BOLD), 27, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only persistent alarms show the remaining count.
            if (persistentAlarmUpdate){
                notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle()
                        .addLine(spannable)
                        .addLine(spannable1)
                        .addLine(spannable2)
                        .setBigContentTitle(title));
            }else {
                notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle()
                        .addLine(spannable)
                        .addLine(spannable1)
                        .setBigContentTitle(title));
            }
            notifAlertBuilder.setSmallIcon(R.drawable.notification_alert_small);
            notifAlertBuilder.setContentText("Heads up!");
            notifAlertBuilder.setColor(Color.RED);
        }else {
            // Plain messages get the error icon and a yellow accent.
            notifAlertBuilder.setSmallIcon(R.drawable.ic_error_black_24dp);
            notifAlertBuilder.setContentText("Please note!");
            notifAlertBuilder.setColor(Color.YELLOW);
            notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(content).setBigContentTitle(title));
        }

        // On Android 8.0 and later, the channel's settings take the place of per-notification
        // light and priority settings.
        notifAlertBuilder.setLights(Color.YELLOW,1,1);
        notifAlertBuilder.setGroup(GROUP_KEY);
        // Tapping the alert opens MapsActivity.
        notifAlertBuilder.setContentIntent(notificationIntent2);

        notificationManager.notify(NOTIFID, notifAlertBuilder.build());
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Vehicle> getBuses (){
        return buses;
    }

    public int getClosestVehIndex() {
        return closestVehIndex;
    }

    public float getTotalGap() {
        return totalGap;
    }

    public LatLng getMarkerLatLng () {
        return markerLatLng;
    }

    public int getSelectedRouteForAlarm() {
        return selectedRouteForAlarm;
    }

    /**
     * Returns the live list, which each response clears and refills.
     */
    public ArrayList<Vehicle> getFocusedRouteBuses() {
        return focusedRouteBuses;
    }

    /**
     * A list passed here is cleared and refilled by the next response.
     */
    public void setFocusedRouteBuses(ArrayList<Vehicle> focusedRouteBuses) {
        this.focusedRouteBuses = focusedRouteBuses;
    }

    private static void sendDataToActivity (Context context, ArrayList <Vehicle> buses) {
        // Uses the same action as the unbind broadcast in cancelAlarm; receivers tell the two
        // apart by which extra is present.
        Intent intent = new Intent("localServiceToActivity");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("buses", buses);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles the Close action from the foreground notification. Passing false makes cancelAlarm
     * stop the service whatever the activity's state.
     */
    private final BroadcastReceiver myReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("stop")) {
                cancelAlarm("", false);
            }
        }
    };

}
