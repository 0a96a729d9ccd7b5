package daltavan.startran;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.android.volley.RequestQueue;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.mikepenz.materialdrawer.Drawer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback{

    private static final int DEFAULT_ZOOM = 18;

    /**
     * Request code for location permission request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "MapsActivity";
    /**
     * A collection of all the shelters in Lincoln.
     */
    private ArrayList<Shelter> shelters = new ArrayList<>();
    /**
     * Currently active shelters.
     */
    private ArrayList<Shelter> activeShelters = new ArrayList<>();
    /**
     * Markers placed on the map.
     */
    private ArrayList<MarkerOptions> markers = new ArrayList<>();
    long lastPress;
    /**
     * A handler object, used for handling the delayed request of the updated location of the vehicles.
     */
    final Handler handlerForVeh = new Handler();
    /**
     * A handler object, used for handling the delayed request of the updated location of the shelters.
     */
    final Handler handlerForBStop = new Handler();
    /**
     * A handler object, used for handling the infrequent call for the routes locations.
     */
    final Handler timerForPointSampling = new Handler();
    /**
     * In milliseconds: 10,800,000 / 3,600,000 = 3 hours.
     */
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
    StringBuilder vehUrl = new StringBuilder();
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
    private float currentCameraZoom;

    /**
     * A boolean to do a persistent update.
     */
    private boolean persistentUpdate = false;
    /**
     * Last known location of the device.
     */
    private Location mLastKnownLocation;
    /**
     * Default location, Lincoln, NE.
     */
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
     */
    private int animationDuration = 3000;

    /**
     * The position of the bus with respect to total gap
     */
    private float totalGap;


    /**
     * delay list for uniformly sampling the data points in a route.
     */
    private static final long DELAYTIMEFORROUTES = 10800000L;

    /**
     * An Array List, used for updating the vehicles for their location.
     */
    private ArrayList<Vehicle> buses = new ArrayList<>();
    /**
     * The two lists start as null. The array is raw because Java cannot create arrays of a generic
     * type.
     */
    private ArrayList<Integer>[] iDofRV = new ArrayList[2];

    /**
     * The index of activeShelter in our shelter list.
     */
    private int closestShelterIndex = -1;

    private AlertDialog warningDialog;
    private Runnable animationRunnable;
    private Circle alertCircle;

    private float humanSpeed = 1.3F;
    private float busSpeed = 7.0F;
    final float MINUPDATEDISP = 40.0F;
    private int busIconDrawable;
    private double timeToLive;

    private int samplingStatus;

    private boolean isPaused;
    private int pastVehicleID = -11;
    /**
     * The receiver reads -1 as "all routes". This field starts at 0 until it is set.
     */
    private int selectedRouteFromDrawer;
    private int selectedRouteForAlarm = -1;
    private RequestQueue queueResponseBStops;

    SharedPreferences sharedPref;

    /**
     * The receiver compares this field against 18 to choose between the rotated marker and a
     * redrawn image.
     */
    private int busIconSize = 18;

    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    LatLng work = new LatLng(40.3444434, -96.3343444);
    LatLng home = new LatLng(40.4444434, -96.4343444);

    private Marker alertEnabledMarkerOnes;
    private Marker alertEnabledMarkerTens;
    private ArrayList<Vehicle> focusedRouteBuses;

    private int nAlarms = 2;
    private int countAlarms;
    private int closestVehIndex;
    private double lastClosestDistant;

    private TinyDB tindyDB;
    private double min_shelter_dist;

    private boolean isSimpleColorMode = false;


    private boolean loadShelters;

    LatLng currentLocation;


    private BitmapDescriptor previousIcon;

    private MyCustomInfoWindowAdapter myCustomInfoWindowAdapter;


    private int nOfAToConnect;


    private boolean runFirstTime = true;
    private int permissionCounter = 0;


    private boolean isFirstTimeChecking;


    final String DEFAULTTITLE = "Relax";



    private Drawer result;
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

    private Runnable runnableForBStop;
    private Runnable runnableForTimer;
    private Runnable runnableForVeh;

    private static final int PATTERN_GAP_LENGTH_PX = 12;
    private static final PatternItem DOT = new Dot();
    private static final PatternItem GAP = new Gap(PATTERN_GAP_LENGTH_PX);
    /**
     * The pattern starts with a 12-pixel gap and then a dot, and repeats along the line.
     */
    private static final List<PatternItem> PATTERN_POLYLINE_DOTTED = Arrays.asList(GAP, DOT);



    private boolean isWhiteList = false;
    boolean mBound = false;
    /**
     * Pulls the latest vehicle state from the bound LocalService and redraws the buses. Nothing is
     * copied unless the service is set, still bound and totalGap is above zero. The unbind request
     * and cancelAlarm("") are handled on every broadcast, bound or not.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService != null && mBound && totalGap > 0.0F) {
                ArrayList<Vehicle> serviceBuses = mService.getBuses();
                // A null or empty list from the service leaves the previous buses in place, so one
                // empty reply does not wipe the map.
                if (serviceBuses != null && serviceBuses.size() != 0) {
                    buses = serviceBuses;
                }
                countAlarms = mService.countAlarms;
                minDist1 = mService.minDist1;
                minDist2 = mService.minDist2;
                closestVehIndex = mService.getClosestVehIndex();
                if (buses != null && mMap != null && buses.size() > 0) {
                    for (Vehicle b : buses) {
                        // Markers are created the first time a bus is drawn. Index 0 of updateIcon
                        // is the stationary marker and index 1 is the rotated one.
                        if (b.getMarkerStationary() == null) {
                            b.setMarkerOptionsStationary(updateIcon(b.getRouteN())[0]);
                            b.setMarkerOptionsRot(updateIcon(b.getRouteN())[1], busIconSize);
                        }
                        b.getMarkerRot().setPosition(b.getVPos());
                        b.getMarkerStationary().setPosition(b.getVPos());
                        // A selectedRouteFromDrawer of -1 shows every route. Any other value hides
                        // buses on the other routes.
                        if (b.getRouteN() != selectedRouteFromDrawer && selectedRouteFromDrawer != -1) {
                            b.getMarkerStationary().setVisible(false);
                            b.getMarkerRot().setVisible(false);
                        } else {
                            b.getMarkerStationary().setVisible(true);
                            // At an icon size of 18 the rotated marker is shown. Any other size
                            // redraws the bus image through updatePng instead.
                            if (busIconSize == 18)
                                b.getMarkerRot().setVisible(true);
                            else {
                                b.updatePng(getApplicationContext());
                            }
                        }
                        // Only the vehicle the service reports as closest gets its info window
                        // refreshed, using minDist1.
                        if (b.getVID() == closestVehIndex) {
                            updateInfoWindow(b, minDist1);
                        }
                    }
                }
            }
            // Unbinding comes after the update, so the data in this broadcast is still applied
            // first.
            if (intent.getBooleanExtra("unbind", false)) {
                unbindWithLocalService();
            }
            cancelAlarm("");
        }
    };
    /**
     * mService is not cleared on disconnect. mBound alone tells the receiver whether to read from
     * it.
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
            mBound = false;
        }
    };
    PowerManager pm;
    PowerManager.WakeLock wl;

    private Circle smallBlueCircle;

    private Circle blueCircle;



    Menu appMenu;


    private int storePosStatus;

    private boolean showBusStop = true;



    private int unreachableCounter;

    private int numOfBusStopCheck = 0;

    /**
     * 60,000 ms, so one shelter update every minute.
     */
    final int delayForBStop = 60000;


    LocalService mService;


    private int secondForBadgeNumber;

    NotificationCompat.Builder notifAlertBuilder;
    NotificationManager notificationManager;
    /**
     * Holds the same 19 route numbers, in the same order, as routeNumberArray.
     */
    private int[] allPointsMap = {13, 22, 23, 24, 25, 27,
            40, 41, 42, 44, 46, 48, 49,
            51, 52, 53, 54, 55, 56};
     private int[] routeNumberArray = {13, 22, 23, 24, 25, 27,
            40, 41, 42, 44, 46, 48, 49,
            51, 52, 53, 54, 55, 56};


    private int mapStyle = 1;
    private int fontSizeI = 0;
    /**
     * TITLEFONTSIZE and SNIPPETFONTSIZE have three entries each, so fontSizeI must stay between 0
     * and 2.
     */
    final int[] TITLEFONTSIZE = {12, 14, 16};
    final int[] SNIPPETFONTSIZE = {8, 10, 12};


    /**
     * Has 19 names, as many as routeNumberArray has route numbers.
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


    private java.util.List<Integer> routeNumArrayList = new ArrayList<>();

    private ArrayList<Route> routeLayers = new ArrayList<>();

    private ArrayList<Route> vehCollectedLayers = new ArrayList<>();

    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc = new ArrayList<>();

    /**
     * The receiver overwrites minDist1 and minDist2 from the service while bound.
     */
    double minDist1 = 300000.0;
    double minDist2 = 300000.0;
    double minDisAlarm = 300000.0;
    double vDist = 20000.0;

    final double[] toBeReturned = {0.0, 0.0};
    ArrayList<Long> preTimeArray = new ArrayList<>();
    ArrayList<Long> preTimeArrayVeh = new ArrayList<>();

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
    final String SAVEDMARKERKEY = "myMarkerList";
    /**
     * Holds the same ten values as SAVEDMARKER1 to SAVEDMARKER10, from 5689561 to 5689570. Change
     * both together.
     */
    public final int[] SAVEDMARKERID = {5689561, 5689562, 5689563, 5689564, 5689565, 5689566, 5689567, 5689568,
            5689569, 5689570};
    /**
     * Because this is a final one-element array, anonymous classes and lambdas, which capture only
     * final variables, can still write its slot.
     */
    final int[] activeMenuMarkerIndex = new int[1];

    /**
     * Each of these arrays has 20 entries, one more than the 19 routes, and all of them start as
     * 0.
     */
    final int[] RETROROUTECOLORS = new int[20];
    final int[] CONTRASTCOLORS = new int[20];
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
    private int ALARMC = Color.parseColor("#960106");
    final int LEVIL = Color.parseColor("#ff7a90");
    final int DEVIL = Color.parseColor("#960106");
    final int SOFTMELON = Color.rgb(122, 101, 70);
    final int AWFULDIARRHEA = Color.rgb(60, 72, 24);
    final int OPIOLY = Color.rgb(105, 117, 31);
    final int TOKYO = Color.rgb(54, 104, 103);
    final int PINK = Color.rgb(109, 117, 132);
    final int IRIS = Color.rgb(133, 98, 104);
    final int MYCOL = Color.rgb(94, 100, 150);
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
     * These are hex digits without a leading '#'. The field starts equal to LIGHTSIMPLEROUTECOLOR.
     */
    String simpleRouteColor = "c409bb";
    final String LIGHTSIMPLEROUTECOLOR = "c409bb";
    final String DARKSIMPLEROUTECOLOR = "905db1";
    final int ALERTRED = Color.rgb(211, 36, 21);
    final int VINTAGERED = Color.rgb(209, 47, 25);

    /**
     * Each string constant here spells out the int beside it. Keep each pair equal.
     */
    final int NOTIFID = 46569801;
    final String NOTIFIDCHAR = "46569801";
    final int NOTIFIDFORGROUND = 213556564;
    final String NOTIFIDFORGROUNDCHAR = "213556564";

    private String GROUP_KEY = "My alert group key";
    private ArrayList<Integer> groupedSheltersLocIndices = new ArrayList<>();
    private ArrayList<LatLng> currentBSLocation = new ArrayList<>();
    private int closestIndexInCurrentBSLocation = -1;

}
