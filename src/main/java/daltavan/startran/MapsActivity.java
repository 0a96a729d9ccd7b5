/*
 * Runs the main map screen of a bus-tracking app. It polls a transit server for vehicle positions
 * and shelter predictions through Volley, then draws buses, route lines and shelters on a Google
 * map. It also lets the user arm an arrival alarm at a point on a selected route. Two Handler
 * loops drive showBusPosition and showBusStops; onResume starts them and onPause stops them. Their
 * JSON responses update the shared lists buses, routeLayers, shelters and groupedSheltersLoc,
 * whose route positions must stay aligned with routeNumArrayList. An alarm counts as armed while
 * totalGap is above zero. On pause a bound LocalService takes the alarm over, and broadcasts or
 * onResume bring its state back.
 */
package daltavan.startran;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own callback for map long clicks, marker clicks, camera moves, info-window
 * long clicks and map loading; onMapReady registers these on the GoogleMap. The bodies of
 * onMapClick, onClick and the GoogleApiClient connection callbacks are empty.
 */
public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback{

    /**
     * Zoom level the my-location button jumps to around the last known device position, closer
     * than the zoom 12 the camera starts at in onMapReady.
     */
    private static final int DEFAULT_ZOOM = 18;

    /**
     * Request code for location permission request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "MapsActivity";
    /**
     * A collection of all the shelters in Lincoln.
     */
    //bus stops
    // List which contains parsed details of all shelters of the route in json
    private ArrayList<Shelter> shelters = new ArrayList<>();
    /**
     * Currently active shelters.
     */
    // list of active shelters
    private ArrayList<Shelter> activeShelters = new ArrayList<>();
    /**
     * Markers placed on the map.
     */
    private ArrayList<MarkerOptions> markers = new ArrayList<>();
    /**
     * Wall-clock time in ms of the last BACK press that showed the exit hint. onBackPressed closes
     * the activity only when the next press comes within 5000 ms of it. It starts at 0, so the
     * very first press shows the hint.
     */
    long lastPress;
    /**
     * A handler object, used for handling the delayed request of the updated location of the vehicles.
     */
    //variables for the runnables(runnable - just like a thread)
    //for vehicles
    final Handler handlerForVeh = new Handler();
    /**
     * A handler object, used for handling the delayed request of the updated location of the shelters.
     */
    //for bus stops
    final Handler handlerForBStop = new Handler();
    /**
     * A handler object, used for handling the infrequent call for the routes locations.
     */
    final Handler timerForPointSampling = new Handler();
    final int delayForTimer = 10800000;
    /**
     * Base address of the transit data service.
     */
    final String GETONBOARD = "http://getonboard.lincoln.ne.gov";
    /**
     * Path of the vehicle request.
     */
    final String VEHICLES = "/packet/json/vehicle?";
    /**
     * Path of the route layer request.
     */
    final String ROUTES = "/packet/json/routelayer?";
    /**
     * Path of the request for all shelters.
     */
    final String ALLSHELTERS = "/packet/json/allshelters";
    /**
     * Reused builder for the vehicle request URL. showBusPosition empties it with setLength(0)
     * before appending, so it holds only the current request's URL.
     */
    StringBuilder vehUrl = new StringBuilder();
    /**
     * Reused builder for the shelter request URL; showBusStops empties it before each request in
     * the same way.
     */
    StringBuilder shelterUrl = new StringBuilder();
    /**
     * Request queue to access REST URLs.
     */
    RequestQueue queueResponseVehicle;
    /**
     * The Google map.
     */
    private GoogleMap mMap;
    /**
     * The current zoom level of the map.
     */
    //current camera zoom (used for displaying buses)
    private float currentCameraZoom;

    /**
     * A boolean to do a persistent update.
     */
    private boolean persistentUpdate = false;
    /**
     * Last known location of the device.
     */
    //last know location of the device.
    private Location mLastKnownLocation;
    /**
     * Default location, Lincoln, NE.
     */
    // A default location to use when location permission is not granted.
    private final LatLng mDefaultLocation = new LatLng(40.816074, -96.68734);

    /**
     * A boolean to test if we have access or not.
     */
    private boolean mLocationPermissionGranted;

    /**
     * Delay between each vehicle update request.
     */
    private int delayForVeh = 10000;

    /**
     * Duration of the moving animation request.
     * The marker animation duration in milliseconds for moves of 400 m or less.
     */
    private int animationDuration = 3000;

    /**
     * The position of the bus with respect to total gap
     */
    // the total gap, do not do anything if total gap is nonzero
    private float totalGap;


    /**
     * delay list for uniformly sampling the data points in a route.
     */
    private static final long DELAYTIMEFORROUTES = 10800000L;

    /**
     * An Array List, used for updating the vehicles for their location.
     */
    // ArrayList of buses
    private ArrayList<Vehicle> buses = new ArrayList<>(); //at most 9 are shown at once
    /**
     * The two lists start as null. The array is raw because Java cannot create arrays of a generic
     * type.
     * Two parallel lists: [0] holds vehicle ids and [1] holds the matching route numbers.
     */
    private ArrayList<Integer>[] iDofRV = new ArrayList[2];

    /**
     * The index of activeShelter in our shelter list.
     */
    //index of the current closest shelter.
    private int closestShelterIndex = -1;

    private AlertDialog warningDialog; //kept so that the dialog is not shown twice
    private Runnable animationRunnable;
    /**
     * Red 100 m circle drawn around the alarm point by setUpAlertEnabledMarker. checkCameraZoom
     * shows it only above zoom 15, and removeAlertEnabledMarker deletes it when the alarm is
     * cancelled.
     */
    private Circle alertCircle;

    /**
     * Walking speed in m/s that getUserPreference divides straight-line distance by before adding
     * a 15% margin. For example, 500 m gives 500 / 1.3 × 1.15 ≈ 442 s of walking time.
     */
    private float humanSpeed = 1.3F; //meters/second
    /**
     * Assumed bus speed in m/s that turns route distances into times throughout. For example, 1000
     * m / 7.0 gives 142 s, shown as 2:22 min:sec. It also sizes the alarm range, which is totalGap
     * × busSpeed metres.
     */
    private float busSpeed = 7.0F;
    /**
     * Metres a bus must move between polls before showBusPosition animates its marker, keeps its
     * old position, samples it or recomputes its distance to the alarm point. Smaller moves only
     * replace the stored position.
     */
    final float MINUPDATEDISP = 40.0F;
    /**
     * Drawable resource for the bus icon, chosen from busIconSize: 18 gives bus_stationary and 24
     * gives low_b_0. Other sizes keep whatever drawable was chosen before. updateIcon draws every
     * bus icon from it.
     */
    private int busIconDrawable;
    private double timeToLive;

    private int samplingStatus;

    /**
     * True between onPause and onResume. toastAMessage checks it, so no toast is raised while the
     * screen is not in front.
     */
    private boolean isPaused;
    /**
     * Reset to the sentinel -11 by cancelAlarm together with closestVehIndex.
     */
    private int pastVehicleID = -11;
    /**
     * The receiver reads -1 as "all routes". This field starts at 0 until it is set.
     */
    //selected route from the navigation drawer
    private int selectedRouteFromDrawer; ///Route number
    //selected route from the alarmdialog
    private int selectedRouteForAlarm = -1; //alarm can be from all routes or a particular route ///Route number
    /**
     * Volley queue created in onMapReady. Shelter requests and the route-layer request share it,
     * so neither can be sent before the map is ready.
     */
    private RequestQueue queueResponseBStops;

    /**
     * Default shared preferences, read first in onCreate. Every setting depends on it, and
     * onDestroy treats it still being null as a sign that onCreate returned early.
     */
    SharedPreferences sharedPref;

    /**
     * The receiver compares this field against 18 to choose between the rotated marker and a
     * redrawn image.
     * here is the size to house bus marker icon.
     * =18 shows the rotating marker, other sizes reload the icon image
     */
    private int busIconSize = 18;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly. A listener
     * referenced only from a local variable could be garbage-collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    LatLng work = new LatLng(40.3444434, -96.3343444);
    LatLng home = new LatLng(40.4444434, -96.4343444);

    //closest shelter to show alert
    private Marker alertEnabledMarkerOnes;
    /**
     * Tens-digit alarm marker, created only for route numbers of 10 and above. Code reads it only
     * after a null check, because single-digit routes never create it.
     */
    private Marker alertEnabledMarkerTens;
    /**
     * Buses on the alarm route collected from one vehicle response. showBusPosition clears it at
     * the start of each poll, then sorts it nearest first by distance to the alarm point.
     */
    private ArrayList<Vehicle> focusedRouteBuses;

    /**
     * Repeat limit for a persistent alarm. runAlarmProcedures cancels once countAlarms exceeds it,
     * so with 2 a persistent alarm fires three times before it stops.
     */
    private int nAlarms = 2;
    /**
     * Alarms fired since arming. cancelAlarm resets it to 0, and it travels to the service in
     * onPause and back in onResume or through the receiver.
     */
    private int countAlarms;
    /**
     * Vehicle id of the bus nearest the alarm point as reported by the service. It is compared
     * with getVID, not used as a list position. The value -11 means no bus is chosen.
     */
    private int closestVehIndex;
    private double lastClosestDistance;

    /**
     * Persistent key-value store. It holds saved alarm markers under myMarkerList and sampled
     * route strings under sampledRoutes and kmlSampledRoutes.
     */
    private TinyDB tinyDB;
    private double min_shelter_dist;

    /**
     * When true, route lines use simpleRouteColor and bus icons a single fixed blue instead of
     * per-route colors. Set from the two_color_mode preference.
     */
    private boolean isSimpleColorMode = false;


    /**
     * Set at the start of each showBusStops call. It is true only while no shelter exists, so the
     * first successful response builds markers and route groups and later responses only refresh
     * snippets.
     */
    private boolean loadShelters;

    /**
     * Device position copied from mLastKnownLocation at several points. It is null until a
     * location is known, and the shelter search in showRoute and showBusPosition waits for it.
     */
    LatLng currentLocation;


    private BitmapDescriptor previousIcon;

    private MyCustomInfoWindowAdapter myCustomInfoWindowAdapter;


    /**
     * Consecutive failed vehicle requests. The error listener counts it up and any successful
     * response resets it to 0.
     */
    private int nOfAToConnect;


    /**
     * Mirrors the first_time preference in onResume. While it is true, polling, taking state from
     * the service and the location permission request are all skipped.
     */
    private boolean runFirstTime = true;
    /**
     * Makes onResume ask for location permission only on the first resume of this activity
     * instance.
     */
    private int permissionCounter = 0;


    private boolean isFirstTimeChecking;


    final String DEFAULTTITLE = "Relax";



    /**
     * Navigation drawer rebuilt on every onResume. updateBadgeNumbers writes per-route bus counts
     * into it by drawer identifier.
     */
    private Drawer result;
    //Toolbar Placement
    private Toolbar toolbar;

    /**
     * Current number of attempts to reconnect to the Services for connection problem.
     */
    private int nOfAttempts;

    /**
     * Current number of attempts on the routes that is currently focused on the map.
     *
     */
    private int nOfFocusedBusAttempts;

    /**
     * Created once by manageRunnables and reused. Each runnable posts itself again after it runs,
     * so removing its callbacks from the handler is what stops its loop.
     */
    private Runnable runnableForBStop;
    private Runnable runnableForTimer;
    /**
     * Vehicle loop runnable, reposted every delayForVeh ms. updateHandlerForVeh removes it and
     * posts it again when the rate changes.
     */
    private Runnable runnableForVeh;

    private static final int PATTERN_GAP_LENGTH_PX = 12;
    private static final PatternItem DOT = new Dot();
    private static final PatternItem GAP = new Gap(PATTERN_GAP_LENGTH_PX);
    private static final List<PatternItem> PATTERN_POLYLINE_DOTTED = Arrays.asList(GAP, DOT);



    private boolean isWhiteList = false;
    //for local service
    boolean mBound = false;
    /**
     * Receives localServiceToActivity broadcasts from LocalService. While bound with an armed
     * alarm, it copies the service's bus list, alarm count, distances and nearest vehicle id, then
     * repositions each bus marker and shows or hides it for the drawer route. Every broadcast,
     * armed or not, ends by calling cancelAlarm with an empty message, which clears the alarm
     * state and unbinds the service.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService != null && mBound && totalGap > 0.0F) {
                ArrayList<Vehicle> serviceBuses = mService.getBuses();
                // A null or empty list from the service is ignored, so the markers already on the
                // map stay in use.
                if (serviceBuses != null && serviceBuses.size() != 0) {
                    buses = serviceBuses;
                }
                countAlarms = mService.countAlarms;
                minDist1 = mService.minDist1;
                minDist2 = mService.minDist2;
                closestVehIndex = mService.getClosestVehIndex();
                if (buses != null && mMap != null && buses.size() > 0) {
                    for (Vehicle b : buses) {
                        // Buses built by the service may have no map markers yet. Both markers are
                        // built from the route's icons before their positions are set.
                        if (b.getMarkerStationary() == null) {
                            b.setMarkerOptionsStationary(updateIcon(b.getRouteN())[0]);
                            b.setMarkerOptionsRot(updateIcon(b.getRouteN())[1], busIconSize);
                        }
                        b.getMarkerRot().setPosition(b.getVPos());
                        b.getMarkerStationary().setPosition(b.getVPos());
                        // A selectedRouteFromDrawer of -1 means all routes, so every bus is shown.
                        // Otherwise only buses on that route stay visible.
                        if (b.getRouteN() != selectedRouteFromDrawer && selectedRouteFromDrawer != -1) {
                            b.getMarkerStationary().setVisible(false);
                            b.getMarkerRot().setVisible(false);
                        } else {
                            b.getMarkerStationary().setVisible(true);
                            // Size 18 shows the separate rotated direction marker. Other sizes
                            // redraw the bus image itself through updatePng.
                            if (busIconSize == 18)
                                b.getMarkerRot().setVisible(true);
                            else {
                                b.updatePng(getApplicationContext());
                            }
                        }
                        // Only the bus the service marked nearest gets its info window rewritten
                        // with the time and distance to the alarm point.
                        if (b.getVID() == closestVehIndex) {
                            updateInfoWindow(b, minDist1);
                        }
                    }
                }
            }
            // The service can ask to be unbound through the boolean unbind extra; this runs before
            // the final cancelAlarm call.
            if (intent.getBooleanExtra("unbind", false)) {
                unbindWithLocalService();
            }
            cancelAlarm("");
        }
    };
    /**
     * Binding completes asynchronously, so mService and mBound are only set here, some time after
     * bindService returns. Callers test both before using the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalService.LocalBinder localBinder = (LocalService.LocalBinder) binder;
            mService = localBinder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and mService keeps its old reference, so code must test
            // mBound and not mService alone.
            mBound = false;
        }
    };
    //Battery save
    PowerManager pm;
    PowerManager.WakeLock wl;

    /**
     * Small 20 m and larger 100 m blue circles that mark the selected shelter on the drawer route.
     * Both are created hidden in onMapReady, so showAll, showRoute and goStation depend on the map
     * being ready.
     */
    private Circle smallBlueCircle;

    private Circle blueCircle;



    /**
     * In-app menu shows favorite GPS locations.
     */
    Menu appMenu;


    private int storePosStatus;

    //bool to show the bus stop
    private boolean showBusStop = true;



    /**
     * Counts rounds of five failed vehicle requests. Every second round shows the warning dialog
     * instead of only a toast.
     */
    private int unreachableCounter;

    private int numOfBusStopCheck = 0;

    /**
     * Shelter predictions refresh every 60 s, independent of the vehicle update rate.
     */
    final int delayForBStop = 60000;


    LocalService mService;


    /**
     * Poll counter. showBusPosition increments it before each request and resets it to -1 once it
     * passes 40000 / delayForVeh. With 5000 ms the threshold is 8, so the counter runs 0 to 9 and
     * repeats every tenth request. Badges refresh when a response arrives while the counter is 2.
     */
    private int secondForBadgeNumber;

    /**
     * One builder reused for every alert. createNotification overwrites its style and text each
     * time and posts under NOTIFID, so a new alert replaces the previous one.
     */
    NotificationCompat.Builder notifAlertBuilder;
    NotificationManager notificationManager;
    /**
     * Route numbers that seed routeLayers in loadRouteLayers. Entry i is paired with
     * STARTRANROUTECOLORS[i] as the line color and RETROROUTECOLORS[i] as the vehicle color.
     */
    private int[] allPointsMap = {13, 22, 23, 24, 25, 27,
            40, 41, 42, 44, 46, 48, 49,
            51, 52, 53, 54, 55, 56};
     /**
      * Route numbers in drawer order. Entry i matches routeNames[i], STARTRANROUTECOLORS[i],
      * CONTRASTCOLORS[i] and drawer identifier i + 2, so all these arrays must keep the same
      * order.
      */
     private int[] routeNumberArray = {13, 22, 23, 24, 25, 27,
            40, 41, 42, 44, 46, 48, 49,
            51, 52, 53, 54, 55, 56};


    //map style stands for --1 for standard theme, 2 for retro, 3 for silver
    private int mapStyle = 1;
    /**
     * Index into TITLEFONTSIZE and SNIPPETFONTSIZE, read from the font_size preference. It must be
     * 0, 1 or 2, because the info window adapter indexes both arrays with it on every draw.
     */
    private int fontSizeI = 0;
    /**
     * Sizes in sp, the unit TextView.setTextSize(float) uses. Index 1 gives a 14 sp title over a
     * 10 sp snippet.
     */
    final int[] TITLEFONTSIZE = {12, 14, 16};
    final int[] SNIPPETFONTSIZE = {8, 10, 12};


    /**
     * Drawer labels parallel to routeNumberArray. Entry 0 and route 13 together give the item text
     * "13 South 13th".
     */
    private String[] routeNames = {"South 13th",
            "NIC City",
            "NIC East",
            "Holdrege",
            "Vine",
            "North 27th",
            "Heart Hospital",
            "Havelock",
            "Bethany",
            "O street",
            "Arnold Heights",
            "N. 48th",
            "University Place",
            "West A",
            "Gaslight",
            "South Pointe",
            "Veterans Hospital",
            "Downtown Trolley",
            "Sheridan"};


    //list containing the route numbers
    private java.util.List<Integer> routeNumArrayList = new ArrayList<>();

    // listing routes for the bus
    private ArrayList<Route> routeLayers = new ArrayList<>();

    private ArrayList<Route> vehCollectedLayers = new ArrayList<>();

    //bus stop locations grouped per route
    //          locations of the regrouped shelters, per route
    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc = new ArrayList<>();

    /**
     * The receiver overwrites minDist1 and minDist2 from the service while bound.
     * minDist1 and minDist2 are the smallest distances of the nearest and second-nearest bus on
     * the alarm route; 300000 means unknown.
     * Both are in metres, converted to feet with 3.28 when displayed.
     */
    double minDist1 = 300000.0; //distances to the alarm marker
    double minDist2 = 300000.0;
    double minDisAlarm = 300000.0;
    double vDist = 20000.0;

    /**
     * Filled asynchronously by walkingDuration: [0] receives metres and [1] seconds from the
     * directions response. It keeps its previous values until a response arrives.
     */
    final double[] toBeReturned = {0.0, 0.0};
    /**
     * Scratch list reused for each shelter in showBusStops and cleared before that shelter's
     * predictions are read. preTimeArrayVeh plays the same role for vehicles.
     */
    ArrayList<Long> preTimeArray = new ArrayList<>();
    ArrayList<Long> preTimeArrayVeh = new ArrayList<>();

    /**
     * Favorite alarm points. Dialogs reload them from tinyDB before saving, and their ids double
     * as options-menu item ids.
     */
    private ArrayList<BriefMarker> savedMarkers = new ArrayList<>();
    final int SAVEDMARKER1 = 5689561;
    final int SAVEDMARKER2 = 5689562;
    final int SAVEDMARKER3 = 5689563;
    final int SAVEDMARKER4 = 5689564;
    final int SAVEDMARKER5 = 5689565;
    final int SAVEDMARKER6 = 5689566;
    final int SAVEDMARKER7 = 5689567;
    final int SAVEDMARKER8 = 5689568;
    final int SAVEDMARKER9 = 5689569;
    final int SAVEDMARKER10 = 5689570;
    /**
     * The tinyDB calls pass the same text as a literal instead of this constant, so both must
     * change together.
     */
    final String SAVEDMARKERKEY = "myMarkerList";
    /**
     * The ten ids a saved marker may take. getUserPreference assigns the first id not already
     * used, so at most ten markers can be stored at once.
     */
    public final int[] SAVEDMARKERID = {5689561, 5689562, 5689563, 5689564, 5689565, 5689566, 5689567, 5689568,
            5689569, 5689570};
    final int[] activeMenuMarkerIndex = new int[1];

    /**
     * Vehicle colors filled in onCreate. loadRouteLayers passes entry i, as six hex digits, as the
     * vehicle color of placeholder route i.
     */
    final int[] RETROROUTECOLORS = new int[20];
    /**
     * Bus icon colors that onCreate derives from STARTRANROUTECOLORS through contrastColor.
     * updateIcon uses entry i for routeNumberArray[i] and entry 18 for any route number not in
     * that array.
     */
    final int[] CONTRASTCOLORS = new int[20];
    /**
     * Route line and drawer icon colors. onCreate fills indexes 0 to 18, and index 19 keeps the
     * int default 0.
     */
    final int[] STARTRANROUTECOLORS = new int[20];
    final int ETHNICRED = Color.rgb(143, 0, 86);
    final int ETHNICBROWN = Color.rgb(181, 144, 107);
    final int ETHNICGRAY = Color.rgb(181, 165, 158);
    final int ETHNICYELLOWBROWN = Color.rgb(96, 164, 98);
    final int COPPER = Color.rgb(116, 160, 39);
    final int CELERYPASTE = Color.rgb(136, 167, 100);
    final int AQUENT = Color.rgb(68, 121, 122);
    final int KOIRED = Color.rgb(120, 63, 28);
    final int LIGHTYELLOW = Color.rgb(135, 125, 140);
    final int BEIGE = Color.rgb(179, 151, 127);
    final int BATIKRED = Color.rgb(111, 106, 60);
    final int BATIKGREEN = Color.rgb(99, 85, 22);
    /**
     * This field is not final, and it starts as the same color as DEVIL.
     */
    //title color of the toolbar while an alarm is enabled
    private int ALARMC = Color.parseColor("#960106");
    /**
     * Alarm title color for the standard map style. DEVIL is used instead for the retro and silver
     * styles.
     */
    final int LEVIL = Color.parseColor("#ff7a90");
    final int DEVIL = Color.parseColor("#960106");
    final int SOFTMELON = Color.rgb(122, 101, 70);
    final int AWFULDIARRHEA = Color.rgb(60, 72, 24);
    final int OPIOLY = Color.rgb(105, 117, 31);
    final int TOKYO = Color.rgb(54, 104, 103);
    final int PINK = Color.rgb(109, 117, 132);
    final int IRIS = Color.rgb(133, 98, 104);
    final int MYCOL = Color.rgb(94, 100, 150);
    /**
     * Per-route palette that onCreate places into STARTRANROUTECOLORS in routeNumberArray order.
     */
    final int SOUTH13TH = Color.rgb(127, 89, 121);
    final int NICCITY = Color.rgb(0, 153, 153);
    final int NICEAST = Color.rgb(127, 114, 21);
    final int HOLDREGE = Color.rgb(102, 102, 153);
    final int VINE = Color.rgb(102, 102, 51);
    final int NORTH27TH = Color.rgb(37, 133, 171);
    final int HEARTHOPITAL = Color.rgb(149, 117, 28);
    final int HAVELOCK = Color.rgb(125, 49, 146);
    final int BETHANY = Color.rgb(141, 198, 63);
    final int OSTREET = Color.rgb(149, 136, 0);
    final int ARNOLDHEIGHTS = Color.rgb(0, 121, 63);
    final int VETERANSHOPITAL = Color.rgb(115, 50, 39);
    final int UNIVERSITYPLACE = Color.rgb(96, 57, 19);
    final int WESTA = Color.rgb(220, 26, 49);
    final int GASLIGHT = Color.rgb(129, 22, 32);
    final int SOUTHPOINTE = Color.rgb(0, 125, 197);
    final int STARSHUTTLE = Color.rgb(77, 116, 55);
    final int DOWNTOWNTROLLEY = Color.rgb(216, 101, 40);
    final int SHERIDAN = Color.rgb(17, 67, 124);
    /**
     * Hex color without a leading #, passed to Route as text like the server's colors. A map_style
     * change switches it between the light and dark values.
     */
    String simpleRouteColor = "c409bb";
    final String LIGHTSIMPLEROUTECOLOR = "c409bb";
    final String DARKSIMPLEROUTECOLOR = "905db1";
    /**
     * Tint of the digit icons that getNumericIcon draws for the alarm marker.
     */
    final int ALERTRED = Color.rgb(211, 36, 21);
    final int VINTAGERED = Color.rgb(209, 47, 25);

    /**
     * Id under which every alert is posted and cancelled. NOTIFIDCHAR, its text form, also names
     * the notification channel created in onCreate.
     */
    final int NOTIFID = 46569801;
    final String NOTIFIDCHAR = "46569801";
    /**
     * Id under which updateAlwaysOnNotification posts the service's always-on notification again
     * with new text.
     */
    final int NOTIFIDFORGROUND = 213556564;
    final String NOTIFIDFORGROUNDCHAR = "213556564";

    private String GROUP_KEY = "My alert group key";
    /**
     * For the drawer route, the nearest route-point index of each shelter, in the same order as
     * currentBSLocation. indexOf on this list maps a route-point index back to the shelter's
     * position in currentBSLocation.
     */
    private ArrayList<Integer> groupedSheltersLocIndices = new ArrayList<>();
    /**
     * Positions of the drawer route's shelters, copied from the matching groupedSheltersLoc group
     * by showRoute and showBusPosition.
     */
    private ArrayList<LatLng> currentBSLocation = new ArrayList<>();
    //route index of the currently selected bus stop in currentBSLocation
    private int closestIndexInCurrentBSLocation = -1;


    /**
     * Saves the drawer route and, when a tens marker exists, the alarm position. onCreate reads
     * back only the selectedRouteFromDrawer key.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("selectedRouteFromDrawer", selectedRouteFromDrawer);
        // Only the tens marker is checked, so an alarm on a single-digit route saves no position.
        if (alertEnabledMarkerTens != null) {
            savedInstanceState.putDouble("latitude", alertEnabledMarkerTens.getPosition().latitude);
            savedInstanceState.putDouble("longitude", alertEnabledMarkerTens.getPosition().longitude);
        }

    }

    /**
     * Sets up preferences, notifications, the service receiver, the toolbar, the map fragment,
     * colors and saved settings. Polling starts later, in onResume and onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start that lands on a task already holding this activity finishes the new
        // copy at once, so the user returns to the existing screen.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        // Read first because initializeSetting, the first-launch check and onDestroy's
        // early-return test all depend on it.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);



        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Tied to channel id NOTIFIDCHAR, which is created just below on Android 8.0 and later.
        notifAlertBuilder = new NotificationCompat.Builder(this, NOTIFIDCHAR);

        // Registered before the map exists; the receiver checks mMap itself before touching any
        // marker. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("localServiceToActivity"));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFIDCHAR, "Alert notification channel",
                            NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The first launch opens the onboarding screen on top. onResume skips polling while
        // first_time stays true.
        if (sharedPref.getBoolean("first_time", true)) {
            startActivity(new Intent(this, OnBoardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }

        setContentView(R.layout.activity_maps);


        // With readAgain true the defaults are applied each time, but values the user already set
        // are kept and only missing keys are filled.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        setTitle("Relax");

        // A bare drawer is built here. onResume replaces it with the full drawer holding the route
        // items.
        DrawerBuilder dB = new DrawerBuilder();
        dB.withActivity(this);
        dB.build();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later on the main thread. Until then mMap is null, and the map methods
        // check it or are reached only after it is set.
        mapFragment.getMapAsync(this);

        countAlarms = 0;

        tinyDB = new TinyDB(getBaseContext());

        ArrayList<Integer> vehicleIds = new ArrayList<>();
        ArrayList<Integer> vehicleRouteNumbers = new ArrayList<>();

        iDofRV[0] = vehicleIds;
        iDofRV[1] = vehicleRouteNumbers;

        // Needs sharedPref and tinyDB, so it comes after both. Bus markers do not exist yet at
        // this point, so its icon rebuild finds nothing to update.
        initializeSetting();


        focusedRouteBuses = new ArrayList<>();

        nOfAttempts = 0;
        nOfAToConnect = 0;
        unreachableCounter = 0;


        // Fixed order: RETROROUTECOLORS[i] becomes the vehicle color of placeholder route i in
        // loadRouteLayers.
        RETROROUTECOLORS[0] = ETHNICRED;
        RETROROUTECOLORS[1] = ETHNICBROWN;
        RETROROUTECOLORS[2] = ETHNICGRAY;
        RETROROUTECOLORS[3] = ETHNICYELLOWBROWN;
        RETROROUTECOLORS[4] = KOIRED;
        RETROROUTECOLORS[5] = AWFULDIARRHEA;
        RETROROUTECOLORS[6] = COPPER;
        RETROROUTECOLORS[7] = AQUENT;
        RETROROUTECOLORS[8] = ETHNICRED;
        RETROROUTECOLORS[9] = LIGHTYELLOW;
        RETROROUTECOLORS[10] = CELERYPASTE;
        RETROROUTECOLORS[11] = BEIGE;
        RETROROUTECOLORS[12] = BATIKGREEN;
        RETROROUTECOLORS[13] = BATIKRED;
        RETROROUTECOLORS[14] = SOFTMELON;
        RETROROUTECOLORS[15] = OPIOLY;
        RETROROUTECOLORS[16] = IRIS;
        RETROROUTECOLORS[17] = TOKYO;
        RETROROUTECOLORS[18] = PINK;
        RETROROUTECOLORS[19] = MYCOL;


        // The order must follow routeNumberArray, because drawer icons, route lines and bus icons
        // all pick their color by that index.
        STARTRANROUTECOLORS[0] = SOUTH13TH;
        STARTRANROUTECOLORS[1] = NICCITY;
        STARTRANROUTECOLORS[2] = NICEAST;
        STARTRANROUTECOLORS[3] = HOLDREGE;
        STARTRANROUTECOLORS[4] = VINE;
        STARTRANROUTECOLORS[5] = NORTH27TH;
        STARTRANROUTECOLORS[6] = HEARTHOPITAL;
        STARTRANROUTECOLORS[7] = HAVELOCK;
        STARTRANROUTECOLORS[8] = BETHANY;
        STARTRANROUTECOLORS[9] = OSTREET;
        STARTRANROUTECOLORS[10] = ARNOLDHEIGHTS;
        STARTRANROUTECOLORS[11] = VETERANSHOPITAL;
        STARTRANROUTECOLORS[12] = UNIVERSITYPLACE;
        STARTRANROUTECOLORS[13] = WESTA;
        STARTRANROUTECOLORS[14] = GASLIGHT;
        STARTRANROUTECOLORS[15] = SOUTHPOINTE;
        STARTRANROUTECOLORS[16] = STARSHUTTLE;
        STARTRANROUTECOLORS[17] = DOWNTOWNTROLLEY;
        STARTRANROUTECOLORS[18] = SHERIDAN;

        // Runs over all 20 slots; slot 19 holds 0 and maps to black. For example, NICCITY (0, 153,
        // 153) becomes (123, 123, 0).
        for (int i = 0; i < STARTRANROUTECOLORS.length; i++) {
            CONTRASTCOLORS[i] = contrastColor(Color.red(STARTRANROUTECOLORS[i]), Color.green(STARTRANROUTECOLORS[i]), Color.blue(STARTRANROUTECOLORS[i]));
        }

        samplingStatus = 0;
        lastClosestDistance = 300000;
        ArrayList<String> sampledRoutes = tinyDB.getListString("sampledRoutes");
        if (sampledRoutes == null) {
            storePosStatus = 1;
        } else if(sampledRoutes.size() == 0 ){
            storePosStatus = 1;
        }else {

            storePosStatus = 0;

            String m = tinyDB.getListString("kmlSampledRoutes").get(0);

        }
        storePosStatus  = 0;


        // -1 shows all routes. A saved instance state may replace it just below.
        selectedRouteFromDrawer = -1;

        permissionCounter = 0;

        // Starting at 0 means the first camera move to a zoom of 0.5 or more triggers
        // checkCameraZoom.
        currentCameraZoom = 0;

        if (savedInstanceState != null) {
            selectedRouteFromDrawer = savedInstanceState.getInt("selectedRouteFromDrawer");
        }


        // The next and previous arrows move the blue circles along the drawer route's shelters.
        // goStation treats 1 as forward and any other value as backward.
        ImageView nextS = findViewById(R.id.next_station);

        nextS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goStation(1);
            }
        });

        ImageView prevS = findViewById(R.id.previous_station);

        prevS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goStation(-1);
            }
        });


    }//onCreate ends

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Start service connection with LocalService.
     */
    private void startLocalServiceAndBind()
    {
        // startService first keeps the service alive on its own after an unbind. bindService then
        // delivers the binder to mConnection later, so mService is not usable right after this
        // call.
        Intent i = new Intent(getApplicationContext(), LocalService.class);
        startService(i);
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A copy that onCreate closed at once set nothing up to undo.
        if (sharedPref == null) return;
        // Unregisters the receiver from onCreate. The empty message cancels the alarm without a
        // toast and unbinds the service.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        cancelAlarm("");
    }

    /**
     * Terminate service connection with local service, release wake lock if needed
     */
    private void unbindWithLocalService() {

        // mBound is cleared first, so a second call does nothing. The service is reset, its wake
        // lock released if held, told the map screen is gone, taken out of the foreground and
        // stopped before the unbind.
        if (mBound) {
            mBound = false;
            if (mService != null) {

                mService.resetVars();

                if (mService.wl.isHeld()) {
                    mService.wl.release();
                }
                mService.setMapActivityIsActive(false);
                mService.stopForeground(true);
                mService.stopSelf();
                unbindService(mConnection);
            }
        }
    }

    /**
     * addMenuItems also keeps the menu in appMenu, so dialogs can rebuild it after saving or
     * deleting a marker.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);
        return true;
    }

    /**
     * Activity is closed when BACK is pressed twice within five seconds;
     * any alarm is cancelled before closing.
     */
    @Override
    public void onBackPressed() {
        // A press more than 5 s after the last hint shows the hint again and restarts the wait.
        long t = System.currentTimeMillis();
        if (t - lastPress > 5000) {
            Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_LONG).show();
            lastPress = t;
        } else {
            // The service's alarm is cancelled too, so no alert fires after the task is gone.
            if(mService != null) {
                if (mBound) {
                    mService.cancelAlarm("", false);
                }
            }
            cancelAlarm("");
            finishAndRemoveTask();
            super.onBackPressed();
        }
    }

    /**
     * Add favorite GPS locations to in-app menu.
     * @param menu is in-app menu.
     */
    private void addMenuItems(Menu menu) {
        // clear() runs first so repeated rebuilds do not duplicate entries. Saved markers use
        // their own ids as item ids and their list position as order, and the fixed menu is
        // inflated after them.
        menu.clear();
        int groupId = 0;

        if (savedMarkers != null) {
            for (int i = 0; i < savedMarkers.size(); i++) {
                activeMenuMarkerIndex[0] = i;
                MenuItem item = menu.add(groupId, savedMarkers.get(i).getID(), i, savedMarkers.get(i).getMarkerTitle());
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setTitle(savedMarkers.get(i).getMarkerTitle());
            }
        }
        // Kept so dialogs can call addMenuItems(appMenu) later.
        this.appMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * This receives in-app menu item interactions, like opening saved favorite
     * markers, refreshing buses and cancelling the alarm.
     * @param item is in-app menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any id other than the two fixed items is searched for among the saved markers, whose ids
        // come from SAVEDMARKERID. A match opens the edit dialog for that marker.
        switch (item.getItemId()) {

            case R.id.refresh_bus: {
                showBusPosition();
                return true;
            }

            case R.id.cancel_alarm: {
                // totalGap above zero means an alarm is armed. Only the toast text differs; both
                // paths cancel and unbind.
                if (totalGap > 0) {
                    cancelAlarm("You canceled the alarm!");
                } else {
                    cancelAlarm("No alarm has been set to be canceled!");
                }
                removeNotification();
                return true;
            }

            default: {
                if (savedMarkers != null && savedMarkers.size() > 0) {
                    for (int i = 0; i < savedMarkers.size(); i++) {
                        if (item.getItemId() == savedMarkers.get(i).getID()) {
                            getUserPreference(savedMarkers.get(i));
                            return true;
                        }
                    }
                }
                return super.onOptionsItemSelected(item);
            }

        }
    }

    private void removeNotification() {
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // This cancels only a notification posted under the integer ID NOTIFID.
        manager.cancel(NOTIFID);
    }

    /**
     * Refreshes bus markers from the bound service and rebuilds the navigation drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // first_time stays true until onboarding finishes. While it does, polling, taking state
        // from the service and the permission request are all skipped.
        if (sharedPref.getBoolean("first_time", true)) {
            runFirstTime = true;
        } else {
            runFirstTime = false;
        }

        isPaused = false;

        if (!runFirstTime) {

            // The service's loops stop because the activity polls again from here. Its state is
            // taken over only when it still holds an armed alarm.
            if (mBound && mService != null) {
                mService.stopRunnables();
                if (mService.getTotalGap() > 0) {
                    ArrayList<Vehicle> buses = mService.getBuses();

                    if (buses != null) {
                        if (buses.size() != 0) {
                            this.buses = buses;
                        }
                    }
                    countAlarms = mService.countAlarms;
                    minDist1 = mService.minDist1;
                    minDist2 = mService.minDist2;
                    closestVehIndex = mService.getClosestVehIndex();

                    // 300000 means no estimate. For example, minDist1 of 1000 m at 7 m/s gives 142
                    // s, shown in the alarm color as 2:22 min:sec.
                    if (minDist1 < 300000) {
                        long timeInSeconds = (long) (minDist1 / busSpeed);
                        String minutes = Integer.toString((int) timeInSeconds / 60);
                        long seconds = timeInSeconds % 60;
                        String refreshedTime = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds) + " min:sec";
                        toolbar.setTitleTextColor(ALARMC);
                        toolbar.setTitle(refreshedTime);
                    }
                    if (this.buses != null && mMap != null) {
                        if (this.buses.size() > 0) {

                            for (Vehicle vehicle : this.buses) {

                                // Buses created while the screen was away may have no markers yet;
                                // both markers are built before use.
                                if (vehicle.getMarkerStationary() == null) {
                                    vehicle.setMarkerOptionsStationary(updateIcon(vehicle.getRouteN())[0]);
                                    vehicle.setMarkerOptionsRot(updateIcon(vehicle.getRouteN())[1], busIconSize);
                                }

                                vehicle.getMarkerStationary().setPosition(vehicle.getVPos());
                                if (vehicle.getRouteN() == selectedRouteFromDrawer || selectedRouteFromDrawer == -1) {
                                    vehicle.getMarkerStationary().setVisible(true);
                                    if (busIconSize == 18) {
                                        vehicle.getMarkerRot().setVisible(true);
                                    } else {
                                        vehicle.updatePng(getApplicationContext());
                                    }
                                } else {
                                    vehicle.getMarkerStationary().setVisible(false);
                                    vehicle.getMarkerRot().setVisible(false);
                                }
                            }
                            // The nearest focused bus's info window is refreshed only when it has
                            // a real distance below the 300000 sentinel.
                            if(mService != null) {
                                ArrayList<Vehicle> focusedRouteBuses = mService.getFocusedRouteBuses();
                                if (focusedRouteBuses != null && focusedRouteBuses.size() > 0 && focusedRouteBuses.get(0).getDistanceToMarker() < 300000) {
                                    updateInfoWindow(focusedRouteBuses.get(0), minDist1);
                                }
                            }
                        }
                    } else {
                        // A fresh empty list replaces the buses when the map is not ready yet.
                        this.buses = new ArrayList<>();
                    }

                }

            }

            // Polls once at once, so the first update does not wait a full delay.
            if (mMap != null) {
                showBusPosition();
            }
            // Starts the vehicle and shelter loops, or reschedules them when they exist. onPause
            // stops them again.
            manageRunnables(true);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        // A new drawer is built on every resume. Show all has identifier 1000, route i has i + 2,
        // and settings, feedback and help follow at length + 2, + 3 and + 4. updateBadgeNumbers
        // relies on the i + 2 identifiers.
        DrawerBuilder dB = new DrawerBuilder();
        dB.withActivity(this)
                .withToolbar(toolbar)
                .withDisplayBelowStatusBar(true)
                .withActionBarDrawerToggleAnimated(true);

        PrimaryDrawerItem showall = new PrimaryDrawerItem().withIdentifier(1000).withName("Show all buses").withIcon(R.drawable.ic_map_black_24dp);
        dB.addDrawerItems(showall, new DividerDrawerItem());

        // One item per routeNumberArray entry, tinted with the route color and labelled like "13
        // South 13th", with a badge that starts at 0.
        for (int i = 0; i < routeNumberArray.length; i++) {
            dB.addDrawerItems(
                    new SecondaryDrawerItem()
                            .withIdentifier(i + 2)
                            .withBadgeStyle(new BadgeStyle(Color.LTGRAY, Color.BLUE))
                            .withName(String.format("%d %s", routeNumberArray[i], routeNames[i]))
                            .withIcon(R.drawable.startran_arrow)
                            .withIconColor(STARTRANROUTECOLORS[i])
                            .withIconTintingEnabled(true)
                            .withTextColor(Color.BLACK)
                            .withBadge("0")
            );
        }

        PrimaryDrawerItem settings = new PrimaryDrawerItem().withIdentifier(routeNumberArray.length + 2).withName("Settings").withIcon(R.drawable.ic_settings_black_24dp);
        PrimaryDrawerItem feedback = new PrimaryDrawerItem().withIdentifier(routeNumberArray.length + 3).withName("feedback").withIcon(R.drawable.ic_feedback_black_24dp);
        PrimaryDrawerItem help = new PrimaryDrawerItem().withIdentifier(routeNumberArray.length + 4).withName("help").withIcon(R.drawable.ic_help_black_24dp);
        dB.addDrawerItems(new DividerDrawerItem(), settings, feedback, help);
        this.result = dB.withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Click positions count the dividers. 0 is Show all, 1 a divider, 2 to length + 1
                // the routes, then a divider, then settings, feedback and help at length + 3 to
                // length + 5. With 19 routes, settings sits at position 22.
                if (position == 0) {
                    showAll();
                    return false;
                } else if (position >= 2 && position <= routeNumberArray.length + 1) {
                    showRoute(routeNumberArray[position - 2]);
                    return false;
                } else if (position == routeNumberArray.length + 3) {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                    return false;
                } else if (position == routeNumberArray.length + 4) {
                    openFeedbackDialog();
                    return false;
                } else if (position == routeNumberArray.length + 5) {
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    return false;
                }
                // Returning false leaves the click to the drawer library's default handling.
                return false;
            }
        }).build();

        // Failure counters restart on each resume, so earlier failures do not count toward the
        // next warning.
        nOfAttempts = 0;
        nOfAToConnect = 0;

        // Badges need both buses and the new drawer, so this call follows build().
        updateBadgeNumbers();
        // Registers a change listener again on each resume.
        restartIfConfigChanged();

        if (!runFirstTime) {
            // Location permission is asked only on the first resume. The answer arrives later in
            // onRequestPermissionsResult.
            if (permissionCounter == 0) {
                permissionCounter++;
                getLocationPermission();
            }

        }
    }

    /**
     * true starts both loops, or reschedules them when their runnables already exist. false
     * removes the pending posts, which ends both loops, since each runnable posts itself again
     * only when it runs.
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
                            // The repost sits in finally, so the loop goes on even when
                            // showBusPosition throws.
                            handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
                        }
                    }
                };
                // The first run waits a full delay, since onResume has already polled once. An
                // existing runnable is instead removed and posted again, so only one vehicle post
                // is pending.
                handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
            }else updateHandlerForVeh();

            if(runnableForBStop == null){
                runnableForBStop = new Runnable(){
                    public void run() {
                        try{
                            showBusStops();
                        }
                        finally{
                            handlerForBStop.postDelayed(runnableForBStop, delayForBStop);
                        }
                    }
                };
                handlerForBStop.postDelayed(runnableForBStop, delayForBStop);
            }else{
                // On resume the shelter loop is posted again and shelters refresh at once. onPause
                // removed its callbacks.
                handlerForBStop.postDelayed(runnableForBStop, delayForBStop);
                showBusStops();
            }
        }else{
            if( handlerForVeh != null ) handlerForVeh.removeCallbacks(runnableForVeh);
            if( handlerForBStop != null ) handlerForBStop.removeCallbacks(runnableForBStop);
        }
    }

    /**
     * The store button first tries the store page in a new document task. If no activity can
     * handle it, a plain web link built from the package name opens instead.
     */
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
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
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
        // LinkMovementMethod makes the links inside the about text clickable.
        myMsg.setMovementMethod(LinkMovementMethod.getInstance());

        builderFeedback.setView(view);
        AlertDialog alertFeedback = builderFeedback.create();
        alertFeedback.show();
    }

    @Override
    protected void onPause() {
        // Stops both loops and the loading animation and closes the warning dialog. An armed alarm
        // with known buses is then handed to the service, which keeps tracking while the screen is
        // away. Without an alarm, or with no buses, the service's loops stop too.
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
            // No alarm is armed, so the service stops polling as well.
            if(mBound && mService != null) mService.stopRunnables();
        }else{
            if(buses !=null){
                if(buses.size() == 0){
                    if(mBound && mService != null) mService.stopRunnables();
                }else{
                    // A hand-off needs the service, route layers, the alarm marker and the map.
                    // The service gets the buses, alarm point, gap, route, counts and both
                    // distances as they stand.
                    if(mBound && mService != null && routeLayers != null && alertEnabledMarkerOnes != null && mMap != null){
                        mService.startRunnables(buses, routeLayers, alertEnabledMarkerOnes.getPosition(), persistentUpdate, totalGap, selectedRouteForAlarm, countAlarms, closestVehIndex, minDist1, minDist2, mMap);
                    }
                }
            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The queues are created here, so no request can start before the map exists.
        queueResponseVehicle = Volley.newRequestQueue(getApplicationContext());
        queueResponseBStops = Volley.newRequestQueue(getApplicationContext());
        int styleRes = -1;
        // -1 makes the first showBusPosition call bring the counter to 0.
        secondForBadgeNumber = -1;
        mMap = googleMap;

        //keep the map content below the toolbar
        TypedValue tv = new TypedValue();
        // Top padding is the action bar height plus 13 px, or 160 px when the attribute cannot be
        // resolved.
        int topPadding = getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) + 13 : 160;
        mMap.setPadding(0, topPadding, 0, 0);

        // mapStyle 1, 2 and 3 pick the standard, retro and silver styles with their toolbar and
        // alarm colors. Any other value keeps the default map and colors.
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
            // styleRes stays -1 for an unknown style, so no style is applied. A false return means
            // the style JSON was rejected.
            if(styleRes > 0 && !mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, styleRes))){
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("MapsActivityRaw", "Can't find style.", e);
        }

        // Starts at zoom 12 over the default location, before any device location is known.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDefaultLocation, 12.0f));
        //keep the camera inside the service area
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // These two corners span the rectangle the camera target may not leave.
        boundsBuilder.include(new LatLng(40.706441, -96.581554));
        boundsBuilder.include(new LatLng(40.900986, -96.816171));
        mMap.setLatLngBoundsForCameraTarget(boundsBuilder.build());
        // Zoom is capped at 20 and rotation gestures are off, which keeps the map north-up.
        mMap.setMaxZoomPreference(20.0f);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnInfoWindowLongClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // The blue dot and button need the permission at this moment. A later grant turns them on
        // in onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }else{
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false keeps the button's default behaviour of centring on the device,
                // after this zoom to DEFAULT_ZOOM.
                if(mLastKnownLocation != null){
                    currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, DEFAULT_ZOOM));
                }
                return false;
            }
        });

        // These steps need mMap: the location request, the info window adapter, the route layers
        // (whose response then loads shelters) and the first vehicle poll.
        getDeviceLocation();
        updateInfoWindowAdapter(mMap);
        mMap.setOnMapLoadedCallback(this);
        loadRouteLayers();
        showBusPosition();

        //store the collected vehicle layers after three hours
        if(storePosStatus == 1){
            // java.util.Timer runs this on its own background thread after DELAYTIMEFORROUTES, which
            // is three hours; storePosStatus is set to 0 before storing.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    storePosStatus = 0;
                    store(vehCollectedLayers);
                }
            }, DELAYTIMEFORROUTES);
        }

        // Both circles start hidden at the default location. showRoute, goStation and the vehicle
        // response move them to the selected shelter.
        CircleOptions circleOptions = new CircleOptions().center(new LatLng(40.816074, -96.68734)).radius(100.0)
                .fillColor(0x440078D7).strokeColor(Color.parseColor("#1e90ff")).strokeWidth(2.0f);
        CircleOptions smallCircleOptions = new CircleOptions().center(new LatLng(40.816074, -96.68734)).radius(20.0)
                .fillColor(0x440078D7).strokeColor(Color.parseColor("#1e90ff")).strokeWidth(1.0f);
        blueCircle = mMap.addCircle(circleOptions);
        smallBlueCircle = mMap.addCircle(smallCircleOptions);
        blueCircle.setVisible(false);
        smallBlueCircle.setVisible(false);
    }

    private void setUpAlarm(float gap, int selectedRouteForAlarmIn, LatLng alertLocIn, String msgIn){
        if(mMap == null) return;


        // When the service is bound, "nc" keeps it bound while the old alarm is cleared. Otherwise
        // the alarm is cleared and the service is started and bound.
        if(mBound && mService != null){//cancel the alarm if it was running before
            cancelAlarm("nc");
        }else{
            cancelAlarm("");
            startLocalServiceAndBind();
        }
        // bindService returns before mConnection receives the binder, so mService may still be
        // null right after this line.
        startLocalServiceAndBind();
        selectedRouteForAlarm = selectedRouteForAlarmIn;
        // Gap in seconds: heads-up, plus walking, plus 10. The vehicle loop alerts once the
        // nearest bus is within totalGap × busSpeed metres; for example, 70 s gives 490 m. Because
        // it is set before showRoute, showRoute keeps selectedRouteForAlarm and the alarm title.
        totalGap = gap;//read by onPause

        toastAMessage(msgIn, Toast.LENGTH_LONG);
        setTitle("Alarm Enabled");
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(ALARMC);//alarm color when alarm is enabled

        //setup markers and polylines
        setUpAlertEnabledMarker(selectedRouteForAlarmIn, alertLocIn);
        showRoute(selectedRouteForAlarmIn);
    }

    /**
     * Places both icons of each route at the first point of its polyline. The markers are not
     * stored, so nothing later moves or removes them.
     */
    private void showUnRealBuses(){
        for(Route element : routeLayers){
            int routeNumber = element.getRoutN();
            mMap.addMarker( updateIcon(routeNumber)[0].position(element.getThisPoly().getPoints().get(0)).visible(true) );
            mMap.addMarker( updateIcon(routeNumber)[1].position(element.getThisPoly().getPoints().get(0)).visible(true) );
        }
    }

    private void updateIconForSettings(){
        if(buses == null) return;
        if(buses.size() == 0) return;
        // Rebuilds both markers of every bus from the current icon settings, then applies
        // visibility again: only the drawer route when one is chosen, otherwise nine random buses.
        for(Vehicle eachVeh: buses){
            int routeNumberOfThisVehicle = eachVeh.getRouteN();
            eachVeh.setMarkerOptionsStationary(updateIcon(routeNumberOfThisVehicle)[0]);
            eachVeh.setMarkerOptionsRot(updateIcon(routeNumberOfThisVehicle)[1], busIconSize);
        }
        //if bus icons are changed while a bus route is shown~ then update them too
        if(selectedRouteFromDrawer > 0){
            showRoute(selectedRouteFromDrawer);
        }else{
            // Shuffling before taking the first nine shows a different random set of up to nine
            // buses each time. Buses on route 0 stay hidden.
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
    }

    /**
     * Returns to the all-routes view. It clears the shelter selection and nearby highlights, keeps
     * the alarm route while an alarm is armed, hides all route lines and shelters, and shows up to
     * nine random buses.
     */
    private void showAll(){

        if(closestShelterIndex != -1) closestShelterIndex = -1;
        // Uses the circles created in onMapReady.
        blueCircle.setVisible(false);
        smallBlueCircle.setVisible(false);
        hideNearbyRoutes();
        if(totalGap ==0) selectedRouteForAlarm = -1;
        // showBusStop matters to checkCameraZoom only while a route is selected; showRoute sets it
        // back to true.
        showBusStop = false;
        selectedRouteFromDrawer = -1;
        if(totalGap ==0) {
            setTitle("Relax");
            toolbar.setTitleTextColor(Color.WHITE);
        }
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

    /**
     * The adapter reads fontSizeI each time it draws. This is called again when font_size changes.
     */
    private void updateInfoWindowAdapter(GoogleMap map){
        myCustomInfoWindowAdapter = new MyCustomInfoWindowAdapter(MapsActivity.this);
        //Sets an infowindowadapter to be used when infowindows are shown for markers.
        map.setInfoWindowAdapter(myCustomInfoWindowAdapter);
    }

    /**
     * Removing before posting keeps a single pending vehicle post, so a rate change does not start
     * a second loop.
     */
    private void updateHandlerForVeh(){
        handlerForVeh.removeCallbacks(runnableForVeh);
        handlerForVeh.postDelayed(runnableForVeh, delayForVeh);
    }

    /**
     * Seeds one placeholder Route per allPointsMap entry, with colors but no points, then requests
     * the server's route layers and appends the routes not already present. routeLayers,
     * routeNumArrayList and groupedSheltersLoc grow together, so position k means the same route
     * in all three.
     */
    private void loadRouteLayers(){

        if(routeLayers == null){
            routeLayers = new ArrayList<Route>();
        }
        routeLayers.clear();
        routeNumArrayList.clear();
        groupedSheltersLoc.clear();

        for(int i =0; i < allPointsMap.length; i++){

            // Colors become six hex digits without #, because the mask drops the alpha byte.
            // SOUTH13TH (127, 89, 121) gives 7F5979.
            String routeColor = String.format("%06X", (0xffffff & STARTRANROUTECOLORS[i]));
            String vehColor = String.format("%06X", (0xffffff & RETROROUTECOLORS[i]));

            if(isSimpleColorMode) routeColor = simpleRouteColor;

            routeLayers.add(new Route(i, allPointsMap[i], String.format("Route %d", allPointsMap[i]), routeColor, vehColor, null, mMap, getApplicationContext()));
            routeNumArrayList.add(allPointsMap[i]);
            groupedSheltersLoc.add(new ArrayList<LatLng>());
        }
        // Shares the shelter queue. The response loads shelters through showBusStops, which needs
        // routeLayers to be non-empty.
        RequestQueue queueResponseRouteLayer = queueResponseBStops;
        String myURL = "http://getonboard.lincoln.ne.gov/packet/json/routelayer?";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, myURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject jobject;
                try {
                    JSONArray jarray = response.getJSONArray("RouteLayerArray");
                    // A response with 19 or fewer layers is not parsed, but showBusStops still
                    // runs after it.
                    if(jarray.length() > 19){
                        for(int i =0; i < jarray.length(); i++){
                            JSONObject jV = jarray.getJSONObject(i).getJSONObject("RouteLayer");
                            //skip routes that have no logNum
                            int logNum = 0;
                            // Layers without LogNum are skipped, and only LogNum values from 1 to
                            // 60 count as routes.
                            try{
                                logNum = jV.getInt("LogNum");
                            }catch (Exception e){
                                continue;
                            }
                            //only get runner line routes
                            if(logNum > 60) continue;
                            if(logNum < 1) continue;

                            String name = jV.getString("Name");
                            int routeID = jV.getInt("RouteID");
                            String routeCol = jV.getString("ColorRoute");
                            if(isSimpleColorMode) routeCol = simpleRouteColor;

                            String vehCol = jV.getString("ColorVeh");


                            JSONArray layerArray = jV.getJSONArray("LayerArray");
                            if(layerArray == null || layerArray.length() == 0) continue;
                            // Only the first layer's coordinate list is used for the route.
                            JSONArray coordArray = layerArray.getJSONObject(0).getJSONObject("Layer").getJSONArray("CoordArray");
                            ArrayList<LatLng> list = new ArrayList<LatLng>();

                            //avoid adding the same route twice
                            Boolean alreadyThere = false;
                            // A route already present, such as a placeholder from allPointsMap,
                            // only takes the server's color and route id; its points are not
                            // replaced.
                            for(Route element : routeLayers){
                                if(logNum == element.getRoutN()){
                                    alreadyThere = true;
                                    element.setInitialRouteColor(routeCol);
                                    element.setRouteID(routeID);
                                    break;
                                }
                            }

                            if(alreadyThere) continue;
                            for (int i2=0; i2 < coordArray.length(); i2++) {
                                jobject = coordArray.getJSONObject(i2).getJSONObject("Coordinate");
                                // Coordinates arrive scaled by 100000, so a Latitude of 4081607
                                // becomes 40.81607 degrees.
                                double latitude = jobject.getDouble("Latitude")/100000;
                                double longitude = jobject.getDouble("Longitude");
                                list.add(new LatLng(latitude, longitude/100000));
                            }
                            // New routes keep the server's RouteID, and a matching empty shelter
                            // group keeps the three lists aligned.
                            routeLayers.add(new Route(routeID, logNum, name, routeCol, vehCol, list, mMap, getApplicationContext()));
                            routeNumArrayList.add(logNum);
                            groupedSheltersLoc.add(new ArrayList<LatLng>());
                        }
                    }
                    // Shelters are requested after the routes, so route groups exist when shelters
                    // are sorted into them.
                    showBusStops();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Failures are dropped. The placeholder routes remain, and shelters then load through
            // the 60 s shelter loop.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(this);
        queueResponseRouteLayer.add(request);

    }

    /*
     * Requests the current vehicle data, updates or adds bus markers and
     * manages the alarm state for the route the user selected.
     */
    private void showBusPosition(){
        // if mMap is null, return
        if (mMap == null) return;
        // focusedRouteBuses is rebuilt from this response, so it is cleared before the request
        // goes out.
        focusedRouteBuses.clear();
        // Advances the badge refresh counter, which is reset at the end of this method.
        secondForBadgeNumber ++;
        // use system time
        long currentTime = System.currentTimeMillis();
        // URL for vehicle router
        vehUrl.setLength(0);
        // The current time in the query makes each request URL different.
        vehUrl.append("http://getonboard.lincoln.ne.gov");
        vehUrl.append("/packet/json/vehicle?");
        vehUrl.append("&lastVehicleHttpRequestTime=");
        vehUrl.append(currentTime);
        vehUrl.append("&forceUpdate=true");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, vehUrl.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject vehicles) {
                        // Any response stops the offline animation and resets the failure count.
                        playAnimation(false);
                        nOfAToConnect = 0;
                        try {
                            boolean isFirstRound = false;

                            // nOfAttempts counts consecutive responses that arrive while no bus is
                            // known. The eleventh such response cancels the alarm and is dropped.
                            // The notice appears on the second one, when the count is 1.
                            if (nOfAttempts >= 10) {
                                nOfAttempts = 0;

                                cancelAlarm("Unsuccessful attempts");
                                return;
                            }else {
                                if (buses.size() == 0) {
                                    if (nOfAttempts == 1) {
                                        toastAMessage("Successfully Connected to the server, but no bus is operating! will try to find if any", Toast.LENGTH_LONG);
                                    }
                                    nOfAttempts++;
                                    // isFirstRound marks a rebuild round: every vehicle in this response
                                    // is added fresh instead of being matched against existing
                                    // buses.
                                    isFirstRound = true;
                                } else {
                                    // Buses are known, so the empty-round count restarts.
                                    nOfAttempts = 0;
                                }
                            }

                            // Both calendars are reused for every vehicle in the loop.
                            Calendar firstArrivalCal = Calendar.getInstance();
                            Calendar secondArrivalCal = Calendar.getInstance();

                            JSONArray vehicleArray = vehicles.getJSONArray("VehicleArray");
                            for (int i = 0; i < vehicleArray.length(); i++) {
                                JSONObject obj = vehicleArray.getJSONObject(i).getJSONObject("vehicle");
                                JSONObject clLocation;
                                JSONObject preArrive;
                                int routeN;

                                String arrivalPreTime = "";

                                // Vehicles without a location block, predictions or route are
                                // skipped. A missing field anywhere else throws to the outer catch
                                // and drops the rest of the array.
                                try {
                                    clLocation = obj.getJSONObject("CVLocation");
                                    preArrive = obj.getJSONObject("PredictionTimes");
                                    routeN = obj.getInt("routeID");
                                } catch (Exception e) {
                                    continue; // location is not available
                                }

                                // Positions arrive scaled by 100000 and become degrees for LatLng.
                                int vid = clLocation.getInt("vehicleID");
                                double vlat = clLocation.getDouble("latitude") / 100000;
                                double vlng = clLocation.getDouble("longitude") / 100000;
                                float vangle = (float) clLocation.getDouble("angle");
                                // oos marks a vehicle out of service. Together with route 0 or a
                                // route above 100, it removes a known bus below.
                                boolean vstate = obj.getBoolean("oos");
                                clLocation.getDouble("speed");

                                // Prediction keys are read in the object's iteration order, and
                                // each is removed after it is read, so preTimeArrayVeh holds the
                                // times in that order.
                                Iterator<String> arrivals = preArrive.keys();
                                preTimeArrayVeh.clear();
                                while (arrivals.hasNext()) {
                                    String currentKey = arrivals.next();
                                    long arrivTime = preArrive.getLong(currentKey);
                                    preTimeArrayVeh.add( arrivTime );
                                    // then clear from Json object
                                    arrivals.remove();
                                }

                                // Exactly two predictions give the snippet its first and second
                                // arrival lines, without zero padding, so 9:07:04 on March 5 reads
                                // 3/5 9:7:4. Any other count leaves the snippet empty.
                                if (preTimeArrayVeh.size() == 2) {
                                    firstArrivalCal.setTime(new Date(preTimeArrayVeh.get(0)));
                                    // first arrival time
                                    int month = firstArrivalCal.get(Calendar.MONTH) + 1;
                                    int day = firstArrivalCal.get(Calendar.DAY_OF_MONTH);
                                    int hour = firstArrivalCal.get(Calendar.HOUR_OF_DAY);
                                    int minute = firstArrivalCal.get(Calendar.MINUTE);
                                    int second = firstArrivalCal.get(Calendar.SECOND);
                                    String fArrivalTime = String.format("%d/%d %d:%d:%d",month, day, hour, minute, second);
                                    // second arrival time
                                    secondArrivalCal.setTime(new Date(preTimeArrayVeh.get(1)));
                                    month = secondArrivalCal.get(Calendar.MONTH) + 1;
                                    day = secondArrivalCal.get(Calendar.DAY_OF_MONTH);
                                    hour = secondArrivalCal.get(Calendar.HOUR_OF_DAY);
                                    minute = secondArrivalCal.get(Calendar.MINUTE);
                                    second = secondArrivalCal.get(Calendar.SECOND);
                                    String sArrivalTime = String.format("%d/%d %d:%d:%d",month, day, hour, minute, second);

                                    arrivalPreTime = String.format("%d\nfirst arrival time: %s\nsecond arrival time: %s",
                                            routeN, fArrivalTime, sArrivalTime);
                                }
                                String title = String.format("Route %d, V id: %d", routeN, vid);

                                // On a rebuild round addVehicle filters routes and out-of-service
                                // buses itself and returns null for them, which skips the rest of
                                // this vehicle.
                                if (isFirstRound) {
                                    Vehicle v = addVehicle(vid, new LatLng(vlat, vlng), vangle, routeN, title, arrivalPreTime, vstate);
                                    if (v == null) continue;
                                    v.getMarkerStationary().setAnchor(0.5f, 0.5f);
                                    v.getMarkerRot().setRotation(vangle);
                                } else {
                                    boolean isItNew = true;
                                    Vehicle v = null;
                                    // Removing px from buses inside this for-each loop is followed
                                    // straight away by the break below, so iteration never
                                    // continues over the changed list.
                                    for (Vehicle px : buses) {
                                        // Known buses are matched by vehicle id.
                                        if (px.getVID() == vid) {
                                            isItNew = false;
                                            // An out-of-service bus on route 0 or above 100 is
                                            // removed with its markers. If it served the armed
                                            // route, every alarm distance goes back to 300000 and
                                            // closestVehIndex to -11, so the nearest bus is
                                            // measured afresh.
                                            if (vstate && ((routeN > 100) || (routeN == 0))) {
                                                if (px.getRouteN() > 0) {
                                                    toastAMessage(String.format("A bus on route %d stopped operating!", px.getRouteN()), Toast.LENGTH_SHORT);
                                                }
                                                if (totalGap > 0 && selectedRouteForAlarm == px.getRouteN()) {
                                                    if (px.getRouteN() > 0) {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus stopped operating on route %d", px.getRouteN()), "Stopped operating on the route you had alarm for!");
                                                    } else {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus stopped operating"), "One bus stopped operating on the route you had alarm for!");
                                                    }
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

                                                if (px.getMarkerRot() != null && px.getMarkerStationary() != null) {
                                                    px.getMarkerRot().setVisible(false);
                                                    px.getMarkerStationary().setVisible(false);
                                                    px.getMarkerStationary().remove();
                                                    px.getMarkerRot().remove();
                                                }

                                                buses.remove(px);
                                                updateBadgeNumbers();
                                            } else {
                                                // v keeps the matched bus for the position and
                                                // rotation update below.
                                                v = px; // assign it for updating other stuffs later
                                                int oldRouteN = px.getRouteN();
                                                // A route change rebuilds the icons in the new
                                                // route's colors and applies the drawer filter. If
                                                // the old route was the alarm route, the alarm
                                                // distances reset as they do for a removed bus.
                                                if (oldRouteN != routeN) {
                                                    toastAMessage(String.format("A bus on route %d changed its operating route to %d", oldRouteN, routeN), Toast.LENGTH_SHORT);
                                                    px.setRouteN(routeN);
                                                    px.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                                    px.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                                    if (routeN == selectedRouteFromDrawer) {
                                                        if (busIconSize == 18) {
                                                            px.getMarkerRot().setVisible(true);
                                                        }
                                                        px.getMarkerStationary().setVisible(true);
                                                        px.updatePng(getApplicationContext());
                                                    } else if (selectedRouteFromDrawer != -1) {
                                                        px.getMarkerRot().setVisible(false);
                                                        px.getMarkerStationary().setVisible(false);
                                                    }

                                                    if (totalGap > 0 && selectedRouteForAlarm == oldRouteN) {
                                                        createNotification(alertEnabledMarkerOnes, String.format(":( Bus operating on route %d", oldRouteN), "Changed its route, and stopped operating on the route you had alarm for!");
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
                                                    // A bus staying on the armed route joins
                                                    // focusedRouteBuses, and the no-bus counter
                                                    // restarts.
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
                                        // Reached for unknown ids that are in service on routes 1
                                        // to 99; the new bus starts hidden.
                                        v = addVehicle(vid, new LatLng(vlat, vlng), vangle, routeN, title, arrivalPreTime, vstate);
                                        if (v == null) continue;
                                        toastAMessage(String.format("A new bus just started operating on route %d", routeN), Toast.LENGTH_SHORT);
                                        // A new bus on the armed route resets the alarm distances
                                        // and joins focusedRouteBuses at once.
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
                                            // With a route selected, a new bus on another route,
                                            // or on a route other than the alarm route, stays
                                            // hidden.
                                            if (v.getRouteN() != selectedRouteFromDrawer) {
                                                v.getMarkerStationary().setVisible(false);
                                                v.getMarkerRot().setVisible(false);
                                            } else if (selectedRouteForAlarm > 0 && v.getRouteN() != selectedRouteForAlarm) {
                                                v.getMarkerStationary().setVisible(false);
                                                v.getMarkerRot().setVisible(false);
                                            }
                                        }

                                        // Builds the markers if the new vehicle has none.
                                        if (v.getMarkerStationary() == null) {
                                            v.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                            v.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                        }
                                        v.getMarkerStationary().setAnchor(0.5f, 0.5f);
                                        if (v.getMarkerStationary().isVisible()) {
                                            // The rotation is animated only for a visible marker;
                                            // the angle is stored either way.
                                            v.animateMarkerRotation((int) vangle, SystemClock.uptimeMillis(), getApplicationContext(), busIconSize);
                                        }
                                        v.setAngle(vangle);
                                        if (busIconSize == 18) {
                                            v.getMarkerRot().setRotation(vangle);
                                        }

                                        updateBadgeNumbers();
                                    }

                                    // Vehicles that were neither matched nor added, such as
                                    // removed ones, stop here.
                                    if (v == null) continue;

                                    if (v.getMarkerStationary() == null) {
                                        v.setMarkerOptionsStationary(updateIcon(routeN)[0]);
                                        v.setMarkerOptionsRot(updateIcon(routeN)[1], busIconSize);
                                    }
                                    // Title and snippet refresh on every poll, so arrival
                                    // predictions stay current.
                                    v.getMarkerStationary().setTitle(title);
                                    v.getMarkerStationary().setSnippet(arrivalPreTime);
                                    // 1) if the marker is shown on map, we need to update its rotation ...
                                    if (v.getMarkerStationary().isVisible()) {
                                        // case of large icons
                                        if (busIconSize == 24) {
                                           // Size 24 redraws a rotated image through
                                           // animateMarkerRotation. Other sizes rotate the
                                           // direction marker.
                                           v.animateMarkerRotation((int) vangle, SystemClock.uptimeMillis(), getApplicationContext(), busIconSize);
                                        } else v.getMarkerRot().setRotation(vangle);
                                    }
                                    v.setAngle(vangle);
                                    // 2) set position of marker
                                    LatLng previousPos = v.getVPos();
                                    // The new position is always stored. Only a move over
                                    // MINUPDATEDISP keeps the previous one as OldVPos, which the
                                    // alarm distance and heading checks compare against.
                                    LatLng currentPos = new LatLng(vlat, vlng);
                                    double distanceMoved = SphericalUtil.computeDistanceBetween(previousPos, currentPos);
                                    v.setVPos(currentPos);
                                    if (distanceMoved > MINUPDATEDISP) {

                                        // keep old values for using handler to animate them
                                        v.setOldVPos(previousPos);
                                        if (storePosStatus != 0){
                                            storePos(v);
                                        }
                                        // Above 400 m the marker jumps with a 1 ms animation;
                                        // shorter moves glide over animationDuration, 3000 ms.
                                        if (distanceMoved > 400) {
                                            v.animateMarker(currentPos, SystemClock.uptimeMillis(), 1, busIconSize);
                                        }else{
                                            v.animateMarker(currentPos, SystemClock.uptimeMillis(), animationDuration, busIconSize);
                                        }
                                    }
                                }
                            }

                            // After a rebuild round, up to nine random buses are shown, as in
                            // showAll.
                            if ((buses.size() > 0) && isFirstRound){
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
                                // With an armed alarm, distances update and the nearest focused
                                // bus decides when to alert. With no focused bus, a miss is
                                // counted instead.
                                if (focusedRouteBuses.size() > 0) {
                                    // find the route object for the focused object
                                    Route alarmRoute = null;
                                    // Finds the alarm route's layer for the distance estimate.
                                    // Without it the alarm cannot be measured, so a notification
                                    // reports the error.
                                    for (Route route : routeLayers) {
                                           if (route.getRoutN() == selectedRouteForAlarm) {
                                            alarmRoute = route;
                                            break;
                                        }
                                    }

                                        if (alarmRoute!=null){
                                           // calculate the distance of the bus from marker
                                           for (Vehicle v : focusedRouteBuses) {
                                                    // The distance along the route is recomputed only
                                                    // after a move of over 40 m, so a stopped bus keeps
                                                    // its last estimate.
                                                    if (SphericalUtil.computeDistanceBetween(v.getOldVPos(), v.getVPos()) > MINUPDATEDISP){
                                                        v.setDistanceToMarker(alarmRoute.estimateDistance(v.getVPos(), alertEnabledMarkerOnes.getPosition(), v.getOldVPos()));
                                                    }
                                            }
                                        } else {
                                            createNotification(alertEnabledMarkerOnes, "Error!!", "No route object for the alarm you set up!!");
                                            return ;
                                        }

                                        // Sorts nearest first. The difference is cast to int, so
                                        // distances less than 1 m apart compare equal.
                                        Collections.sort(focusedRouteBuses, new Comparator<Vehicle>() {
                                            @Override
                                            public int compare(Vehicle o1, Vehicle o2) {
                                                return (int) (o1.getDistanceToMarker() - o2.getDistanceToMarker());
                                            }
                                        });
                                        boolean setSortedIndex = false;
                                        // minDist1 follows the nearest bus. A smaller distance
                                        // updates the info window and the always-on notification;
                                        // a larger one is copied in without them, so a bus moving
                                        // away raises it.
                                        double focusedBusDist = focusedRouteBuses.get(0).getDistanceToMarker(); // get first
                                        if (focusedBusDist < minDist1) {
                                            // it has to get lower and lower ...
                                            updateInfoWindow(focusedRouteBuses.get(0), focusedBusDist);
                                            Vehicle closestV = focusedRouteBuses.get(0);
                                            setSortedIndex = true;
                                            minDist1 = focusedBusDist;
                                            updateAlwaysOnNotification(false);
                                            // Range in metres for the gap; for example, 70 s × 7
                                            // m/s gives 490 m.
                                            double range = totalGap * busSpeed;
                                            // The passing flag stops a bus already inside the
                                            // range from alerting on every poll. Leaving the range
                                            // clears the flag and resets both distances.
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

                                        // The second-nearest bus only feeds minDist2 for the "Next
                                        // in" part of the notification. With a single bus,
                                        // minDist2 goes back to 300000.
                                        if (focusedRouteBuses.size() > 1) {
                                            focusedBusDist = focusedRouteBuses.get(1).getDistanceToMarker();
                                            if (focusedBusDist < minDist2) {
                                                minDist2 = focusedBusDist;
                                                if (setSortedIndex == false) updateAlwaysOnNotification(false);
                                            } else {
                                                if (focusedBusDist > minDist2) minDist2 = focusedBusDist;
                                            }
                                        } else {
                                            minDist2 = 300000.0;
                                        }
                                } else {
                                    // More than 10 consecutive polls without a bus on the alarm
                                    // route cancel the alarm. The counter restarts when a bus
                                    // appears.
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
                                // With no alarm but a route chosen, the first poll finds the
                                // shelter nearest the device. Later polls estimate the time for
                                // the nearest approaching bus to reach it.
                                if (mLastKnownLocation!=null) currentLocation = new LatLng( mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                                if (closestIndexInCurrentBSLocation == -1) {
                                    //update closest shelter location
                                    if (currentLocation!= null) {
                                        // Route positions come from routeNumArrayList, which must
                                        // contain the drawer route.
                                        Route useRoute = routeLayers.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        currentBSLocation = groupedSheltersLoc.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        // getCPIndices()[0] is the nearest route-point index.
                                        // Shelters and the device are compared by these indices,
                                        // not by metres.
                                        int shelterPointIndex = useRoute.getCPIndices(currentLocation)[0];
                                        closestShelterIndex = shelterPointIndex;//only for determining the first closest bus stop when a route is selected
                                        groupedSheltersLocIndices.clear();
                                        // generate indices for these shelters on this route among curve points
                                        for (LatLng point : currentBSLocation) {
                                            groupedSheltersLocIndices.add(useRoute.getCPIndices(point)[0]);
                                        }

                                        // closestShelterIndex == -1 => there is no close shelter
                                        if (closestShelterIndex >= 0 && currentBSLocation.size() > 0 && groupedSheltersLoc.size() > 0){
                                            // Picks the shelter whose route index is closest to
                                            // the device's; 100000 serves as "no candidate yet".
                                            int minGap = 100000;
                                            closestIndexInCurrentBSLocation = -1;
                                            for (int i :groupedSheltersLocIndices ){
                                                if (Math.abs(closestShelterIndex-i)<minGap){
                                                    minGap = Math.abs(closestShelterIndex-i);
                                                    closestIndexInCurrentBSLocation = i;
                                                }
                                            }
                                            // draw a circle for nearby place
                                            if (closestIndexInCurrentBSLocation >=0) {
                                                // indexOf maps the chosen route index back to a
                                                // shelter in currentBSLocation. When two shelters
                                                // share an index, the first one is used.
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
                                        // The circles are redrawn at the selected shelter on every
                                        // poll.
                                        int place = groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation);
                                        LatLng tempLatLng = currentBSLocation.get(place);
                                        blueCircle.setVisible(true);
                                        blueCircle.setCenter(tempLatLng);
                                        smallBlueCircle.setVisible(true);
                                        smallBlueCircle.setCenter(tempLatLng);
                                        // search for route between all buses
                                        Route tempRoute = routeLayers.get(routeNumArrayList.indexOf(selectedRouteFromDrawer));
                                        // 100000 m means no approaching bus has been found yet.
                                        float min_dist = 100000;
                                        for ( Vehicle tempVeh :buses) {
                                            if (tempVeh.getRouteN() == selectedRouteFromDrawer) {
                                                // getCPIndices may return several candidate points.
                                                // The loop takes the first one whose segment heading
                                                // agrees with the bus's movement.
                                                int []vehIndices = tempRoute.getCPIndices(tempVeh.getVPos());
                                                // find out if vehicle is moving forward to the bus stop or backward?

                                                int noCP = tempRoute.getpRouteP().size();
                                                for (int i= 0; i <vehIndices.length; i++ ){
                                                    double segmentHeading = 0;
                                                    // A segment runs from the previous route point to
                                                    // this one. Index 0 uses the last point as its
                                                    // predecessor, which treats the route as a loop.
                                                    if (vehIndices[i] == 0) {
                                                        segmentHeading = SphericalUtil.computeHeading(tempRoute.getpRouteP().get(noCP - 1), tempRoute.getpRouteP().get(vehIndices[i]));
                                                    }else {
                                                        segmentHeading = SphericalUtil.computeHeading(tempRoute.getpRouteP().get(vehIndices[i] - 1), tempRoute.getpRouteP().get(vehIndices[i]));
                                                    }

                                                    // The bus's movement heading runs from OldVPos to
                                                    // VPos. Both headings are shifted into the range 0
                                                    // to 360.
                                                    double heading = SphericalUtil.computeHeading(tempVeh.getOldVPos(), tempVeh.getVPos());
                                                    if (segmentHeading < 0) segmentHeading +=360;
                                                    if (heading < 0) heading +=360;
                                                    // For example, a segment at 350° and a bus heading
                                                    // 10° differ by 340°, which is above 270, so the bus
                                                    // counts as travelling along this segment.
                                                    double headingChange = (segmentHeading-heading) > 0 ? (segmentHeading-heading) : (heading-segmentHeading) ;

                                                    if ( (headingChange < 90.00) || ( headingChange > 270) ){ // if heading difference is more than 90 degrees, means it is not in this lane then >> ignore
                                                        // then the statement is true for this one
                                                        float tempDistance;
                                                        // if the vehicle index on this route is a larger number
                                                        if (vehIndices[i] > closestIndexInCurrentBSLocation){
                                                            // Route points are counted forward around the loop.
                                                            // With 200 points, a bus at 150 and a shelter at 20
                                                            // are 200 − 130 = 70 segments apart, while a bus at
                                                            // 10 is 10 segments away. Segments times
                                                            // getEachSegmentLength gives metres.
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
                                        // Shown only when some bus qualified and min_shelter_dist
                                        // is under 1500. For example, 700 m at 7 m/s is 100 s,
                                        // shown as 1:40 min:sec.
                                        if (min_dist!=100000 && min_shelter_dist < 1500){
                                            long timeToArrive = (long) (min_dist / busSpeed);

                                           String arrivalTime = (int) timeToArrive / 60 + ":" + ((timeToArrive%60 < 10) ?  "0" + timeToArrive%60 : timeToArrive%60) + " min:sec";
                                            toolbar.setTitle(arrivalTime);
                                        }
                                    }
                                }
                            }

                            // update badge numbers on the first round or when the counter reaches 2
                            if (isFirstRound || (secondForBadgeNumber == 2)) updateBadgeNumbers();
                            // The app's cache directory is emptied after every vehicle response.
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
                        // The first failure in a run starts the loading animation.
                        if (nOfAToConnect == 0) {
                            playAnimation(true);
                        }
                        nOfAToConnect++;
                        // Every fifth consecutive failure cancels an armed alarm, or toasts, and
                        // resets the count. Every second such round also shows the exit dialog, so
                        // 5 failures toast and 10 show the dialog.
                        if (nOfAToConnect > 4) {
                            if (totalGap > 0) {
                                cancelAlarm("The public server is unreachable!! Your alarm is cancelled");
                            } else {
                                toastAMessage("The public server is unreachable!!", Toast.LENGTH_SHORT);
                            }
                            nOfAToConnect = 0;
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
        // The tag lets all vehicle requests be cancelled together.
        request.setTag("vehicleTag");
        queueResponseVehicle.add(request);
        // reset the counter so the badge numbers get refreshed again
        if (secondForBadgeNumber > (40000/delayForVeh)) secondForBadgeNumber = -1;
    }

    //endregion

    //region Region1. Warning Dialog, BusStops

    /*
     * asks the user whether to exit the application when the server is unreachable
     */
    private void showWarningDialog()
    {
        // A dialog already on screen is not shown a second time.
        if (warningDialog != null && warningDialog.isShowing())
        {
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MapsActivity.this);
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Yes cancels the alarm in both the service and the activity, then ends the task.
                // No leaves polling running.
                if (mService!=null && mBound)
                {
                    mService.cancelAlarm("",false);
                }
                cancelAlarm("");
                finishAndRemoveTask();

            }
        });
        alertBuilder.setNegativeButton("No, keep trying", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        alertBuilder.setMessage("http://getonboard.lincoln.ne.gov/ is unreachable! Do you want to exit the " +
                "application?");
        warningDialog = alertBuilder.create();
        // Skipped while the activity is finishing, when its window may already be gone.
        if (!isFinishing())
        {
            warningDialog.show();
        }
    }

    /*
     * collects the positions of the given vehicle into its sampling layer. On the first call the layers
     * are created for all buses.
     */
    private void storePos(Vehicle loadVeh)
    {
        // On the first call it creates one sampling layer per known bus without adding a point.
        // Later calls add the bus position to the layer whose route id equals the vehicle id,
        // provided that layer's sampling status is 2.
        if (vehCollectedLayers == null)
        {
            vehCollectedLayers = new ArrayList<>();
        }
        //first time initialize all layers.
        if (vehCollectedLayers.size() == 0)
        {
            if (buses == null || buses.size() == 0)
            {
                return;
            }
            for (Vehicle b : buses)
            {
                vehCollectedLayers.add(new Route(b.getVID(), b.getRouteN(), "R" + b.getRouteN(), "0000ff", "000000", new
                        ArrayList<LatLng>(), 2, mMap,getApplicationContext()));
            }
        }
        else
        {
            //layers were already initialized. now the coordinates are added to these pre-defined layers.
            for (Route route : vehCollectedLayers)
            {
                //when the layer of the vehicle is found, its sampling status is 2 (enabled) and its coordinates arraylist is not
                //null.
                if (route.getRouteID() == loadVeh.getVID() && route.getSamplingStatus() == 2 && route.getCoords() != null)
                {
                    //note that the coordinates will be stored in temporary list first and eventually, the temporary list will be set as the
                    //coordinates of the current route.
                    ArrayList<LatLng> tempLL = new ArrayList<>(route.getCoords());
                    int len = tempLL.size();
                    // When a layer reaches five points, those points are recorded as its starting
                    // points.
                    if (len == 5)
                    {
                        route.setInitLatLng(tempLL);
                    }
                    if (len < 20)
                    {
                        tempLL.add(loadVeh.getVPos());
                        route.setCoords(tempLL);
                        Log.d("*****Point added*****", "R=" + route.getRoutN() + " , V id=" + loadVeh.getVID() + " tempsize=" + len);
                    }
                    else if (len >= 20)
                    {
                        route.setCoords(tempLL);
                        tempLL.add(loadVeh.getVPos());
                        Log.d("*****Point added*****", "R=" + route.getRoutN() + " , V id=" + loadVeh.getVID() + " tempsize=" + len);
                    }
                }
            }
        }
    }

    /**
     * Saves the sampled routes in the TinyDB storage, one string per route:
     * the first line holds the route number and every other line one "longitude,latitude" point.
     * The samples are also saved in kml format.
     */
    private void store(ArrayList<Route> routes)
    {
        //save every route sample as a single string, its points split by new lines
        ArrayList<String> routeSamples = new ArrayList<>();
        // Routes with no points are left out. Each kept route becomes one string: "Route=13", then
        // one line per point.
        for (Route r : routes)
        {

            if (r.getCoords().size() > 0)
            {
                String routeTemp = String.format("Route=%d\n", r.getRoutN());
                for (LatLng pnt : r.getCoords())
                {
                    // Locale.US keeps the decimal point a dot on any device, since a comma already
                    // separates longitude from latitude, as in -96.687340,40.816074.
                    routeTemp += String.format(Locale.US, "%.6f,%.6f\n", pnt.longitude, pnt.latitude);

                }
                routeSamples.add(routeTemp);
            }

        }

        tinyDB.putListString("sampledRoutes", routeSamples);
        //also save the routeSample in kml format!
        saveAsKmlFormat(routeSamples);
    }

    /*
     * save the collected samples of routes in kml format
     */
    private void saveAsKmlFormat(ArrayList<String> routeSamples)
    {
        /*split elements according to new lines*/
        ArrayList<String> kmlRoutes = new ArrayList<>();
        for (String rS : routeSamples)
        {
            // Entry 0 is the "Route=" header, used in the document name. Everything after the
            // first newline becomes the LineString coordinates.
            String[] splittedLineByNewLine = rS.split("\n");

            String messageHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                    "  <Document>\n" +
                    "    <name>route " + splittedLineByNewLine[0] + "</name>\n" +
                    "    <Style id=\"line-3949AB-1775-nodesc-normal\">\n" +
                    "      <LineStyle>\n" +
                    "        <color>ffab4939</color>\n" +
                    "        <width>1.775</width>\n" +
                    "      </LineStyle>\n" +
                    "      <BalloonStyle>\n" +
                    "        <text><![CDATA[<h3>$[name]</h3>]]></text>\n" +
                    "      </BalloonStyle>\n" +
                    "    </Style>\n" +
                    "    <Style id=\"line-3949AB-1775-nodesc-highlight\">\n" +
                    "      <LineStyle>\n" +
                    "        <color>ffab4939</color>\n" +
                    "        <width>2.6625</width>\n" +
                    "      </LineStyle>\n" +
                    "      <BalloonStyle>\n" +
                    "        <text><![CDATA[<h3>$[name]</h3>]]></text>\n" +
                    "      </BalloonStyle>\n" +
                    "    </Style>\n" +
                    "    <StyleMap id=\"line-3949AB-1775-nodesc\">\n" +
                    "      <Pair>\n" +
                    "        <key>normal</key>\n" +
                    "        <styleUrl>#line-3949AB-1775-nodesc-normal</styleUrl>\n" +
                    "      </Pair>\n" +
                    "      <Pair>\n" +
                    "        <key>highlight</key>\n" +
                    "        <styleUrl>#line-3949AB-1775-nodesc-highlight</styleUrl>\n" +
                    "      </Pair>\n" +
                    "    </StyleMap>\n" +
                    "    <Placemark>\n" +
                    "      <name>route13</name>\n" +
                    "      <styleUrl>#line-3949AB-1775-nodesc</styleUrl>\n" +
                    "      <LineString>\n" +
                    "        <tessellate>1</tessellate>\n" +
                    "        <coordinates>";

            String txtMsg = messageHeader + rS.substring(rS.indexOf('\n') + 1) + " </coordinates>\n" +
                    "      </LineString>\n" +
                    "    </Placemark>\n";
            // Every fifth step adds a point placemark from entry 2i of the split lines, so entries
            // 10, 20 and so on are used while 2i stays below the line count.
            for (int i = 1; i < splittedLineByNewLine.length / 2; i++)
            {
                if (i % 5 == 0)//add a point placemark every fifth step
                {
                    txtMsg += "<Placemark>\n" +
                            "    <name>" + i + "</name>\n" +
                            "    <description>Point</description>\n" +
                            "    <Point>\n" +
                            "      <coordinates>\n" +
                            splittedLineByNewLine[2 * i] + "\n" +
                            "</coordinates>\n" +
                            "    </Point>\n" +
                            "  </Placemark>";
                }
            }
            txtMsg += "  </Document>\n</kml>";


            kmlRoutes.add(txtMsg);
        }
        // Stored under kmlSampledRoutes, next to the plain samples.
        tinyDB.putListString("kmlSampledRoutes", kmlRoutes);

    }

    /*
     * adds a vehicle to the buses list
     */
    private Vehicle addVehicle(int id, LatLng currPos, float angle, int routeNum, String title, String snippet, boolean isStationary)
    {
        // Builds both markers at the bus position with title and snippet. Only in-service buses on
        // routes 1 to 99 are added to buses and iDofRV, hidden at first. Any other input returns
        // null, and callers skip that vehicle.
        MarkerOptions[] carMarkerOptions = updateIcon(routeNum);
        if (carMarkerOptions == null || carMarkerOptions.length != 2)
        {
            return null;
        }
        carMarkerOptions[0].position(currPos).title(title).snippet(snippet);
        carMarkerOptions[1].position(currPos).title(title).snippet(snippet);
        Vehicle tempVehicle = null;
        if (routeNum > 0 && routeNum < 100)
        {
            if(!isStationary)
            {
                tempVehicle = new Vehicle(id, currPos, angle, routeNum, carMarkerOptions[1], carMarkerOptions[0], isStationary, mMap);
                //the vehicle is hidden initially
                tempVehicle.getMarkerStationary().setVisible(false);
                tempVehicle.getMarkerRot().setVisible(false);
                buses.add(tempVehicle);
                iDofRV[0].add(id);
                iDofRV[1].add(routeNum);
            }
        }

        return tempVehicle;
    }

    //endregion Region 1
    //region Notification Setters

    /*
     * this function is invoked to run the following procedures when the alarm is triggered:
     * 1. increase the counter for the alarm
     * 2. update the always on notification with the arrival times of the alarm
     * 3. create a notification with the alarm marker.
     * 4. If the alarm is not persistent or the number of the counted alarms is greater than the number of requested alarms,
     * cancel the alarm and reset the always on notification
     */
    private void runAlarmProcedures(double nearestDist, double nextDist)
    {
        // For example, a persistent alarm with nAlarms 2 fires at counts 1, 2 and 3 and cancels
        // after the third. A non-persistent alarm cancels after the first.
        countAlarms += 1;
        String notifTitle = String.format("Heads up for route %d", selectedRouteForAlarm);
        updateAlwaysOnNotification(false);
        // The content text "time" selects the timed summary layout in createNotification.
        createNotification(alertEnabledMarkerOnes, notifTitle, "time");
        if (!persistentUpdate || countAlarms > nAlarms)
        {
            cancelAlarm("");
            updateAlwaysOnNotification(true);
        }
    }

    /**
     * @param m    the vehicle whose marker is updated
     * @param dist this is the distance remained to the pinpoint
     *             updates the content of the vehicle marker
     */
    private void updateInfoWindow(Vehicle m, double dist)
    {
        // For example, 2000 m gives 285 s, a title of 4:45 min:sec and 6560 ft, shown as 1.2
        // (mile). 500 m gives 1640 (ft).
        long secondsRemaining = (long) (dist / busSpeed);
        if (m != null)//avoid null pointer exception
        {
            String timeString = "";
            timeString += ((int) secondsRemaining / 60) + ":";
            long seconds = secondsRemaining % 60;
            timeString += (seconds < 10) ? ("0" + seconds) : (seconds);
            timeString += " min:sec";
            double disInFoot = dist * 3.28;
            if (disInFoot > 5280)//greater than 5280 feet(1 mile)
            {
                m.getMarkerStationary().setSnippet(String.format("%.1f", disInFoot / 5280) + " (mile) to the pinpoint");
            }
            else
            {
                m.getMarkerStationary().setSnippet(String.format("%.0f", disInFoot) + " (ft) to the pinpoint");
            }
            m.getMarkerStationary().setTitle(timeString);
            // The activity title shows the same countdown.
            setTitle(timeString);
            if (alertEnabledMarkerOnes != null)
            {
                //update the infoWindow if no alarm marker shows its own info window.
                boolean cond = !alertEnabledMarkerOnes.isInfoWindowShown();
                if (alertEnabledMarkerTens != null)
                {
                    cond = cond && !alertEnabledMarkerTens.isInfoWindowShown();
                }
                if (cond)
                {
                    m.getMarkerStationary().showInfoWindow();
                }
            }
        }
    }

    /**
     * Counts buses per routeNumberArray entry and writes each count to the drawer badge with
     * identifier index + 2. Buses on other routes are not counted. It needs the drawer built in
     * onResume.
     */
    private void updateBadgeNumbers()
    {
        // With no buses, the badges keep their previous values.
        if (buses == null) return;
        if (buses.size() == 0) return;
        for (int rN_I = 0; rN_I < routeNumberArray.length; rN_I++)
        {
            int cnt = 0;
            for (Vehicle v : buses)
            {
                if (routeNumberArray[rN_I] == v.getRouteN())
                {
                    cnt++;
                }
            }
            //build the string !
            String cntST = String.format("%d", cnt);
            //update the count!
            result.updateBadge(rN_I + 2, new StringHolder(cntST));
        }

    }

    //endregion

    //region Show Busstops
    private void showBusStops()
    {
        // Needs the map and at least one route, because shelters are grouped by route position.
        if (mMap == null)
        {
            return;
        }
        if (routeLayers.size() == 0)
        {
            return;
        }

        // True only while no shelter exists. The first response creates markers and route groups,
        // and later ones refresh snippets.
        loadShelters = shelters.size() == 0;
        shelterUrl.setLength(0);
        shelterUrl.append("http://getonboard.lincoln.ne.gov");
        shelterUrl.append("/packet/json/allshelters");

        JsonObjectRequest jsonShelterObjReq1 = new JsonObjectRequest(Request.Method.GET, shelterUrl.toString(),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            JSONArray shelterArray = response.getJSONArray("ShelterArray");
                            for (int i = 0; i < shelterArray.length(); i++)
                            {
                                JSONObject shlClass = shelterArray.getJSONObject(i);
                                JSONObject shelterObj = shlClass.getJSONObject("Shelter");
                                // routeLogNumbers lists the routes serving this shelter. Shelter
                                // keeps them for showRoute's filtering.
                                JSONArray routeJSONArray = shelterObj.getJSONArray("routeLogNumbers");
                                int[] routeArray=new int[routeJSONArray.length()];
                                for(int jIter=0;jIter<routeJSONArray.length();jIter++)
                                {
                                    routeArray[jIter]=routeJSONArray.getInt(jIter);
                                }
                                int shelterID = shelterObj.getInt("ShelterId");
                                String shelterTitle = shelterObj.getString("ShelterName");
                                // Scaled by 100000, like vehicle coordinates.
                                double shelterLat = shelterObj.getDouble("Latitude") / 100000.0;
                                double shelterLng = shelterObj.getDouble("Longitude") / 100000.0;
                                JSONObject depTimesJSONObj= shelterObj.getJSONObject("PredictionTimes");
                                // The same read-and-remove pass as for vehicles; exactly two
                                // predictions give the two-line snippet.
                                Iterator<String> depTimeItr=depTimesJSONObj.keys();
                                preTimeArray.clear();
                                while (depTimeItr.hasNext()) {
                                    String key = depTimeItr.next();
                                    preTimeArray.add(depTimesJSONObj.getLong(key));
                                    //now that we added the element, let's remove it!
                                    depTimeItr.remove();
                                }

                                String tmp=shelterTitle;
                                if(preTimeArray.size()==2)
                                {
                                    tmp = String.format("%s\nfirst arrival time: %s\nsecond arrival time: %s", shelterTitle,
                                             getTimeFromLong(preTimeArray.get(0)),getTimeFromLong(preTimeArray.get(1)));
                                }



                                if (loadShelters)
                                {
                                    LatLng shLatLng = new LatLng(shelterLat, shelterLng);
                                    // The shelter icon is the flag drawable tinted a fixed red.
                                    BitmapDescriptor shelterIcon = bitmapDescriptorFromVector(R.drawable.ic_flag_black_24dp,
                                            Color.rgb(150, 25, 50));
                                    MarkerOptions shelterMarkOptions = new MarkerOptions().position(shLatLng).
                                            icon(shelterIcon).snippet(tmp).title("");
                                    // The shelter is added to every listed route's group that
                                    // routeNumArrayList knows, and then to shelters.
                                    Shelter currenctShelter = new Shelter(routeArray, shelterID, shelterTitle,
                                            shelterMarkOptions, mMap);
                                    for (int routeN : routeArray)
                                    {
                                        // groupedSheltersLoc is indexed by the route's position in
                                        // routeNumArrayList; a route number missing there is skipped.
                                        int rPos = routeNumArrayList.indexOf(routeN);
                                        if (rPos >= 0)
                                            groupedSheltersLoc.get(rPos).add(shLatLng);
                                    }
                                    shelters.add(currenctShelter);
                                }
                                else
                                {
                                    // A refresh matches shelters by ShelterId and only when both
                                    // predictions exist. Otherwise the old snippet stays.
                                    for (Shelter s : shelters)
                                    {
                                        if (s.getShelterID() == shelterID && preTimeArray.size()==2)
                                        {
                                            s.getMarker().setSnippet(tmp);
                                            s.getMarker().setTitle("");
                                        }
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            System.out.print("error");
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                System.out.print("error");
            }
        });
        jsonShelterObjReq1.setTag(this);
        queueResponseBStops.add(jsonShelterObjReq1);

    }

    //endregion

    //region Helper functions
    private void createNotification(Marker m, String title, String content)
    {
        // Alerts are tied to the alarm marker; with none, nothing is posted.
        if (m == null)
        {
            return;
        }

        //show a notification when alarm was triggered.
        // Set the intent that will fire when the user taps the notification
        Intent intent = new Intent(this, MapsActivity.class);
        // Tapping the alert opens this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

           /*set small icon*/
        notifAlertBuilder.setSmallIcon(R.drawable.notification_alert_small);

           /*set the priority */
        notifAlertBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        /*Add text to the notification. Consider inbox style to support multiple itmes*/

        if (content.equals("time"))
        {
            // The literal content "time" selects a summary of the trigger time, the distance in
            // feet and, for persistent alarms, the remaining count. Any other content becomes a
            // single line.
            Date now = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(now);
            String alarmTime = "Triggered time " + String.format("%d:%d:%d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            // Metres × 3.28 gives feet; for example, 450 m is 1476 ft.
            String disToMarker = "Distance to the marker: " + String.format("%.0f", minDist1 * 3.28) + " ft";
            // With nAlarms 2 and countAlarms 1, two alarms remain.
            String remaingAlarmsSTR = "Number of remaining alarms: " + String.format("%d", nAlarms - countAlarms + 1);

            Spannable alarmSpannable = new SpannableString(alarmTime);
            Spannable distToMarkerSpannable = new SpannableString(disToMarker);
            Spannable remAlarmSpannable = new SpannableString(remaingAlarmsSTR);

            // Offsets 15 and 24 equal the lengths of "Triggered time " and "Distance to the
            // marker: ", so the bold begins at their values.
            alarmSpannable.setSpan(new StyleSpan(Typeface.BOLD), 15, alarmSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distToMarkerSpannable.setSpan(new StyleSpan(Typeface.BOLD), 24, distToMarkerSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remAlarmSpannable.setSpan(new StyleSpan(Typeface.BOLD), 27, remAlarmSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (persistentUpdate)
            {
                notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(alarmSpannable).addLine(distToMarkerSpannable)
                        .addLine(remAlarmSpannable)
                        .setBigContentTitle(title));
            }
            else
            {
                notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(alarmSpannable).addLine(distToMarkerSpannable)
                        .setBigContentTitle(title));
            }
        }
        else
        {
            notifAlertBuilder.setStyle(new NotificationCompat.InboxStyle().addLine(content).setBigContentTitle(title));
        }

        notifAlertBuilder.setContentText("Heads up!");

        /*Change color of small icon or smallIcon's text and status bar icon*/
        notifAlertBuilder.setColor(Color.RED);

        // led color
        notifAlertBuilder.setLights(Color.YELLOW, 1, 1);
        notifAlertBuilder.setGroup(GROUP_KEY);

        notifAlertBuilder.setContentIntent(pendingIntent);
        // Posting under the fixed NOTIFID replaces any earlier alert.
        notificationManager.notify(NOTIFID, notifAlertBuilder.build());
    }

    /**
     * updates the always on notification
     *
     * @param resetAlwaysOnNotif if it is true, reset the notification otherwise override the title of the alarm
     */
    private void updateAlwaysOnNotification(boolean resetAlwaysOnNotif)
    {
        String notifTitle;
        String notifText;
        if (resetAlwaysOnNotif)
        {
            notifTitle = "My bus alert protector";
            notifText = "Protects your alerts from being killed by android!";
        }
        else//the following case is when the alarm is triggered
        {
            // For example, minDist1 of 1000 m and minDist2 of 2000 m give "Arrives in 2 min and
            // 22sec." followed directly by "Next in 4 min and 45sec.".
            notifTitle = String.format("Alarm for route %d", selectedRouteForAlarm);
            long timeArrival1 = (long) (minDist1 / busSpeed);
            long timeArrival2 = (long) (minDist2 / busSpeed);
            notifText = "Arrives in " + ((int) timeArrival1 / 60) + " min and ";
            long seconds = timeArrival1 % 60;
            notifText += (seconds < 10) ? ("0" + seconds) : (seconds);
            notifText += "sec.";
            // 300000 means no second bus, so the "Next in" part is left out.
            if (minDist2 != 300000.0)
            {
                //second distance was set
                notifText += "Next in " + ((int) timeArrival2 / 60) + " min and ";
                seconds = timeArrival2 % 60;
                notifText += (seconds < 10) ? ("0" + seconds) : (seconds);
                notifText += "sec.";

            }
        }
        // The builder belongs to the service, so nothing is posted unless it is bound.
        if (mBound)
        {
            if (mService != null)
            {
                mService.getAlwaysOnNotificationBuilder().setContentTitle(notifTitle);
                mService.getAlwaysOnNotificationBuilder().setContentText(notifText);
                notificationManager.notify(NOTIFIDFORGROUND, mService.getAlwaysOnNotificationBuilder().build());
            }
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable)
    {
        // Draws the drawable at its intrinsic size onto an ARGB bitmap and returns it as a marker
        // icon. The drawable needs a positive intrinsic width and height.
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The flag is cleared first so that any other request code, or an empty result from a
        // cancelled request, leaves permission treated as denied. LOCATION_PERMISSION_REQUEST_CODE
        // matches the request made in getLocationPermission.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    if(mMap != null){
                        // The permission is checked again right before setMyLocationEnabled, which
                        // requires it to be held.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        // Once permission is granted, the last location is fetched at once.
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

    public void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // When permission is already granted, the flag is set without a dialog. Otherwise the
            // answer arrives later in onRequestPermissionsResult and the flag stays false until
            // then.
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
            mLocationPermissionGranted = false;
        }

    }

    public void getWhiteListPermission(){
        //basically each time we want it to run... enabled in background
        if(Build.VERSION.SDK_INT>=23){
            //get the package's name
            final String packageName = getPackageName();
            // On API 23 and later, each call asks whether to open the system screen that exempts
            // this package from battery optimizations, unless it is already exempt.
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
            // Without permission, the last location is dropped as well. setMyLocationEnabled
            // throws SecurityException when the permission is missing; the exception is logged.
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
                // The result arrives later, bound to this activity's lifecycle. Until then
                // mLastKnownLocation keeps its old value.
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                mFusedLocationClient.getLastLocation().addOnCompleteListener(this,
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isSuccessful()) {
                                    // remember the last known location of the device.
                                    mLastKnownLocation = task.getResult();
                                } else {
                                    // A failed lookup hides the my-location button.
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
        // routeFound records only whether a layer for the selected route exists. A route that exists
        // but is refused gets its own message instead of "Cannot find the route number!".
        int routeFound=0;
        for (Route thisRouteLayer: routeLayers){
            if (thisRouteLayer.getRoutN()==selectedRouteFromDrawer){
                //now check if point lies within 50 m of distance
                routeFound=1;
                // Only the drawer route is checked. A route with no points, or with 50 points or
                // fewer, cannot place the marker.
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
                // The long press must lie within 50 m of the route's nearest point. Then the alarm
                // dialog opens for that spot.
                double distance = SphericalUtil.computeDistanceBetween(thisRouteLayer.getpRouteP().get(minIndex), point);
                if (distance<50.0){
                    getUserPreference(point);
                    break;
                }
                else{
                    toastAMessage("The location of your marker is greater than 50(m). Dist="+distance,Toast.LENGTH_SHORT);
                }
            }
        }
        if (routeFound==0){
            toastAMessage("Cannot find the route number!",Toast.LENGTH_SHORT);
        }
    }

    //abstraction for getting the rotated drawable

    Drawable getRotateDrawable(final Bitmap b,final float angle) {
        // The canvas is rotated about the bitmap centre only while drawing and restored
        // afterwards, so later drawing on the same canvas is unaffected.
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
            // A new route clears the shelter choice and hides the circles. They are computed again
            // below once the device location is known.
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

            // Without an armed alarm, the drawer route also becomes the alarm route, and routes 1
            // to 59 retitle the toolbar. An armed alarm keeps its own route and title.
            if (desiredRoutN>0 && desiredRoutN<60){
                toolbar.setTitleTextColor(Color.WHITE);
                setTitle(String.format("Route %d",desiredRoutN));
            }
        }

        //private variable set up right now... to manage all selected stops
        selectedRouteFromDrawer = desiredRoutN;
        // For clearing and resetting activeShelters list

        if (activeShelters!=null){
            // activeShelters receives every shelter serving the route. checkCameraZoom shows them
            // when zoomed in past 15.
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
                // Buses on the route are shown and all others hidden. This branch runs only when
                // both buses and routes exist.
                int busRoutN = currentBus.getRouteN();
                if (busRoutN==desiredRoutN){

                    if (currentBus.getRouteN()!=0){
                        //make the bus visible
                        currentBus.getMarkerStationary().setVisible(true);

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

            for (Route route: routeLayers){
                if (route.getRoutN()==desiredRoutN){
                    //make the selected route visible
                    try {
                        // Exceptions from polyline calls are swallowed, so one bad route does not
                        // stop the rest.
                        if (route.getThisPoly()!=null){
                            route.getThisPoly().setVisible(true);
                        }
                    }catch (Exception e){
                    }

                    // Moves the view to the chosen route.
                    route.updateCamera();
                }
                else{
                    //make other route invisible
                    try {
                        if (route.getThisPoly()!=null){
                            route.getThisPoly().setVisible(false);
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

                    // The route position comes from routeNumArrayList. groupedSheltersLoc at the
                    // same position holds this route's shelters, cloned so later edits leave the
                    // shared group alone.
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
                    // The same nearest-index search as in showBusPosition: the shelter whose route
                    // index is nearest the device's gets the circles.
                    for (int indexBS: groupedSheltersLocIndices){
                        // get the difference between the current location index and other things
                        if (Math.abs(closestShelterIndex-indexBS)<minInd){
                            minInd=Math.abs(closestShelterIndex-indexBS);
                            closestIndexInCurrentBSLocation = indexBS;
                        }
                    }
                    int currentMarkerIndex=groupedSheltersLocIndices.indexOf(closestIndexInCurrentBSLocation);
                    if (currentMarkerIndex>=0) {
                        LatLng closest = currentBSLocation.get(currentMarkerIndex);
                        blueCircle.setVisible(true);
                        blueCircle.setCenter(closest);
                        smallBlueCircle.setVisible(true);
                        smallBlueCircle.setCenter(closest);
                    }
                }
            } // else do nothing

            else{
                // Shelters not loaded yet are requested; the circle waits for a later showRoute
                // call or poll.
                showBusStops();
            }
        }

        // If buses has length of 0 or routeLayer is 0...
        else if (routeLayers!=null && routeLayers.size()>0){

            for (Route route: routeLayers){
                if (route.getRoutN()==desiredRoutN){
                    //make the selected route visible
                    route.getThisPoly().setVisible(true);
                    route.updateCamera();
                }
                else{
                    //make other route invisible
                    if (route.getThisPoly()!=null){
                        route.getThisPoly().setVisible(false);
                    }
                }
            }
            // now getting the marker for show bus stop and also blueCircle

            if (shelters.size()>0){
                // finding the shelter group closest to the device's location along the route
                if (currentLocation!=null) {

                    // set the current listofLocation busStops to the global one
                    int rPos = routeNumArrayList.indexOf(desiredRoutN);
                    // Unlike the branch above, a route missing from routeNumArrayList, or a
                    // negative nearest index, returns early here.
                    if (rPos<0) return;

                    Route currentRoute = routeLayers.get(rPos);

                    currentBSLocation = (ArrayList<LatLng>) groupedSheltersLoc.get(rPos).clone();

                    // find the closest shelter from the currentLocation
                    closestShelterIndex=currentRoute.getCPIndices(currentLocation)[0];

                    // find the regrouped closest bus stop markings
                    for (LatLng bs: currentBSLocation){
                        // get the closest index
                        groupedSheltersLocIndices.add(
                                currentRoute.getCPIndices(bs)[0]);
                    }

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
                        // Forward picks the shelter with the smallest positive index gap ahead,
                        // backward the smallest behind. For example, with indices 5, 40 and 90 and
                        // 40 selected, forward goes to 90 and backward to 5.
                        int newClosestIndex=-1;
                        int minGap=100000;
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
                            // Past the last shelter, forward wraps to the smallest index and
                            // backward to the largest.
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
                            // Only the circles move. The arrival estimate uses the new index on
                            // the next poll.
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
        // Tints the drawable with setTint, then renders it at its intrinsic size into an ARGB
        // bitmap for use as a marker icon.
        Drawable background = ContextCompat.getDrawable(getBaseContext(), vectorDrawableResourceId);
        background.setTint(mColor);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void walkingDuration(LatLng p1, LatLng p2){
        // Asks the Google Maps Directions web service for a route between the points. When the
        // reply arrives, it stores the first leg's distance in metres and duration in seconds in
        // toBeReturned; the method returns before that.
        String gMapAPI = "https://maps.googleapis.com/maps/api/directions/json?";
        String sOri = "origin=" + Double.toString(p1.latitude) + "," + Double.toString(p1.longitude);
        String sDest = "&destination=" + Double.toString(p2.latitude) + "," + Double.toString(p2.longitude);
        String senNS = "&sensor=false";

        String gMapReq = gMapAPI + sOri + sDest + senNS;

        // A new request queue is created on each call.
        RequestQueue reqQ = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jrq = new JsonObjectRequest(Request.Method.GET, gMapReq, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // An empty routes array throws JSONException, which is logged and leaves
                    // toBeReturned as it was.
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
        // alert marker. Other markers have their info window toggled: hiding it consumes the
        // click, and showing it returns false, so the default behaviour runs as well.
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
                return true;
            } else {
                marker.showInfoWindow();
            }
            return false;
        }


    }

    // callback function for onCameraMove

    @Override
    public void onCameraMove(){
        // The check runs again only after a zoom change of 0.5 or more since the last one; panning
        // alone does nothing.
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

        // Above zoom 15, a selected route shows its activeShelters according to showBusStop. With
        // no route, all shelters appear from zoom 16. At 15 or below, all shelters and the alarm
        // circle are hidden.
        float currentZoom=mMap.getCameraPosition().zoom;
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
        // Stored so that onCameraMove measures the next change from this zoom.
        currentCameraZoom = currentZoom;
    }

    //here the function to show or hide shelter markers
    private void showHideShelters(ArrayList<Shelter> shelterList,boolean boolShow){
        // Sets every marker in the list to boolShow; an empty or null list is ignored.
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
            // Only shelter markers react. The drawer route's geometry decides whether the shelter
            // can become the alarm point.
            if (shelter.getMarker().equals(marker)){
                for (Route thisRouteLayer: routeLayers){
                    if (thisRouteLayer.getRoutN()==selectedRouteFromDrawer){
                        // find the closest index on the route
                        int indexClosest = thisRouteLayer.getCPIndices(shelter.getMarker().getPosition())[0];
                        // The shelter must lie within 50 m of its closest route point, as in
                        // onMapLongClick.
                        if (SphericalUtil.computeDistanceBetween(thisRouteLayer.getpRouteP().get(indexClosest), shelter.getMarker().getPosition())<50.0F){
                            getUserPreference(shelter.getMarker().getPosition());
                        }
                    }
                }
            }
        }

    }

	public void getUserPreference(final LatLng latLng) {

        // Alarms need live buses, so the dialog is refused until a vehicle response has filled
        // buses.
        if (buses == null) {
            toastAMessage("No information available from the server!", Toast.LENGTH_SHORT);
            return;
        }
        if (buses.size() == 0 ) {
            toastAMessage("No information available from the server!", Toast.LENGTH_SHORT);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View pView = inflater.inflate(R.layout.my_alert_dialog,null);
        // Spinner position p means (p + 2) × 30 s: 0 is 60 s and 7 is 270 s, matching the labels.
        final String[] items = new String[] {"1 min","90 sec","2 min","2.5 min","3 min","3.5 min","4 min","4.5 min"};
        final TextView routeNumberView = (TextView) pView.findViewById(R.id.textViewRN);
        final TextView headsUpView = (TextView) pView.findViewById(R.id.textView_headsUp);
        final TextView tVWalk= (TextView) pView.findViewById(R.id.textView_walk);
        final ImageButton button= (ImageButton) pView.findViewById(R.id.iBArrow);
        // Tints the arrow in the route's color when the route has a position; STARTRANROUTECOLORS
        // is indexed by routeNumArrayList position.
        final int indexColor=routeNumArrayList.indexOf(selectedRouteFromDrawer);
        if (indexColor!=-1)
            button.setColorFilter(STARTRANROUTECOLORS[indexColor], PorterDuff.Mode.SRC_IN);
        final CheckBox checkBoxWalking=(CheckBox)pView.findViewById(R.id.checkBox_walk);
        final CheckBox checkBoxSave=(CheckBox)pView.findViewById(R.id.checkBox_save);
        routeNumberView.setText(Integer.toString(selectedRouteFromDrawer));
        final ArrayAdapter<String> adapter= new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        final Spinner spinner_hUp=(Spinner)pView.findViewById(R.id.spinner_headsUp);
        spinner_hUp.setAdapter(adapter);
        spinner_hUp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Walking time needs the device location, so the box is disabled without permission.
        if (!mLocationPermissionGranted) {
            checkBoxWalking.setEnabled(false);
            tVWalk.setTextColor(Color.GRAY);
        }
        else {
            checkBoxWalking.setEnabled(true);
            tVWalk.setTextColor(Color.BLACK);
        }

        checkBoxWalking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tVWalk.setTextColor(Color.BLACK);

                } else {
                    tVWalk.setTextColor(Color.GRAY);
                }
            }
        });

        checkBoxSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking save reveals the title and description fields.
                if (isChecked) {
                    ((LinearLayout)pView.findViewById(R.id.title_description)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout)pView.findViewById(R.id.title_description)).setVisibility(View.GONE);

                }
            }
        });
        builder.setView(pView);

        builder.setPositiveButton("yes",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ///heads up time + walking time + 10 seconds must not exceed twenty minutes
                ///heads up options start at 60 seconds and go up in steps of 30 seconds
                double headsUpTime=(spinner_hUp.getSelectedItemPosition()+2)*30;
                // Walking time is straight-line metres / 1.3 m/s × 1.15; for example, 500 m gives
                // about 442 s.
                double durationBetweenStartsAndStops=0;
                if (checkBoxWalking.isChecked()) {
                    if (mLastKnownLocation!=null) {
                        currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                        durationBetweenStartsAndStops = SphericalUtil.computeDistanceBetween(currentLocation, latLng) / humanSpeed * 1.15;  ///walking time plus 15% margin
                        if (durationBetweenStartsAndStops > 1200.) {
                            toastAMessage("No walking duration of larger than 20 minutes is allowed.", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    else {
                        // Without a location, the alarm is set with no walking time.
                        toastAMessage("Cannot find your current location!", Toast.LENGTH_SHORT);
                    }
                }
                // For example, 60 s heads-up plus 442 s walking is 502 s. With the 10 s switch
                // allowance the alarm gap is 512 s, under the 1200 s limit.
                double totalGapTime=headsUpTime+durationBetweenStartsAndStops;
                double alarmGapTime=10.+totalGapTime;      ///here, assume it always takes 10 seconds to task switch.
                if (alarmGapTime> 1200.)
                {
                    toastAMessage("No total gap duration of larger than 20 minutes is allowed.", Toast.LENGTH_SHORT);
                }
                else {

                    ///here, I can calculate the time I need
                    String totalGapMessage;
                    final float f_totalGapTime = (float) (totalGapTime);
                    // Whole minutes come from the int part and seconds from the float remainder,
                    // so 60 s reads 1:00.0 min:sec.
                    totalGapMessage = String.format("The total gap time is %s", (int) f_totalGapTime / 60 + ":" + ((f_totalGapTime % 60 < 10.) ? ("0" + (f_totalGapTime % 60)) : (f_totalGapTime % 60)) + " min:sec");

                    // The alarm uses alarmGapTime, which includes the 10 s, while the message
                    // shows the gap without it.
                    setUpAlarm((float) alarmGapTime, selectedRouteFromDrawer, latLng,totalGapMessage);

                    ///This is for saving the markers
                    if (checkBoxSave.isChecked()) {
                        EditText et_title= (EditText)pView.findViewById(R.id.title_marker);
                        EditText et_description=(EditText)pView.findViewById(R.id.description_marker);
                        String title=et_title.getText().toString();
                        String description=et_description.getText().toString();
                        // The list is reloaded from storage before adding, so markers saved by
                        // other dialogs are kept.
                        savedMarkers = tinyDB.getListBriefMarker("myMarkerList"); ///Gets the list of saved markers
                        int numberOfMarkers;
                        if (savedMarkers !=null) {
                            numberOfMarkers= savedMarkers.size();
                        }
                        else {
                            savedMarkers = new ArrayList<BriefMarker>();
                            numberOfMarkers=0;
                        }

                        // An empty title becomes "Route" followed by the alarm route number.
                        if (title==null || title.trim().equalsIgnoreCase("")){
                            title=String.format("Route %d",selectedRouteForAlarm,numberOfMarkers+1);
                        }
                        if(description==null || description.trim().equalsIgnoreCase("")) description="";

                        // The first of the ten SAVEDMARKERID values not in use is taken. With all
                        // ten in use, the no-id message appears.
                        if (savedMarkers.size()<=10) {
                            BriefMarker myMarker = null;
                            boolean willBreak;
                            ///take the first id not used by a saved marker
                            for (int i = 0; i < SAVEDMARKERID.length; i++) {
                                willBreak = true;
                                for (BriefMarker bM : savedMarkers) {
                                    if (bM.getID() == SAVEDMARKERID[i]) {
                                        willBreak = false;
                                        break;
                                    }
                                }
                                if (willBreak == true) {
                                    myMarker = new BriefMarker(SAVEDMARKERID[i], latLng, selectedRouteForAlarm, headsUpTime, durationBetweenStartsAndStops, title, description);
                                    break;
                                }
                            }
                            if (myMarker != null) {
                                savedMarkers.add(myMarker);
                                tinyDB.putListBriefMarker("myMarkerList", savedMarkers);
                            } else {
                                toastAMessage("No available id to save the marker!", Toast.LENGTH_LONG);
                            }
                        }
                        else{
                            toastAMessage("No more than 10 alarms can be stored!",Toast.LENGTH_LONG);
                        }
                        // Rebuilds the options menu so the new marker shows.
                        addMenuItems(appMenu);
                    }

                }
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog mydialog = builder.create();
        mydialog.show();
    }

    public void getUserPreference(final BriefMarker bMarker){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View pView = inflater.inflate(R.layout.my_alert_dialog,null);
        final String[] items = new String[] {"1 min","90 sec","2 min","2.5 min","3 min","3.5 min","4 min","4.5 min"};
        final TextView routeNumberView = (TextView) pView.findViewById(R.id.textViewRN);
        final TextView headsUpView = (TextView) pView.findViewById(R.id.textView_headsUp);
        final TextView tVWalk= (TextView) pView.findViewById(R.id.textView_walk);
        final ImageButton button= (ImageButton) pView.findViewById(R.id.iBArrow);
        final CheckBox checkBoxWalking=(CheckBox)pView.findViewById(R.id.checkBox_walk);
        FrameLayout frameLayout=(FrameLayout) pView.findViewById(R.id.framLayout_savepinpoint);
        final ArrayAdapter<String> adapter= new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,items);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        final Spinner spinner_hUp=(Spinner)pView.findViewById(R.id.spinner_headsUp);
        spinner_hUp.setAdapter(adapter);
        spinner_hUp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (!mLocationPermissionGranted) {
            checkBoxWalking.setEnabled(false);
            tVWalk.setTextColor(Color.GRAY);
        }
        else {
            checkBoxWalking.setEnabled(true);
            tVWalk.setTextColor(Color.BLACK);
        }

        checkBoxWalking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tVWalk.setTextColor(Color.BLACK);

                } else {
                    tVWalk.setTextColor(Color.GRAY);
                }
            }
        });

        // The save section is hidden because this dialog edits an existing marker.
        frameLayout.setVisibility(View.GONE);

        final int thisRouteNumber = bMarker.getRouteNumber();

        routeNumberView.setText(Integer.toString(thisRouteNumber));
        final int indexColor=routeNumArrayList.indexOf(thisRouteNumber);
        if (indexColor!=-1)
            button.setColorFilter(STARTRANROUTECOLORS[indexColor], PorterDuff.Mode.SRC_IN);
        final double headsUpTime=bMarker.getHeadsUpTime();  //in seconds
        // Selects the entry whose (i + 2) × 30 equals the saved heads-up time within 0.001 s. No
        // match leaves the first entry selected.
        for (int i=0;i<items.length;i++) {
            if (Math.abs(headsUpTime - (i+2) * 30) < 1e-3) {
                spinner_hUp.setSelection(i);
                break;
            }
        }
        // A saved walking time over 10 s ticks the walking box.
        if (bMarker.getGapTimeForWalking()> 10.) {
            ///the saved walking time is not zero, so tick the walking checkbox
            checkBoxWalking.setChecked(true);
        } else {
            checkBoxWalking.setChecked(false);
        }

        ///Now, if we have saved the title or description of the pin, then display it
        final LatLng latLng=bMarker.getLocation();
        String title=bMarker.getMarkerTitle();
        String description=bMarker.getMarkerDescription();
        // Non-empty saved fields are shown prefilled.
        if (title.length()>0) {
            pView.findViewById(R.id.title_description).setVisibility(View.VISIBLE);
            ((EditText) pView.findViewById(R.id.title_marker)).setText(title);
        }
        if (description.length()>0) {
            pView.findViewById(R.id.title_description).setVisibility(View.VISIBLE);
            ((EditText) pView.findViewById(R.id.description_marker)).setText(description);
        }

        builder.setView(pView);


        builder.setPositiveButton("set",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                double headsUpTime=(spinner_hUp.getSelectedItemPosition()+2)*30;
                // Here the 10 s allowance is part of totalGapTime from the start, and the 1200 s
                // limit is checked only when walking is ticked.
                double totalGapTime=headsUpTime+10.;
                double durationBetweenStartsAndStops=0.;
                if (checkBoxWalking.isChecked()) {
                    if (mLastKnownLocation!=null) {
                        currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                        durationBetweenStartsAndStops = SphericalUtil.computeDistanceBetween(currentLocation, latLng) / humanSpeed * 1.15;  ///walking time plus 15% margin
                        if (durationBetweenStartsAndStops > 1200.) {
                            toastAMessage("No walking duration of greater than 20 minutes is allowed", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    else {
                        toastAMessage("Your current location cannot be found! Please try again",Toast.LENGTH_SHORT);
                    }
                    totalGapTime+=durationBetweenStartsAndStops;
                    if (totalGapTime>1200.){
                        toastAMessage("No total gap duration of greater than 20 minutes is allowed", Toast.LENGTH_LONG);
                        return;
                    }
                }

                EditText et_title= (EditText)pView.findViewById(R.id.title_marker);
                EditText et_description=(EditText)pView.findViewById(R.id.description_marker);
                String title=et_title.getText().toString();
                String description=et_description.getText().toString();

                savedMarkers = tinyDB.getListBriefMarker("myMarkerList"); ///Gets the list of saved markers
                int numberOfMarkers;
                if (savedMarkers !=null) {
                    numberOfMarkers= savedMarkers.size();
                }
                else {
                    savedMarkers = new ArrayList<>();
                }

                if (title==null || title.trim().equalsIgnoreCase("")){
                    title=String.format("Route %d",thisRouteNumber);
                }
                if(description==null || description.trim().equalsIgnoreCase("")) description="";

                //find the marker in the saved list;
                bMarker.setHeadsUpTime(headsUpTime);
                // The edited values overwrite bMarker and the entry with the same id in the
                // reloaded list. That list is then stored and the menu rebuilt.
                bMarker.setGapTimeForWalking(durationBetweenStartsAndStops);
                bMarker.setMarkerTitle(title);
                bMarker.setMarkerDescription(description);
                for (int i=0;i<savedMarkers.size();i++){
                    if (savedMarkers.get(i).getID()==bMarker.getID()){
                        savedMarkers.set(i,bMarker);
                        ///once it is found, it will automatically stop looping
                        tinyDB.putListBriefMarker("myMarkerList",savedMarkers);
                        addMenuItems(appMenu);
                        break;
                    }
                }

                ///here, I can calculate the time I need
                String totalGapMessage;
                final float f_totalGapTime = (float) (totalGapTime);
                totalGapMessage = String.format("The total gap time is %s", (int) f_totalGapTime / 60 + ":" + ((f_totalGapTime % 60 < 10.) ? ("0" + (f_totalGapTime % 60)) : (f_totalGapTime % 60)) + " min:sec");
                // For example, a 60 s heads-up with no walking gives 70 s, shown as 1:10.0
                // min:sec.
                setUpAlarm(f_totalGapTime, thisRouteNumber, latLng,totalGapMessage);

            }
        });

        builder.setNeutralButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the entry with this id from savedMarkers and stores the list. An armed
                // alarm is not affected.
                for (Iterator itr = savedMarkers.iterator(); itr.hasNext();) {
                    BriefMarker item = (BriefMarker) itr.next();
                    if (item.getID() == bMarker.getID()) {
                        itr.remove();
                        tinyDB.putListBriefMarker("myMarkerList",savedMarkers);
                        addMenuItems(appMenu);
                        toastAMessage("The alarm is deleted",Toast.LENGTH_LONG);
                        break;
                    }
                }
            }
        });
        
        AlertDialog mydialog = builder.create();
        mydialog.show();
    }

    private void setUpAlertEnabledMarker(int routeNumberValue,LatLng latLng) {
        ///two-digit routes get one marker per digit, placed side by side
        int secondDigit=routeNumberValue%10;
        // For example, route 27 places a right-hand 7 marker and a left-hand 2 marker at the
        // point, and the anchors 0.194 and 0.472 put the digits side by side. A single-digit route
        // uses one marker anchored at its bottom-left corner.
        MarkerOptions onesOptions=new MarkerOptions().position(latLng).title("Alert marker => route "+routeNumberValue).snippet(String.format("The total heads up time is %.0f seconds.",totalGap))
                .icon(getNumericIcon(secondDigit,1));

        if (routeNumberValue/10>0) {
            MarkerOptions tensOptions = new MarkerOptions().position(latLng).title("Alert marker => route " + routeNumberValue).snippet(String.format("The total heads up time is %.0f seconds.", totalGap))
                    .icon(getNumericIcon(routeNumberValue / 10, 0));
            onesOptions.anchor(0.19444445f,1);
            tensOptions.anchor(0.4722222f,1);
            alertEnabledMarkerOnes=mMap.addMarker(onesOptions);
            alertEnabledMarkerTens=mMap.addMarker(tensOptions);
        }
        else {
            onesOptions.anchor(0,1);
            alertEnabledMarkerOnes = mMap.addMarker(onesOptions);
        }
        // Any earlier alarm circle is removed first. The new 100 m red circle is visible only
        // above zoom 15, as in checkCameraZoom.
        if (alertCircle!=null) alertCircle.remove();
        CircleOptions circleOptions=new CircleOptions().center(latLng).radius(100.).fillColor(0x44FF0000).strokeColor(Color.parseColor("#e6d9534f")).strokeWidth(2f);
        alertCircle=mMap.addCircle(circleOptions);
        if (mMap.getCameraPosition().zoom>15) alertCircle.setVisible(true); else alertCircle.setVisible(false);
    }

    private void removeAlertEnabledMarker(){
        // Removes the markers and circle from the map; the fields keep their old references.
        if (alertEnabledMarkerTens!=null) alertEnabledMarkerTens.remove();
        if (alertEnabledMarkerOnes!=null) alertEnabledMarkerOnes.remove();
        if (alertCircle!=null) alertCircle.remove();
    }

    /**
     * Return an identifying numeric icon
     * @param i Identifying numeric
     * @return Icon for the markers
     */
    private BitmapDescriptor getNumericIcon(int i, int lr){
        // lr 0 picks the left-hand _l drawable and any other value the right-hand _r one. A digit
        // outside 0 to 9 returns null.
        BitmapDescriptor descriptor = null;
        switch (i){
            case 0:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_0_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_0_r, ALERTRED);
                }
                break;
            case 1:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_1_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_1_r, ALERTRED);
                }
                break;
            case 2:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_2_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_2_r, ALERTRED);
                }
                break;
            case 3:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_3_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_3_r, ALERTRED);
                }
                break;
            case 4:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_4_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_4_r, ALERTRED);
                }
                break;
            case 5:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_5_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_5_r, ALERTRED);
                }
                break;
            case 6:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_6_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_6_r, ALERTRED);
                }
                break;
            case 7:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_7_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_7_r, ALERTRED);
                }
                break;
            case 8:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_8_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_8_r, ALERTRED);
                }
                break;
            case 9:
                if (lr == 0) {
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_9_l, ALERTRED);
                }
                else{
                    descriptor = bitmapDescriptorFromVector(R.drawable.n_9_r, ALERTRED);
                }
                break;
        }
        return descriptor;

    }

    /**
     * Canceling the single alarm
     */
    public void cancelAlarm(String why){
        // Resets the always-on notification, all alarm distances and counters, the title and the
        // alarm marker, and clears each bus's distance and passing flag. why is shown when it is
        // longer than two characters. "nc" keeps the service bound; anything else unbinds it.
        updateAlwaysOnNotification(true);
        minDist1 = 300000.0;
        minDist2 = 300000.0;
        vDist = 300000.0;

        pastVehicleID = -11;
        closestVehIndex = -11;
        countAlarms = 0;
        isFirstTimeChecking = true;
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(Color.WHITE);
        // totalGap of 0 disarms the alarm for every check in the activity.
        totalGap = 0;

        if (selectedRouteFromDrawer > 0)
            setTitle(String.format("Route %d", selectedRouteFromDrawer));
        else
            setTitle("Relax");

        removeAlertEnabledMarker();
        if (why.length() > 0)
            toastAMessage(why,Toast.LENGTH_LONG);

        if (buses != null && buses.size() > 0) {
            for (Vehicle v : buses) {
                if (v.getDistanceToMarker() != 300000.0) {
                    v.setDistanceToMarker(300000.0);
                }
                v.setPassingBool(false);
                if ((v.getMarkerStationary() != null) && (v.getMarkerStationary().isInfoWindowShown()))
                    v.getMarkerStationary().hideInfoWindow();
            }
        }
        if (!why.equalsIgnoreCase("nc"))
            unbindWithLocalService();

    }

    /**
     * Delete the cache
     * @param context
     */
    public static void deleteCache(Context context) {
        try {
            // Exceptions are ignored, and deletion stops at the first entry that cannot be
            // deleted.
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
    }

    public static boolean deleteDir(File dir) {
        // Children are deleted first because File.delete cannot remove a non-empty directory. The
        // directory itself goes last, once everything inside succeeded.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile()) {
            return dir.delete();
        }
        else {
            return false;
        }
    }

    @Override
    public void onMapLoaded() {
        // You can now make method calls to get the map to be sized as you expect it
        if (mLastKnownLocation != null)
            currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        else{
            currentLocation = null;
        }
        // If the service still holds an armed alarm, it is armed again here with the service's
        // gap, route and point. The empty message shows no toast.
        if (mBound && mService != null)
            if (mService.getTotalGap() > 0.0f){
                setUpAlarm(mService.getTotalGap(), mService.getSelectedRouteForAlarm(),mService.getMarkerLatLng(), "");
            }

    }

    private MarkerOptions[] updateIcon(int routeN){
        MarkerOptions vehicleIcon = null;
        boolean found = false;
        // Returns {stationary icon, direction arrow}. Routes in routeNumberArray use their
        // CONTRASTCOLORS entry, or a fixed blue in simple color mode; other routes use
        // CONTRASTCOLORS[18].
        for (int i = 0; i < routeNumberArray.length; i++) {
            if (routeNumberArray[i] == routeN) {
                found = true;

                int color = isSimpleColorMode ? Color.parseColor("#1037b7") : CONTRASTCOLORS[i];
                // Size 18 tints the vector drawable. Other sizes load busIconDrawable as an
                // untinted bitmap resource.
                if (busIconSize != 18){
                    vehicleIcon = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(busIconDrawable));
                }
                else{
                    vehicleIcon =new MarkerOptions().icon(bitmapDescriptorFromVector(busIconDrawable,color));
                }
                MarkerOptions marker = new MarkerOptions().icon(bitmapDescriptorFromVector(R.drawable.bus_direction,color));
                return new MarkerOptions[]{vehicleIcon, marker};
            }
        }
        if (!found) {
            if (busIconSize != 18){
                vehicleIcon = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(busIconDrawable));
            }
            else{
                vehicleIcon =new MarkerOptions().icon(bitmapDescriptorFromVector(busIconDrawable,CONTRASTCOLORS[18]));
            }

                MarkerOptions marker = new MarkerOptions().icon(bitmapDescriptorFromVector(R.drawable.bus_direction,CONTRASTCOLORS[18]));
            return new MarkerOptions[]{vehicleIcon,marker};
        }
        return null;
    }

    private void initializeSetting(){
        // Reloads saved markers and every display setting from preferences.
        savedMarkers = tinyDB.getListBriefMarker("myMarkerList");
        fontSizeI = Integer.parseInt(sharedPref.getString("font_size","0"));
        // update_rate 0 to 4 maps to 3, 5, 7, 10 and 15 s. Other numbers, or text that cannot be
        // parsed, give 5 s.
        int rate = -1;
        try{
            rate = Integer.parseInt(sharedPref.getString("update_rate","5"));
        }
        catch(Exception e){

        }
        if (rate != -1)
            switch (rate) {
                case 0:
                    delayForVeh = 3 * 1000;
                    break;
                case 1:
                    delayForVeh = 5 * 1000;
                    break;
                case 2:
                    delayForVeh = 7 * 1000;
                    break;
                case 3:
                    delayForVeh = 10 * 1000;
                    break;
                case 4:
                    delayForVeh = 15 * 1000;
                    break;
                default:
                    delayForVeh = 5 * 1000;
            }
        else{
            delayForVeh = 5 * 1000;
        }
        // bus_icon_size 18 and 24 pick their drawables; other sizes keep the current drawable.
        busIconSize = Integer.parseInt(sharedPref.getString("bus_icon_size","18"));
        mapStyle = Integer.parseInt(sharedPref.getString("map_style","1"));
        switch (busIconSize){
            case 18:
                busIconDrawable = R.drawable.bus_stationary;
                break;
            case 24:
                busIconDrawable = R.drawable.low_b_0;
                break;
            default:
                break;

        }
        isSimpleColorMode = sharedPref.getBoolean("two_color_mode", false);
        // Rebuilds any existing bus markers, so a changed icon setting shows at once.
        updateIconForSettings();

        if (mMap != null)
            mMap.setInfoWindowAdapter(new MyCustomInfoWindowAdapter(this));

        persistentUpdate = sharedPref.getBoolean("recursive_bus_info",false);
    }

    private void restartIfConfigChanged(){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies preference changes while the activity is live.
        listener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equalsIgnoreCase("update_rate")) {
                    int rate = -1;
                    try{
                        // Same mapping as initializeSetting, except that an unknown number gives
                        // 15 s. Rate 0 warns about data use, and the vehicle loop is rescheduled
                        // at the new rate.
                        rate = Integer.parseInt(sharedPref.getString("update_rate","5"));
                    }
                    catch(Exception e){

                    }
                    if (rate != -1) {
                        switch (rate) {
                            case 0:
                                delayForVeh = 3 * 1000;
                                break;
                            case 1:
                                delayForVeh = 5 * 1000;
                                break;
                            case 2:
                                delayForVeh = 7 * 1000;
                                break;
                            case 3:
                                delayForVeh = 10 * 1000;
                                break;
                            case 4:
                                delayForVeh = 15 * 1000;
                                break;
                            default:
                                delayForVeh = 15 * 1000;
                        }
                        if (rate == 0)
                            Toast.makeText(getApplicationContext(), "As long as the app is shown on the screen, this options consume large amount of data/battery", Toast.LENGTH_LONG).show();
                        updateHandlerForVeh();
                    }
                }
                else
                    if (key.equalsIgnoreCase("font_size")){
                        fontSizeI = Integer.parseInt(sharedPref.getString("font_size","0"));
                        if (mMap != null)
                            updateInfoWindowAdapter(mMap);
                    }
                    else if (key.equalsIgnoreCase("bus_icon_index")){

                        // Picks the drawable again for the current busIconSize without re-reading
                        // the size.
                        switch (busIconSize){
                            case 18:
                                busIconDrawable = R.drawable.bus_stationary;
                                break;
                            case 24:
                                busIconDrawable = R.drawable.low_b_0;
                                break;
                            default:
                                break;
                        }
                        updateIconForSettings();
                    } else if (key.equalsIgnoreCase("map_style")){
                        // A map style change also switches simpleRouteColor between the light and
                        // dark values and recolors the toolbar title for the armed or idle state.
                        mapStyle = Integer.parseInt(sharedPref.getString("map_style","1"));
                        int style = -1;
                        switch(mapStyle){
                            case 1:
                                style = R.raw.standard;
                                ALARMC = LEVIL;
                                simpleRouteColor = LIGHTSIMPLEROUTECOLOR;
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorDarkBlue));
                                break;
                            case 2:
                                style = R.raw.retro;
                                ALARMC = DEVIL;
                                simpleRouteColor = LIGHTSIMPLEROUTECOLOR;
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorActionBar));
                                break;
                            case 3:
                                style = R.raw.silver;
                                ALARMC = DEVIL;
                                simpleRouteColor = DARKSIMPLEROUTECOLOR;
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkSilver));
                                break;

                        }
                        if (style > 0)
                            if (mMap != null){

                                try {
                                    boolean success = mMap.setMapStyle(
                                            MapStyleOptions.loadRawResourceStyle(
                                                    getApplicationContext(), style));
                                    if (totalGap > 0)
                                        toolbar.setTitleTextColor(ALARMC);
                                    else{
                                        toolbar.setTitleTextColor(Color.WHITE);
                                    }

                                    if (!success) {
                                        Log.e("MapsActivityRaw", "Style parsing failed.");
                                    }
                                } catch (Resources.NotFoundException e) {
                                    Log.e("MapsActivityRaw", "Can't find style.", e);
                                }
                            }
                    }
                    else if (key.equalsIgnoreCase("bus_icon_size")){
                        // The new size changes both the drawable and whether the rotated marker or
                        // a redrawn image is used.
                        busIconSize = Integer.parseInt(sharedPref.getString("bus_icon_size","18"));
                        switch (busIconSize){
                            case 18:
                                busIconDrawable = R.drawable.bus_stationary;
                                break;
                            case 24:
                                busIconDrawable = R.drawable.low_b_0;
                                break;
                            default:
                                break;
                        }
                        updateIconForSettings();
                    } else if(key.equalsIgnoreCase("recursive_bus_info")) {
                        persistentUpdate = sharedPref.getBoolean("recursive_bus_info",false);
                    } else if (key.equalsIgnoreCase("recursive_notification_bus_info")){

                    } else if (key.equalsIgnoreCase("two_color_mode")){
                        // Route lines and bus icons are both recolored.
                        isSimpleColorMode = sharedPref.getBoolean("two_color_mode", false);
                        reColorRoutes();
                        updateIconForSettings();
                    }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    private String getTimeFromLong(long l){
        // Formats in the device's default time zone without zero padding, as "month/day
        // hour:minute:second", for example 3/5 9:7:4.
        Date d = new Date(l);

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String cText;
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        cText = String.format("%d/%d %d:%d:%d",month, day,hour, minute,second);

        return cText;
    }

    /**
     * Same format as getTimeFromLong, read from an existing Calendar.
     */
    private String getTimeFromCal(Calendar calendar){
        String cText;
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        cText = String.format("%d/%d %d:%d:%d",month, day,hour, minute,second);
        return cText;
    }

    private void toastAMessage(final String message, int type){
        // Any type other than 0, the value of Toast.LENGTH_SHORT, gives a long toast. Messages of
        // two characters or fewer, such as "nc", and any message while paused are dropped.
        final int len = type == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        if (!isPaused && message.length() > 2)
            Toast.makeText(getApplicationContext(), message, len).show();
    }

    // Darkens the color, moving the strongest channel into red
    private int contrastColor(int bar,int refer,int baz){
        // Puts the largest channel into red by swapping it with red's value, then darkens red and
        // green by 30 and blue by 20, floored at 0. For example, (0, 153, 153) becomes (123, 123,
        // 0).
        int rFinal,gFinal, bFinal;
        int r = bar, g=refer, b=baz;
        int max = 0;
        if (r>0)
            max = r;
        if (g> max)
            max = g;
        if (b> max)
            max = b;
        if(max == b){
            bFinal = bar;
            rFinal = max;
            gFinal = g;
        }
        else if(max == g){
            bFinal = baz;
            rFinal = max;
            gFinal = bar;
        }
        else{
            bFinal = baz;
            rFinal = max;
            gFinal = refer;
        }

        rFinal = (rFinal - 30 > 0) ?rFinal - 30 : 0;
        gFinal = (gFinal - 30 > 0) ?gFinal - 30 : 0;
        bFinal = (bFinal - 20 > 0) ?bFinal - 20 : 0;
        return Color.rgb(rFinal,gFinal, bFinal);
    }

    private void reColorRoutes(){

        if (routeLayers == null)
            return;
        if (routeLayers.size() == 0)
            return;

        // Route i gets STARTRANROUTECOLORS[i] as six hex digits while i is below 20; later routes
        // keep their color. Simple mode gives every route simpleRouteColor.
        int i = 0;
        for (Route rt : routeLayers){
            if (isSimpleColorMode){
                rt.setPolylineColor(simpleRouteColor);
            }
            else{
                if (i < STARTRANROUTECOLORS.length)
                    rt.setPolylineColor(String.format("%06X", (0xFFFFFF & STARTRANROUTECOLORS[i])));
            }
            i++;
        }
    }

    private void playAnimation(final boolean start){
        // Shows and starts the loading animation when start is true, and stops and hides it
        // otherwise. A drawable that is not Animatable leaves the view unchanged.
        ImageView imageView = (ImageView) findViewById(R.id.load_animator);
        // gif until drawn completely
        Drawable drawable = imageView.getDrawable();

        if (drawable instanceof Animatable) {
            if (start) {
                imageView.setVisibility(View.VISIBLE);
                ((Animatable) drawable).start();
            }
            else {
                if (((Animatable) drawable).isRunning())
                    ((Animatable) drawable).stop();
                if (imageView.getVisibility() == View.VISIBLE)
                    imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears earlier highlights, then marks the five shelters nearest to latLng and, for each route
     * serving them, the closest approaching bus and the path it takes to the shelter.
     */
    private void showNearbyBuses(LatLng latLng) {
        // Earlier highlights and all bus markers are hidden first; only the chosen buses are shown
        // again.
        hideNearbyRoutes();
        if (buses == null || buses.size() == 0 || routeLayers == null || routeLayers.size() == 0 || shelters == null || shelters.size() == 0)
            return;

        ArrayList<Shelter> bestShelters = new ArrayList<>();

        int[] colors = {Color.parseColor("#0000cd"), // MediumBlue
                Color.parseColor("#0000ff"), // Blue
                Color.parseColor("#1e90ff"), // DodgerBlue
                Color.parseColor("#87ceeb"), // SkyBlue
                Color.parseColor("#add8e6") // LightBlue
        };
        int[] bestSheltersIs = {-1, -1, -1, -1, -1}; // 5 colors(different color will draw on nearby shelters icons)
        // 100000 m acts as "no candidate yet". A shelter farther than this from latLng never enters
        // the ranking.
        double firstDis = 100000.0, secondDis = 100000.0, thirdDis = 100000.0, fourthDis = 100000.0, fifthDis = 100000.0;
        double distanceToShelter;

        // keep the indices of the five shelters closest to latLng, nearest first
        for (int i = 0, length = shelters.size(); i < length; i++) {
            // Insertion into a sorted top five, where a closer shelter shifts the later slots
            // down. For example, distances 300, 100 and 200 end with the indices 1, 2, 0.
            distanceToShelter = SphericalUtil.computeDistanceBetween(shelters.get(i).getMarker().getPosition(), latLng);
            if (distanceToShelter <= firstDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = bestSheltersIs[1];
                bestSheltersIs[1] = bestSheltersIs[0];
                bestSheltersIs[0] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = secondDis;
                secondDis = firstDis;
                firstDis = distanceToShelter;
            } else if (distanceToShelter <= secondDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = bestSheltersIs[1];
                bestSheltersIs[1] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = secondDis;
                secondDis = distanceToShelter;
            } else if (distanceToShelter <= thirdDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = distanceToShelter;
            } else if (distanceToShelter <= fourthDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = i;
                fifthDis = fourthDis;
                fourthDis = distanceToShelter;
            } else if (distanceToShelter <= fifthDis) {
                bestSheltersIs[4] = i;
                fifthDis = distanceToShelter;
            }
        }
        // Unfilled slots keep -1, so the sum is -5 only when no shelter was found.
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += bestSheltersIs[i];
        }
        if (sum == -5)
            return;
        // Adds at most five entries, which keeps colorIndex within the five colors.
        for (int i = 0; i < 5; i++) {
            if (bestSheltersIs[i] >= 0)
                bestShelters.add(shelters.get(bestSheltersIs[i]));
        }

        int colorIndex = 0;
        for (Shelter s : bestShelters) {
            // The k-th nearest shelter gets the k-th color, so the nearest gets the first.
            int color = colors[colorIndex];
            s.getMarker().setIcon(bitmapDescriptorFromVector(R.drawable.ic_flag_black_24dp, color));
            int[] routes = s.getRouteNs();
            for (int routesIndex = 0; routesIndex < routes.length; routesIndex++) {
                for (Route route : routeLayers) {
                    if (route.getRoutN() == routes[routesIndex]) {
                        float shortestD = 100000.0f;
                        Vehicle fastestV = null;
                        int[] sCPs = route.getCPIndices(s.getMarker().getPosition());
                        int VRouteSCP = 0;
                        for (Vehicle v : buses) {
                            if (v.getRouteN() == routes[routesIndex]) {
                                // For each bus on a route serving the shelter, the first candidate
                                // point counts if sHeading is above 0 with an angle below 180, or
                                // below 0 with an angle above 180.
                                int[] vArray = route.getCPIndices(v.getVPos());
                                int ptLength = route.getpRouteP().size();
                                for (int vIndex = 0; vIndex < vArray.length; vIndex++) {
                                    LatLng vSCP;
                                    if (vArray[vIndex] == 0)
                                        vSCP = route.getpRouteP().get(ptLength - 1);
                                    else
                                        vSCP = route.getpRouteP().get(vArray[vIndex] - 1);
                                    double sHeading = SphericalUtil.computeHeading(vSCP, route.getpRouteP().get(vArray[vIndex]));
                                    if ((sHeading > 0 && v.getAngle() < 180) || (sHeading < 0 && v.getAngle() > 180)) {
                                        float busDistance;
                                        // The same forward count around the loop as in
                                        // showBusPosition, converted to metres.
                                        if (vArray[vIndex] > sCPs[0]) {
                                            busDistance = (ptLength - (vArray[vIndex] - sCPs[0])) * route.getEachSegmentLength();
                                        } else {
                                            busDistance = (sCPs[0] - vArray[vIndex]) * route.getEachSegmentLength();
                                        }
                                        if (busDistance < shortestD) {
                                            shortestD = busDistance;
                                            fastestV = v;
                                            VRouteSCP = vArray[vIndex];
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                        // The nearest qualifying bus on each route is shown, and a temporary line
                        // is drawn from its route point to the shelter's.
                        if (fastestV != null && fastestV.getMarkerStationary()!=null) {
                            fastestV.getMarkerStationary().setVisible(true);
                            fastestV.getMarkerStationary().setVisible(true);
                            fastestV.updatePng(getApplicationContext());
                            route.drawTempPoly(VRouteSCP, sCPs[0]); // from start to end, vehicle to its shelter
                        }
                    }
                }
            }
            colorIndex += 1;
        }
        // Centres on the tapped point at zoom 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    private void hideNearbyRoutes() {
        if (routeLayers == null || routeLayers.size() == 0)
            return;
        // Also hides every bus marker, so callers show the buses they want afterwards.
        for (Route r : routeLayers) {
            r.hideTempPoly();
        }
        for (Vehicle v : buses) {
            v.getMarkerRot().setVisible(false);
            v.getMarkerStationary().setVisible(false);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int reason) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Inflates one content view and refills it for each marker. getInfoWindow returns null, so the
     * map keeps its default frame and calls getInfoContents for the inside.
     */
    public class MyCustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;

        private Context mContext;

        // constructor
        public MyCustomInfoWindowAdapter(Context c) {
            mContext = c;
            myContentsView = getLayoutInflater().inflate(R.layout.custom_windows_info, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(marker.getSnippet());
            // Sizes follow fontSizeI at draw time, so a font change shows in the next window.
            tvSnippet.setTextSize(SNIPPETFONTSIZE[fontSizeI]);
            tvTitle.setTextSize(TITLEFONTSIZE[fontSizeI]);
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
