package daltavan.startran;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity
        extends AppCompatActivity
        implements OnMapReadyCallback,
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnInfoWindowLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback {

    private GoogleMap mMap;

    private boolean mLocationPermissionGranted;

    /**
     * Refreshed from mLastKnownLocation in showRoute. When that is null, the previous value is
     * kept.
     */
    LatLng currentLocation;

    //last know location of the device.
    private Location mLastKnownLocation;

    // ArrayList of buses
    private ArrayList<Vehicle> buses;

    // listing routes for the bus
    private ArrayList<Route> routeLayers;

    //list containing the route numbers
    private List<Integer> routeNumArrayList;

    //current camera zoom (used for displaying buses)
    private float currentCameraZoom;

    // List which contains parsed details of all shelters of the route in json
    private ArrayList<Shelter> shelters;
    //          locations of the regrouped shelters, per route
    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc;
    /**
     * Parallel to currentBSLocation: entry i is the closest route point index of stop i.
     */
    private ArrayList<Integer> groupedSheltersLocIndices;
    private ArrayList<LatLng> currentBSLocation;

    //index of the current closest shelter.
    private int closestShelterIndex;
    //route index of the currently selected bus stop in currentBSLocation
    private int closestIndexInCurrentBSLocation;

    //selected route from the navigation drawer
    private int selectedRouteFromDrawer;

    //selected route from the alarmdialog
    private int selectedRouteForAlarm;

    //Toolbar Placement
    private Toolbar toolbar;

    //Battery save
    PowerManager pm;

    // the total gap, do not do anything if total gap is nonzero
    private float totalGap;

    //bool to show the bus stop
    private boolean showBusStop;

    //closest shelter to show alert
    private Marker alertEnabledMarkerOnes;

    // list of active shelters
    private ArrayList<Shelter> activeShelters;


    /**
     * Slot 0 receives the walking distance and slot 1 the duration from walkingDuration's response
     * callback. The array is final, but its contents change asynchronously.
     */
    final double[] toBeReturned;

    /**
     * here is the size to house bus marker icon.
     * =18 shows the rotating marker, other sizes reload the icon image
     */
    private int busIconSize;

    private Circle smallBlueCircle;
    private Circle blueCircle;

    private Circle alertCircle;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The flag is cleared first so that any request code other than 1, or an empty result from
        // a cancelled request, leaves permission treated as denied. Code 1 matches the request
        // made in getLocationPermission.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    if(mMap != null){
                        // setMyLocationEnabled needs the permission to be held at call time. If
                        // this check fails, the map layer and button are left unchanged.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        getDeviceLocation();
                    }
                } else {
                    if (mMap != null) {
                        mLocationPermissionGranted = false;
                        mMap.setMyLocationEnabled(false);
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * The flag is only true at once when the permission is already held. Otherwise it stays false
     * until onRequestPermissionsResult reports a grant.
     */
    public void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            mLocationPermissionGranted = false;
        }

    }

    public void getWhiteListPermission(){
        //basically each time we want it to run... enabled in background
        if(Build.VERSION.SDK_INT>=23){
            //get the package's name
            final String packageName = getPackageName();
            // isIgnoringBatteryOptimizations exists from API 23, which is why the SDK check is
            // needed. pm must be assigned before this method runs.
            if(!pm.isIgnoringBatteryOptimizations(packageName)){
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setCancelable(true);
                ad.setTitle("The application needs to run in the background!");
                ad.setMessage("To be able to run your set up alerts for the buses, this application requires to run in the background. Would you like to grant this permission?");
                ad.setPositiveButton("Yes, show the permission request", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The settings action expects a "package:" URI naming this app.
                        intent.setData(Uri.parse("package:" +packageName));
                        startActivity(intent);
                    }
                });
                ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.show();
            }
        }

    }


    public void updateLocationUI() {
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    public void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            if (mLocationPermissionGranted) {
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                mFusedLocationClient.getLastLocation().addOnCompleteListener(this,
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // A successful task can still return a null location when none is
                                // available, so mLastKnownLocation may be null after this.
                                if (task.isSuccessful()) {
                                    // remember the last known location of the device.
                                    mLastKnownLocation = task.getResult();
                                } else {
                                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                                    mLastKnownLocation = null;
                                }
                            }
                        });
            }
            else {
                mLastKnownLocation = null;
            }
        } catch(SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
            mLastKnownLocation=null;
        }
    }



    //callback for onMapLongClick
    @Override
    public void onMapLongClick(LatLng point){
        // inThis records only whether a layer for the selected route exists. A route that exists
        // but is refused gets its own message instead of "Cannot find the route number!".
        int inThis=0;
        for (Route thisRouteLayer: routeLayers){
            if (thisRouteLayer.getRoutN()==selectedRouteFromDrawer){
                //now check if point lies within 50 m of distance
                inThis=1;
                List<LatLng> pRouteP = thisRouteLayer.getpRouteP();
                if (pRouteP==null) {
                    toastAMessage("The route cannot help to calculate the distance to the marker!", Toast.LENGTH_SHORT);
                    continue;
                }
                else if (pRouteP.size()<=50){
                    toastAMessage("The route cannot help to calculate the distance to the marker", Toast.LENGTH_SHORT);
                    continue;
                }
                //get the closest position on the route
                int minIndex = thisRouteLayer.getCPIndices(point)[0];
                double distance = SphericalUtil.computeDistanceBetween((LatLng) thisRouteLayer.getpRouteP().get(minIndex), point);
                // computeDistanceBetween returns metres, so a marker 49.9 m from the route is
                // accepted and one 50.0 m away is refused. The break stops after the first
                // accepting layer.
                if (distance<50.0){
                    getUserPreference(point);
                    break;
                }
                else{
                    toastAMessage("The location of your marker is greater than 50(m). Dist="+distance,Toast.LENGTH_SHORT);
                }
            }
        }
        if (inThis==0){
            toastAMessage("Cannot find the route number!",Toast.LENGTH_SHORT);
        }
    }

    //abstraction for getting the rotated drawable

    Drawable getRotateDrawable(final Bitmap b,final float angle) {
        // The canvas is rotated about the bitmap centre using integer halves, so a 48x48 bitmap
        // turns about (24,24). save() and restore() keep the rotation from reaching later draws on
        // the same canvas.
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), b) {
            @Override public void draw(final Canvas canvas) {
                //rotate the bitmap image
                canvas.save();
                canvas.rotate(angle, b.getWidth() / 2, b.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }



    // shows the buses, route, and bus stop
    public void showRoute(int desiredRoutN){
        // set current closest index to be empty for re - assignment
        //          the closest index in regrouped search

        if (closestShelterIndex!=-1){
            closestShelterIndex=-1;
        }
        if (closestIndexInCurrentBSLocation!=-1){
            closestIndexInCurrentBSLocation=-1;
        }

        //clear shelters list
        currentBSLocation.clear();
        groupedSheltersLocIndices.clear();

        // Set actively blue unvisible
        blueCircle.setVisible(false);
        smallBlueCircle.setVisible(false);

        //update last Known Location
        if(mLastKnownLocation!=null){
            currentLocation= new LatLng(mLastKnownLocation.getLatitude(),mLastKnownLocation.getLongitude());
        }

        //if total net travel from the last step is 0, i.e. not groing to regroup the shelters
        if (totalGap==0){
            // make current navigation route as the route selected in order to set alarm
            selectedRouteForAlarm = desiredRoutN;

            // The title is set only for route numbers 1 to 59; other numbers keep the previous
            // title.
            if (desiredRoutN>0 && desiredRoutN<60){
                toolbar.setTitleTextColor(android.graphics.Color.WHITE);
                setTitle(String.format("Route %d",desiredRoutN));
            }
        }

        //private variable set up right now... to manage all selected stops
        selectedRouteFromDrawer = desiredRoutN;
        // For clearing and resetting activeShelters list

        if (activeShelters!=null){
            activeShelters.clear();
        }
        else {
            // initializing the activeShelters here if not initialized already
            activeShelters = new ArrayList<>();
        }


        // For storing the current active bus stops
        if (shelters!=null){

            // The following method also initializes the activeShelters to be clicked on in case of callback...
            for (Shelter shelter: shelters){
                int[] routeNs = shelter.getRouteNs();

                // The break adds a shelter at most once, even if its route list names the desired
                // route twice.
                for (int routeN: routeNs){
                    if (routeN==desiredRoutN){
                        activeShelters.add(shelter);
                        break;
                    }
                }
            }
        }

        // Initializing the bool for showing bus stop

        showBusStop=true;


        // Algorithm to show the buses, the route and also to set up the blue circle
        if (buses.size()>0 && routeLayers.size()>0){
            // initialize the vehicles
            for (Vehicle currentBus: buses){
                int busRoutN = currentBus.getRouteN();
                if (busRoutN==desiredRoutN){

                    // Buses with route number 0 stay hidden even when route 0 is the one
                    // requested.
                    if (currentBus.getRouteN()!=0){
                        //make the bus visible
                        currentBus.getMarkerStationary().setVisible(true);

                        // Size 18 uses the rotating marker. Any other size reloads the icon image
                        // instead.
                        if (busIconSize==18){
                            currentBus.getMarkerRot().setVisible(true);
                        }
                        else{
                            //reset icon image
                            currentBus.updatePng(getApplicationContext());
                        }
                    }
                }
                else{
                    //make the other buses invisible
                    currentBus.getMarkerStationary().setVisible(false);
                    currentBus.getMarkerRot().setVisible(false);
                }
            }

            for (Route routes: routeLayers){
                if (routes.getRoutN()==desiredRoutN){
                    //make the selected route visible
                    try {
                        if (routes.getThisPoly()!=null){
                            routes.getThisPoly().setVisible(true);
                        }
                    }catch (Exception e){
                    }

                    routes.updateCamera();
                }
                else{
                    //make other route invisible
                    try {
                        if (routes.getThisPoly()!=null){
                            routes.getThisPoly().setVisible(false);
                        }
                    }catch (Exception e){
                    }

                }
            }
            // end of if for for buses and routs...
            // now getting the marker for show bus stop

            if (shelters.size()>0){
                // finding the shelter group closest to the device's location along the route
                if (currentLocation!=null) {

                    // Precondition: routeLayers and groupedSheltersLoc are indexed in the same
                    // order as routeNumArrayList, and desiredRoutN is in routeNumArrayList. This
                    // branch has no rPos check, so indexOf returning -1 reaches get(-1).
                    Route currentRoute = routeLayers.get(routeNumArrayList.indexOf(desiredRoutN));

                    // set the current listofLocation busStops to the global one
                    currentBSLocation = (ArrayList<LatLng>) groupedSheltersLoc.get(routeNumArrayList.indexOf(desiredRoutN)).clone();

                    // find the closest shelter from the currentLocation
                    closestShelterIndex=currentRoute.getCPIndices(currentLocation)[0];

                    // find the regrouped closest bus stop markings
                    for (LatLng bs: currentBSLocation){
                        // get the closest index
                        groupedSheltersLocIndices.add(
                                currentRoute.getCPIndices(bs)[0]);
                    }

                    //initializing the closest index of the bus stop
                    closestIndexInCurrentBSLocation=-1;
                    // initializing the minimum index difference btw current bus stops
                    int minInd=100000;
                    // Picks the stop whose route point index is nearest the device's route point
                    // index, and the first stop wins a tie. For example, if the device is at index
                    // 120 and stops are at 100, 130 and 150, the stop at 130 is chosen (gap 10).
                    // The 100000 start means larger gaps never match.
                    for (int indexBS: groupedSheltersLocIndices){
                        // get the difference between the current location index and other things
                        if (Math.abs(closestShelterIndex-indexBS)<minInd){
                            minInd=Math.abs(closestShelterIndex-indexBS);
                            closestIndexInCurrentBSLocation = indexBS;
                        }
                    }

                }
            } // else do nothing

            else{
                showBusStops();
            }
        }

        // If buses has length of 0 or routeLayer is 0...
        else if (routeLayers!=null && routeLayers.size()>0){

            for (Route routes: routeLayers){
                if (routes.getRoutN()==desiredRoutN){
                    //make the selected route visible
                    routes.getThisPoly().setVisible(true);
                    routes.updateCamera();
                }
                else{
                    //make other route invisible
                    if (routes.getThisPoly()!=null){
                        routes.getThisPoly().setVisible(false);
                    }
                }
            }
            // now getting the marker for show bus stop and also blueCircle

            if (shelters.size()>0){
                // finding the shelter group closest to the device's location along the route
                if (currentLocation!=null) {

                    // set the current listofLocation busStops to the global one
                    int rPos = routeNumArrayList.indexOf(desiredRoutN);
                    // An unknown route number returns here, which leaves both blue circles hidden
                    // from earlier in this method.
                    if (rPos<0) return;

                    Route currentRoute = routeLayers.get(rPos);

                    // The clone gives currentBSLocation its own list, so the clear() at the top of
                    // the next showRoute call cannot empty the shared per-route entry in
                    // groupedSheltersLoc. The LatLng elements themselves are still shared.
                    currentBSLocation = (ArrayList<LatLng>) groupedSheltersLoc.get(rPos).clone();

                    // find the closest shelter from the currentLocation
                    closestShelterIndex=currentRoute.getCPIndices(currentLocation)[0];

                    // find the regrouped closest bus stop markings
                    for (LatLng bs: currentBSLocation){
                        // get the closest index
                        groupedSheltersLocIndices.add(
                                currentRoute.getCPIndices(bs)[0]);
                    }

                    // groupedSheltersLocIndices is already filled at this point, so an early
                    // return here still leaves it populated.
                    if (closestShelterIndex<0) return;

                    //initializing the closest index of the bus stop
                    closestIndexInCurrentBSLocation=-1;
                    // initializing the minimum index difference btw current bus stops
                    int minInd=100000;
                    for (int indexBS: groupedSheltersLocIndices){
                        // get the difference between the current location index and other things

                        if (Math.abs(closestShelterIndex-indexBS)<minInd){
                            minInd=Math.abs(closestShelterIndex-indexBS);
                            closestIndexInCurrentBSLocation = indexBS;
                        }
                    }
                    // find the index for corresponding location in currentBSLocation
                    int currentMarkerIndex=groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation);
                    //sanity check
                    if (currentMarkerIndex>=0) {

                        // get the closest
                        LatLng closest = currentBSLocation.get(currentMarkerIndex);
                        // Only this branch shows the circles. The branch that has buses leaves
                        // them hidden.
                        blueCircle.setVisible(true);
                        blueCircle.setCenter(closest);
                        smallBlueCircle.setVisible(true);
                        smallBlueCircle.setCenter(closest);
                    }
                }
            } // else do nothing

            else{
                showBusStops();
            }
        }
    }


    /**
     * function for internally navigating the shelter
     * @param direction
     * direction = 1 for next shelter
     * direction = 0 for previous shelter
     */
    private void goStation(int direction){
        
        // check current new route
        if (selectedRouteFromDrawer>0){
            //check for the closest index is set
            if (closestIndexInCurrentBSLocation>=0){
                // conditions: total gap should be zero
                if (totalGap==0){

                    if (currentBSLocation!=null && currentBSLocation.size()>0){
                        int newClosestIndex=-1;
                        int minGap=100000;
                        // With direction 1, the next stop is the one with the smallest positive
                        // route index gap ahead; otherwise it is the nearest one behind. Because
                        // gap must be positive, stops at the same index are skipped. For example,
                        // with stops at 10, 40 and 70 and the current stop at 40, next gives 70
                        // and previous gives 10.
                        for (Integer nthIndexShelter: groupedSheltersLocIndices){
                            //check if the number is not equal to the current
                            if (nthIndexShelter!=closestIndexInCurrentBSLocation){
                                int gap;
                                if (direction==1){
                                    gap = nthIndexShelter - closestIndexInCurrentBSLocation;
                                }
                                else{
                                    gap = -nthIndexShelter + closestIndexInCurrentBSLocation;
                                }
                                if (gap>0 && minGap>gap){
                                    minGap=gap;
                                    newClosestIndex = nthIndexShelter;
                                }
                            }
                        }
                        // New find is empty: wrap around to the shelter at the other end
                        if (newClosestIndex==-1){
                            if (direction==1){

                                closestIndexInCurrentBSLocation = Collections.min(groupedSheltersLocIndices);
                            }
                            else{
                                closestIndexInCurrentBSLocation = Collections.max(groupedSheltersLocIndices);
                            }
                        }
                        else{
                            closestIndexInCurrentBSLocation = newClosestIndex;
                        }
                        //sanity check
                        if (closestIndexInCurrentBSLocation>=0) {
                            // get the closest
                            LatLng closest = currentBSLocation.get(groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation));
                            // Only the circle centres move. Their visibility stays as showRoute
                            // last set it.
                            blueCircle.setCenter(closest);
                            smallBlueCircle.setCenter(closest);
                        }
                    }

                }
            }
        }
        else{
            toastAMessage("Please select a route first",Toast.LENGTH_SHORT);
        }
    }

    public BitmapDescriptor bitmapDescriptorFromVector(int vectorDrawableResourceId, int mColor) {
        Drawable background = ContextCompat.getDrawable(getBaseContext(), vectorDrawableResourceId);
        // setTint on Drawable is available from API 21.
        background.setTint(mColor);
        // Bounds must be set before draw, or nothing is painted. createBitmap throws if the
        // drawable has no positive intrinsic width and height.
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void walkingDuration(LatLng p1, LatLng p2){
        // The result arrives asynchronously, and this method returns before it does.
        // toBeReturned[0] then holds the distance in metres and toBeReturned[1] the duration in
        // seconds. Each call creates a new request queue.
        String gMapAPI = "http://maps.googleapis.com/maps/api/directions/json?";
        String sOri = "origin=" + Double.toString(p1.latitude) + "," + Double.toString(p1.longitude);
        String sDest = "&destination=" + Double.toString(p2.latitude) + "," + Double.toString(p2.longitude);
        String senNS = "&sensor=false";

        String gMapReq = gMapAPI + sOri + sDest + senNS;

        RequestQueue reqQ = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jrq = new JsonObjectRequest(Request.Method.GET, gMapReq, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // Only the first route and its first leg are read. A response with no routes
                    // throws JSONException, which is caught, so toBeReturned keeps its previous
                    // values.
                    JSONObject routes = response.getJSONArray("routes").getJSONObject(0);
                    JSONObject legs = routes.getJSONArray("legs").getJSONObject(0);
                    JSONObject distance = legs.getJSONObject("distance");
                    JSONObject duration = legs.getJSONObject("duration");
                    toBeReturned[0] = distance.getDouble("value");
                    toBeReturned[1] = duration.getDouble("value");
                } catch(JSONException e1){
                    e1.printStackTrace();
                    System.out.print("error");
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                System.out.print("error");
            }
        });
        // Tagging with this activity lets pending requests be cancelled by tag.
        jrq.setTag(this);
        reqQ.add(jrq);
    }

    /**
     * Callback once the marker is clicked.
     * This function makes sure that there are no other actions taken once we click on the
     * markers already...
     *
     * @param marker: input parameter of the specific callback function
     * @return true if the marker is the alert enabled marker, otherwise false
     */
    @Override
    public boolean onMarkerClick(Marker marker){
        // Returning true consumes the click, so the default marker behaviour does not run for the
        // alert marker. Other markers have their info window toggled and return false, so the
        // default behaviour runs as well.
        if (marker.equals(alertEnabledMarkerOnes)){
            // first check if marker is the nearest enabled shelterShelter
            return true;
        }
        else{

            //From the Google Map Documentation:
            // An event is considered handled and is consumed by the callback if the callback returns true.
            // If the callback returns false then the default behavior will occur in addition to the callback
            // being executed.
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
            return false;
        }


    }

    // callback function for onCameraMove

    @Override
    public void onCameraMove(){
        // checkCameraZoom runs only after a change of at least 0.5 since the last check. For
        // example, after a check at 14.8, zoom 15.2 is ignored and 15.3 triggers a check.
        if (Math.abs(currentCameraZoom-mMap.getCameraPosition().zoom)>=0.5){
            // then only check for the camera zoom
            checkCameraZoom();
        }
    }

    //check camera zoom

    private void checkCameraZoom(){
        // Part 1: Extracting the current zoom.
        // UI informational part
        if (mMap==null) return;

        float currentZoom=mMap.getCameraPosition().zoom;
        // Above zoom 15 with a route selected, only that route's shelters follow showBusStop. With
        // no route selected, all shelters show from zoom 16 and are hidden between 15 and 16.
        if (currentZoom > 15){
            // check for the current selected route
            if (selectedRouteFromDrawer!=-1){
                showHideShelters(activeShelters,showBusStop);
            }
            else if (currentZoom>=16){
                showHideShelters(shelters,true);
            }
            else{
                showHideShelters(shelters,false);
            }
            if (alertCircle!=null) {
                alertCircle.setVisible(true);
            }
        }
        else {
            //here zoom is at most 15.
            // dont show the shelters...
            showHideShelters(shelters,false);
            if (alertCircle!=null) {
                alertCircle.setVisible(false);
            }
        }
        // Saved here because onCameraMove measures its 0.5 threshold from this value.
        currentCameraZoom = currentZoom;
    }

    //here the function to show or hide shelter markers
    private void showHideShelters(ArrayList<Shelter> shelterList,boolean boolShow){
        if (shelterList==null || shelterList.size()==0){
            return;
        }
        for (Shelter shelter: shelterList){
            if (boolShow){
                shelter.getMarker().setVisible(true);
            }
            else{
                shelter.getMarker().setVisible(false);
            }
        }


    }


    @Override
    public void onInfoWindowLongClick(Marker marker){
        // check for the marker
        // running the double for loops

        for (Shelter shelter: shelters){
            if (shelter.getMarker().equals(marker)){
                // Every route layer whose number matches is visited, so getUserPreference can run
                // more than once for one long click.
                for (Route thisRouteLayer: routeLayers){
                    if (thisRouteLayer.getRoutN()==selectedRouteFromDrawer){
                        // find the closest index on the route
                        int indexClosest = thisRouteLayer.getCPIndices(shelter.getMarker().getPosition())[0];
                        // The threshold compares the route point index, not a distance in metres,
                        // so only shelters whose closest point is among the first 50 points of the
                        // route polyline pass.
                        if (indexClosest<50.0F){
                            getUserPreference(shelter.getMarker().getPosition());
                        }
                    }
                }
            }
        }

    }

}
