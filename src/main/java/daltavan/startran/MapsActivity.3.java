package daltavan.startran;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements  OnMapReadyCallback,
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnInfoWindowLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback{

    private GoogleMap mMap;

    private Toolbar toolbar;
    private MyCustomInfoWindowAdapter myCustomInfoWindowAdapter;

    // A default location to use when location permission is not granted.
    private final LatLng mDefaultLocation;
    RequestQueue queueResponseVehicle;
    private RequestQueue queueResponseBStops;


    //for local service
    boolean mBound;
    private boolean persistentUpdate;
    LocalService mService;
    private int countAlarms;
    LatLng currentLocation;

    private int closestVehIndex;
    private int closestShelterIndex;
    double minDist1;
    double minDist2;

    private Marker alertEnabledMarkerOnes;
    private float totalGap;
    private int secondForBadgeNumber;

    private boolean isPaused;

    private boolean isSimpleColorMode;
    String simpleRouteColor;

    //map style stands for --1 for standard theme, 2 for retro, 3 for silver
    private int mapStyle;

    final int[] RETROROUTECOLORS;
    final int[] STARTRANROUTECOLORS;

    final int LEVIL, DEVIL;

    //title color of the toolbar while an alarm is enabled
    private int ALARMC;
    private Location mLastKnownLocation;

    private int selectedRouteForAlarm; //alarm can be from all routes or a particular route
    private int selectedRouteFromDrawer ;

    private boolean showBusStop;

    private ArrayList<Vehicle> buses ; //at most 9 are shown at once
    private ArrayList<Route> routeLayers;
    private ArrayList<Route> vehCollectedLayers;
    private int storePosStatus;

    private int [] allPointsMap;
    private List<Integer> routeNumArrayList;
    private Circle blueCircle, smallBlueCircle;

    private int busIconSize;

    private AlertDialog warningDialog;

    //bus stops
    private ArrayList<Shelter> shelters;

    //bus stop locations grouped per route
    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc;

    //variables for the runnables(runnable - just like a thread)
    //for vehicles
    final Handler handlerForVeh;
    private Runnable runnableForVeh;
    private int delayForVeh = 10000;

    //for bus stops
    final Handler handlerForBStop;
    private Runnable runnableForBStop;


    /**
     * With true, vehicles refresh every delayForVeh ms (10000, so ten seconds) and bus stops every
     * 60 s; with false, pending runs are removed but the runnables are kept for reuse. Each true
     * call posts one more run per handler, so calls alternate true and false.
     */
    private void manageRunnables(boolean status){
        if(status){
            if(runnableForVeh == null){
                runnableForVeh = new Runnable(){
                    public void run() {
                        try{
                            showBusPosition();
                        }
                        finally{
                            // Reposting in finally keeps the ten-second cycle alive even when
                            // showBusPosition throws; without it vehicle updates would stop after
                            // the first failure.
                            handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
                        }
                    }
                };
                handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
            }else handlerForVeh.postDelayed(runnableForVeh, delayForVeh);

            if(runnableForBStop == null){
                runnableForBStop = new Runnable(){
                    public void run() {
                        try{
                            showBusStops();
                        }
                        finally{
                            handlerForBStop.postDelayed(runnableForBStop, 60000);
                        }
                    }
                };
                handlerForBStop.postDelayed(runnableForBStop, 60000);
            }else{
                handlerForBStop.postDelayed(runnableForBStop, 60000);
                // On resume the stops are drawn right away instead of after a minute, while
                // vehicles still wait for the first delay.
                showBusStops();
            }
        }else{
            if( handlerForVeh != null ) handlerForVeh.removeCallbacks(runnableForVeh);
            if( handlerForBStop != null ) handlerForBStop.removeCallbacks(runnableForBStop);
        }
    }

    private void openFeedbackDialog(){
        AlertDialog.Builder builderFeedback = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        LayoutInflater inflaterFeedback = LayoutInflater.from(this);

        View view=inflaterFeedback.inflate(R.layout.my_alert_dialog_feedback, null);

        Button btnFeedback = (Button) view.findViewById(R.id.button_goto_market);

        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=daltavan.startran");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store page in its own task and keep it out of the history
                // stack.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If no activity handles the first URI, the same listing is opened by an http URL
                // built from the package name, without the flags; a second
                // ActivityNotFoundException is not caught.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" +
                                    getApplicationContext().getPackageName())));
                }
            }
        });
        TextView myMsg= (TextView) view.findViewById(R.id.tV_about_app_des);
        myMsg.setMovementMethod(LinkMovementMethod.getInstance());

        builderFeedback.setView(view);
        AlertDialog alertFeedback = builderFeedback.create();
        alertFeedback.show();
    }

    /**
     * totalGap is zero while no alarm is set, so the service is stopped. With an alarm and at
     * least one bus the alarm state and the map are handed to the service; when buses is null
     * neither happens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //stop handlers and runnables
        isPaused = true;
        manageRunnables(false);
        playAnimation(false);

        if(warningDialog != null){
            if(warningDialog.isShowing()){
                warningDialog.cancel();
            }
        }
        Log.d("****totoalGap*****", "totoal gap is "+totalGap);
        //hand the alarm over to the runnables in the service
        if(totalGap == 0){
            if(mBound && mService != null) mService.stopRunnables();
        }else{
            if(buses !=null){
                if(buses.size() == 0){
                    if(mBound && mService != null) mService.stopRunnables();
                }else{
                    if(mBound && mService != null && routeLayers != null && alertEnabledMarkerOnes != null && mMap != null){
                        mService.startRunnables(buses, routeLayers, alertEnabledMarkerOnes.getPosition(), persistentUpdate, totalGap, selectedRouteForAlarm, countAlarms, closestVehIndex, minDist1, minDist2, mMap);
                    }
                }
            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        queueResponseVehicle = Volley.newRequestQueue(getApplicationContext());
        queueResponseBStops = Volley.newRequestQueue(getApplicationContext());
        int styleRes = -1;
        secondForBadgeNumber = -1;
        mMap = googleMap;

        //keep the map content below the toolbar
        TypedValue tv = new TypedValue();
        // Pads by the action bar height in pixels plus 13, e.g. 56 dp at density 3.0 gives 168 +
        // 13 = 181; 160 px is used when the attribute can't be resolved.
        int topPadding = getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) + 13 : 160;
        mMap.setPadding(0, topPadding, 0, 0);

        // Only styles 1 to 3 set a map style, alarm title colour and toolbar colour; any other
        // value leaves styleRes at -1, so the check below skips setMapStyle and ALARMC keeps its
        // earlier value.
        switch (mapStyle){
            case 1:
                styleRes = R.raw.standard;
                ALARMC = LEVIL;
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkBlue));
                break;
            case 2:
                styleRes = R.raw.retro;
                ALARMC = DEVIL;
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorActionBar));
                break;
            case 3:
                styleRes = R.raw.silver;
                ALARMC = DEVIL;
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkSilver));
                break;
            default:
                break;
        }
        try {
            // setMapStyle returns false when the style JSON can't be parsed; a missing raw
            // resource throws instead and is caught below.
            if(styleRes > 0 && !mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, styleRes))){
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, 12.0f));
        //keep the camera inside the service area
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The builder keeps the min and max of each coordinate, so the two corners may be given in
        // any order; only the camera target is bounded, not the visible edge.
        boundsBuilder.include(new LatLng(40.706441, -96.581554));
        boundsBuilder.include(new LatLng(40.900986, -96.816171));
        mMap.setLatLngBoundsForCameraTarget(boundsBuilder.build());
        mMap.setMaxZoomPreference(20.0f);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnInfoWindowLongClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // setMyLocationEnabled needs the fine location permission, so the layer and its button are
        // turned off without it.
        if(ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }else{
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if(mLastKnownLocation != null){
                    currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18.0f));
                }
                // Returning false lets the map's default my-location handling run after the
                // zoom-18 move.
                return false;
            }
        });

        getDeviceLocation();
        updateInfoWindowAdapter(mMap);
        mMap.setOnMapLoadedCallback(this);
        loadRouteLayers();
        showBusPosition();

        //store the collected vehicle layers after three hours
        if(storePosStatus == 1){
            // java.util.Timer runs this on its own background thread after 10800000 ms, which is
            // three hours; storePosStatus is set to 0 before storing.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    storePosStatus = 0;
                    store(vehCollectedLayers);
                }
            }, 10800000L);
        }

        // Both circles share one centre and are created hidden; radii are 100 m and 20 m.
        CircleOptions circleOptions = new CircleOptions().center(new LatLng(40.816074, -96.68734)).radius(100.0)
                .fillColor(1140881623).strokeColor(Color.parseColor("#1e90ff")).strokeWidth(2.0f);
        CircleOptions smallCircleOptions = new CircleOptions().center(new LatLng(40.816074, -96.68734)).radius(20.0)
                .fillColor(1140881623).strokeColor(Color.parseColor("#1e90ff")).strokeWidth(1.0f);
        blueCircle = mMap.addCircle(circleOptions);
        smallBlueCircle = mMap.addCircle(smallCircleOptions);
        blueCircle.setVisible(false);
        smallBlueCircle.setVisible(false);
    }

    /**
     * Does nothing until the map is ready. totalGap set below marks the alarm as active for
     * onPause and showAll.
     */
    private void setUpAlarm(float gap, int selectedRouteForAlarmIn, LatLng alertLocIn, String msgIn){
        if(mMap == null) return;


        if(mBound && mService != null){//cancel the alarm if it was running before
            cancelAlarm("nc");
        }else{
            cancelAlarm("");
            startLocalServiceAndBind();
        }
        startLocalServiceAndBind();
        selectedRouteForAlarm = selectedRouteForAlarmIn;
        totalGap = gap;//read by onPause

        toastAMessage(msgIn, 1);
        setTitle("Alarm Enabled");
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(ALARMC);//alarm color when alarm is enabled

        //setup markers and polylines
        setUpAlertEnabledMarker(selectedRouteForAlarmIn, alertLocIn);
        showRoute(selectedRouteForAlarmIn);
    }

    /**
     * Puts both icon variants of every route at its polyline's first point, so each route's
     * polyline must hold at least one point.
     */
    private void showUnRealBuses(){
        for(Route element : routeLayers){
            int poly1Route = element.getRoutN();
            mMap.addMarker( updateIcon(poly1Route)[0].position(element.getThisPoly().getPoints().get(0)).visible(true) );
            mMap.addMarker( updateIcon(poly1Route)[1].position(element.getThisPoly().getPoints().get(0)).visible(true) );
        }
    }


    /**
     * Rebuilds both marker options of every vehicle, then redraws the selected route or, with none
     * selected, reapplies the visibility rule of showAll.
     */
    private void updateIconForSettings(){
        if(buses == null) return;
        if(buses.size() == 0) return;
        for(Vehicle eachVeh: buses){
            int routeNumberOfThisVehicle = eachVeh.getRouteN();
            eachVeh.setMarkerOptionsStationary(updateIcon(routeNumberOfThisVehicle)[0]);
            eachVeh.setMarkerOptionsRot(updateIcon(routeNumberOfThisVehicle)[1], busIconSize);
        }
        //if bus icons are changed while a bus route is shown~ then update them too
        if(selectedRouteFromDrawer > 0){
            showRoute(selectedRouteFromDrawer);
        }else{
            int busSize = buses.size();
            Collections.shuffle(buses);
            // After shuffling, only the first nine buses are shown, so with more than nine a
            // different subset may appear on each call; buses with route 0 stay hidden, and an
            // icon size of 18 uses the rotating marker while other sizes redraw the PNG.
            for(int i = 0; i < buses.size(); i++){
                if( i<9){
                    if(buses.get(i).getRouteN() != 0){
                        buses.get(i).getMarkerStationary().setVisible(true);
                        if(busIconSize == 18){
                            buses.get(i).getMarkerRot().setVisible(true);
                        }else{
                            buses.get(i).updatePng(getApplicationContext());
                        }
                    }else{
                        //set marker invisible if its route number is zero
                        buses.get(i).getMarkerStationary().setVisible(false);
                        buses.get(i).getMarkerRot().setVisible(false);
                    }
                }else{
                    buses.get(i).getMarkerStationary().setVisible(false);
                    buses.get(i).getMarkerRot().setVisible(false);
                }
            }
        }
    }
    /**
     * Clears the route, stop and nearby filters. The alarm route and title are kept while totalGap
     * is nonzero. buses may be null, but routeLayers and shelters must not be.
     */
    private void showAll(){

        if(closestShelterIndex != -1) closestShelterIndex = -1;
        blueCircle.setVisible(false);
        smallBlueCircle.setVisible(false);
        hideNearbyRoutes();
        if(totalGap ==0) selectedRouteForAlarm = -1;
        showBusStop = false;
        selectedRouteFromDrawer = -1;
        if(totalGap ==0) {
            setTitle("Relax");
            toolbar.setTitleTextColor(-1);
        }
        int busSize = buses!=null?buses.size():0;
        if(buses != null){
            Collections.shuffle(buses);
            for(int i = 0; i < buses.size(); i++){
                if( i<9){
                    if(buses.get(i).getRouteN() != 0){
                        buses.get(i).getMarkerStationary().setVisible(true);
                        if(busIconSize == 18){
                            buses.get(i).getMarkerRot().setVisible(true);
                        }else{
                            buses.get(i).updatePng(getApplicationContext());
                        }
                    }else{
                        //set marker invisible if its route number is zero
                        buses.get(i).getMarkerStationary().setVisible(false);
                        buses.get(i).getMarkerRot().setVisible(false);
                    }
                }else{
                    buses.get(i).getMarkerStationary().setVisible(false);
                    buses.get(i).getMarkerRot().setVisible(false);
                }
            }
        }
        for(Route element : routeLayers){
            element.getThisPoly().setVisible(false);
        }

        for(Shelter shelter : shelters){
            shelter.getMarker().setVisible(false);
        }
    }




    private void updateInfoWindowAdapter(GoogleMap map){
        myCustomInfoWindowAdapter = new MyCustomInfoWindowAdapter(MapsActivity.this);
        //Sets an infowindowadapter to be used when infowindows are shown for markers.
        map.setInfoWindowAdapter(myCustomInfoWindowAdapter);
    }



    /**
     * Removing first makes the next vehicle refresh come a full delayForVeh from now and leaves
     * only one pending post.
     */
    private void updateHandlerForVeh(){
        handlerForVeh.removeCallbacks(runnableForVeh);
        handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
    }


    private void loadRouteLayers(){

        if(routeLayers == null){
            routeLayers = new ArrayList<Route>();
        }
        routeLayers.clear();
        // routeLayers, routeNumArrayList and groupedSheltersLoc stay index-aligned: every route
        // added below also adds one entry to each of the other two.
        routeNumArrayList.clear();
        groupedSheltersLoc.clear();

        // STARTRANROUTECOLORS and RETROROUTECOLORS must be at least as long as allPointsMap.
        // Placeholders get the loop index as ID and no points.
        for(int i =0; i < allPointsMap.length; i++){

            // Masking with 0xffffff drops the alpha byte and %06X pads to six upper-case hex
            // digits, e.g. 0xFF1E90FF gives "1E90FF".
            String routeColorFromSarawQ = String.format("%06X", (0xffffff & STARTRANROUTECOLORS[i]));
            String routeColorFromSaraw = String.format("%06X", (0xffffff & RETROROUTECOLORS[i]));

            // Simple colour mode replaces only the first colour; the retro colour is kept.
            if(isSimpleColorMode) routeColorFromSarawQ = simpleRouteColor;

            routeLayers.add(new Route(i, allPointsMap[i], String.format("Route %d", allPointsMap[i]), routeColorFromSarawQ, routeColorFromSaraw, null, mMap, getApplicationContext()));
            routeNumArrayList.add(allPointsMap[i]);
            groupedSheltersLoc.add(new ArrayList<LatLng>());
        }
        long epoch = Math.round((new Date()).getTime());
        RequestQueue queueResponseRouteLayer = Volley.newRequestQueue(getApplicationContext());
        String myURL = "http://getonboard.lincoln.ne.gov/packet/json/routelayer?";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, myURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jobject;
                try {
                    JSONArray jarray = response.getJSONArray("RouteLayerArray");
                    // With 19 or fewer entries nothing is parsed and only the placeholder routes
                    // remain, though bus stops are still loaded.
                    if(jarray.length() > 19){
                        for(int i =0; i < jarray.length(); i++){
                            JSONObject jV = jarray.getJSONObject(i).getJSONObject("RouteLayer");
                            //skip routes that have no logNum
                            int logNum = 0;
                            try{
                                logNum = jV.getInt("LogNum");
                            }catch (Exception e){
                                continue;
                            }
                            //only get runner line routes
                            if(logNum > 60) continue;
                            // Together with the check above, only log numbers 1 to 60 inclusive
                            // are kept; an entry without an integer LogNum was already skipped.
                            if(logNum < 1) continue;

                            String name = jV.getString("Name");
                            int routeID = jV.getInt("RouteID");
                            String routeCol = jV.getString("ColorRoute");
                            if(isSimpleColorMode) routeCol = simpleRouteColor;

                            String vehCol = jV.getString("ColorVeh");


                            JSONArray jA = jV.getJSONArray("LayerArray");
                            // getJSONArray throws when LayerArray is absent, so only an empty
                            // array is skipped here; an absent one ends the whole parse at the
                            // catch below and showBusStops is not reached.
                            if(jA == null || jA.length() == 0) continue;
                            JSONArray jA2 = jA.getJSONObject(0).getJSONObject("Layer").getJSONArray("CoordArray");
                            ArrayList<LatLng> list = new ArrayList<LatLng>();

                            //avoid adding the same route twice
                            Boolean alreadyThere = false;
                            // A log number already present, from a placeholder or an earlier
                            // entry, only updates that route's colour and ID; the new coordinates
                            // are dropped.
                            for(Route element : routeLayers){
                                if(logNum == element.getRoutN()){
                                    alreadyThere = true;
                                    element.setInitialRouteColor(routeCol);
                                    element.setRouteID(routeID);
                                    break;
                                }
                            }

                            if(alreadyThere) continue;
                            // Coordinates arrive as numbers scaled by 100000, e.g. Latitude
                            // 4081607 becomes 40.81607.
                            for (int i2=0; i2 < jA2.length(); i2++) {
                                jobject = jA2.getJSONObject(i2).getJSONObject("Coordinate");
                                double latitude1 = jobject.getDouble("Latitude");
                                double latitude = latitude1/100000;
                                double longitude = jobject.getDouble("Longitude");
                                list.add(new LatLng(latitude, longitude/100000));
                            }
                            routeLayers.add(new Route(routeID, logNum, name, routeCol, vehCol, list, mMap, getApplicationContext()));
                            routeNumArrayList.add(logNum);
                            groupedSheltersLoc.add(new ArrayList<LatLng>());
                        }
                    }
                    showBusStops();
                } catch (JSONException e) {
                    // On a JSON error the routes parsed so far stay and showBusStops is not
                    // called.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, leaving only the placeholder routes and no stops loaded
            // by this request.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(this);
        queueResponseRouteLayer.add(request);

    }

}
