package daltavan.startran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity
    implements OnMapReadyCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapLongClickListener,
    GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener,
    GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback {

    LocalService mService;

    private int[] routeNumberArray;
    private String[] routeNames;
    double minDist1;
    double minDist2;
    private ArrayList<Vehicle> buses;
    private GoogleMap mMap;
    private TinyDB tindyDB;
    private ArrayList<Vehicle> focusedRouteBuses;
    private ArrayList<BriefMarker> savedMarkers;
    long lastPress;
    private com.mikepenz.materialdrawer.Drawer result;



    private Marker alertEnabledMarkerTens;
    private int nOfAttempts;
    private int nOfAToConnect;
    private int unreachableCounter;


    private float totalGap;
    private double lastClosestDistant;
    private int closestVehIndex;
    private int countAlarms;
    private float busSpeed;
    private float currentCameraZoom;
    private boolean isPaused;
    private Toolbar toolbar;

    private int storePosStatus;
    private int samplingStatus;



    /**
     * In-app menu shows favorite GPS locations.
     */
    Menu appMenu;
    private int selectedRouteFromDrawer;
    SharedPreferences sharedPref;
    NotificationManager notificationManager;
    NotificationCompat.Builder notifAlertBuilder;
    private int busIconSize;
    private ArrayList<Integer>[] iDofRV;


    final int[] activeMenuMarkerIndex;
    final int[] RETROROUTECOLORS;
    final int[] CONTRASTCOLORS;
    final int[] STARTRANROUTECOLORS;


    final int ETHNICRED;
    final int ETHNICBROWN;
    final int ETHNICGRAY;
    final int ETHNICYELLOWBROWN;
    final int COPPER;
    final int CELERYPASTE;
    final int AQUENT;
    final int KOIRED;
    final int LIGHTYELLOW;
    final int BEIGE;
    final int BATIKRED;
    final int BATIKGREEN;
    private int ALARMC;
    final int SOFTMELON;
    final int AWFULDIARRHEA;
    final int OPIOLY;
    final int TOKYO;
    final int PINK;
    final int IRIS;
    final int MYCOL;


    final int SOUTH13TH;
    final int NICCITY;
    final int NICEAST;
    final int HOLDREGE;
    final int VINE;
    final int NORTH27TH;
    final int HEARTHOPITAL;
    final int HAVELOCK;
    final int BETHANY;
    final int OSTREET;
    final int ARNOLDHEIGHTS;
    final int VETERANSHOPITAL;
    final int UNIVERSITYPLACE;
    final int WESTA;
    final int GASLIGHT;
    final int SOUTHPOINTE;
    final int STARSHUTTLE;
    final int DOWNTOWNTROLLEY;
    final int SHERIDAN;

    private boolean runFirstTime;
    private int permissionCounter;

    boolean mBound = false;
    private BroadcastReceiver mMessageReceiver;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back from the bundle. The coordinates are written
        // only when an alert marker exists.
        savedInstanceState.putInt("selectedRouteFromDrawer", selectedRouteFromDrawer);
        if (alertEnabledMarkerTens != null) {
            savedInstanceState.putDouble("latitude", alertEnabledMarkerTens.getPosition().latitude);
            savedInstanceState.putDouble("longitude", alertEnabledMarkerTens.getPosition().longitude);
        }

    }

    private ServiceConnection mConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the launcher relaunches the app while its task already exists, this copy closes at
        // once. Otherwise a second map screen would stack on the existing task.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);



        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The builder and the channel use the same ID string. Channels exist only from Android O
        // on, so older versions use the ID in the builder alone.
        notifAlertBuilder = new NotificationCompat.Builder(this, "46569801");

        // The receiver gets only in-process broadcasts with the action "localServiceToActivity".
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("localServiceToActivity"));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("46569801", "Alert notification channel",
                            NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Onboarding opens on top while this screen still finishes its setup underneath. onResume
        // skips service work and the permission request until "first_time" is cleared.
        if (sharedPref.getBoolean("first_time", true)) {
            startActivity(new Intent(this, OnBoardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }

        setContentView(R.layout.activity_maps);


        // With readAgain set, defaults from pref_general are applied on every start. Keys that
        // already hold a value keep it.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        setTitle("Relax");

        DrawerBuilder dB = new DrawerBuilder();
        dB.withActivity(this);
        dB.build();

        // mMap stays null until onMapReady is called, which is why onResume checks it before use.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        countAlarms = 0;

        tindyDB = new TinyDB(getBaseContext());

        ArrayList<Integer> recyclerSelectedA = new ArrayList<>();
        ArrayList<Integer> recyclerSelectedB = new ArrayList<>();

        iDofRV[0] = recyclerSelectedA;
        iDofRV[1] = recyclerSelectedB;

        initializeSetting();


        focusedRouteBuses = new ArrayList<>();

        nOfAttempts = 0;
        nOfAToConnect = 0;
        unreachableCounter = 0;


        // Indices 0 to 19 are written, so RETROROUTECOLORS needs at least 20 slots.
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

        // CONTRASTCOLORS[i] pairs with STARTRANROUTECOLORS[i], so it must hold at least as many
        // entries (19 here).
        for (int i = 0; i < STARTRANROUTECOLORS.length; i++) {
            CONTRASTCOLORS[i] = contrastColor(Color.red(STARTRANROUTECOLORS[i]), Color.green(STARTRANROUTECOLORS[i]), Color.blue(STARTRANROUTECOLORS[i]));
        }

        samplingStatus = 0;
        // 300000 marks "no distance known". onResume only shows a countdown or an info window when
        // a distance is below it.
        lastClosestDistant = 300000;
        ArrayList<String> a = tindyDB.getListString("sampledRoutes");
        if (a == null) {
            storePosStatus = 1;
        } else if(a.size() == 0 ){
            storePosStatus = 1;
        }else {

            storePosStatus = 0;

            String m = tindyDB.getListString("kmlSampledRoutes").get(0);

        }
        storePosStatus  = 0;


        selectedRouteFromDrawer = -1;

        permissionCounter = 0;

        currentCameraZoom = 0;

        // A restored selection overrides the -1 "all routes" default.
        if (savedInstanceState != null) {
            selectedRouteFromDrawer = savedInstanceState.getInt("selectedRouteFromDrawer");
        }


        ImageView nextS = findViewById(R.id.next_station);

        nextS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument gives the step: 1 for the next station, -1 for the previous one.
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
        // The service is started as well as bound, so it keeps running after unbinding until
        // stopSelf is called; a bind alone would end it with the last client.
        Intent i = new Intent(getApplicationContext(), LocalService.class);
        startService(i);
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAlarm("");
    }

    /**
     * Terminate service connection with local service, release wake lock if needed
     */
    private void unbindWithLocalService() {

        // Clearing mBound first makes a repeated call a no-op. The wake lock is released only
        // while held, because releasing an unheld reference-counted wake lock throws.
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
        // lastPress starts at 0, so the first press always shows the hint. A second press within
        // 5000 ms cancels any alarm and closes the task.
        long t = System.currentTimeMillis();
        if (t - lastPress > 5000) {
            Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_LONG).show();
            lastPress = t;
        } else {
            // The service alarm is cancelled only while bound; the activity's own alarm is always
            // cancelled.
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
        // onCreateOptionsMenu can run more than once, so the menu is cleared to avoid duplicate
        // entries. A saved marker's ID must not equal a menu_main item ID, since those cases are
        // matched first on selection.
        menu.clear();
        int XY = 0;
        int[] positionFromTopLeft = new int[1];

        if (savedMarkers != null) {
            for (int i = 0; i < savedMarkers.size(); i++) {
                positionFromTopLeft[0] = i;
                // After the loop this holds the last marker's index, size minus one.
                activeMenuMarkerIndex[0] = i;
                MenuItem item = menu.add(XY, savedMarkers.get(i).getID(), i, savedMarkers.get(i).getMarkerTitle());
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setTitle(savedMarkers.get(i).getMarkerTitle());
            }
        }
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

        switch (item.getItemId()) {

            case R.id.refresh_bus: {
                showBusPosition();
                return true;
            }

            case R.id.cancel_alarm: {
                // A positive totalGap means an alarm is set, and only the message differs. The
                // notification is removed either way.
                if (totalGap > 0) {
                    cancelAlarm("You canceled the alarm!");
                } else {
                    cancelAlarm("No alarm has been set to be canceled!");
                }
                removeNotification();
                return true;
            }

            default: {
                // The search is linear, and the first marker with a matching ID wins.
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
        // This cancels only a notification posted under the integer ID 46569801.
        manager.cancel(46569801);
    }

    /**
     * Refreshes bus markers from the bound service and rebuilds the navigation drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sharedPref.getBoolean("first_time", true)) {
            runFirstTime = true;
        } else {
            runFirstTime = false;
        }

        isPaused = false;

        if (!runFirstTime) {

            if (mBound && mService != null) {
                // The service's runnables are stopped while the activity is in front. The activity
                // restarts its own via manageRunnables(true) below.
                mService.stopRunnables();
                // Service state is copied only while it reports an alarm (totalGap above zero). An
                // empty bus list from the service leaves the current list in place.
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

                    if (minDist1 < 300000) {
                        // Seconds left are distance divided by busSpeed. For example, 1500 / 5 =
                        // 300 s, shown as "5:00 min:sec"; 65 s is shown as "1:05", with a zero
                        // padded below ten seconds.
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

                                // Markers are created on first use. updateIcon returns the
                                // stationary option at index 0 and the rotated one at index 1.
                                if (vehicle.getMarkerStationary() == null) {
                                    vehicle.setMarkerOptionsStationary(updateIcon(vehicle.getRouteN())[0]);
                                    vehicle.setMarkerOptionsRot(updateIcon(vehicle.getRouteN())[1], busIconSize);
                                }

                                vehicle.getMarkerStationary().setPosition(vehicle.getVPos());
                                // selectedRouteFromDrawer of -1 shows every route. At icon size 18
                                // the rotated marker is shown; any other size redraws the image
                                // instead. Hidden routes hide both markers.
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
                            if(mService != null) {
                                ArrayList<Vehicle> focusedRouteBuses = mService.getFocusedRouteBuses();
                                // Only the first focused bus feeds the info window, and only once
                                // its distance is below the 300000 sentinel.
                                if (focusedRouteBuses != null && focusedRouteBuses.size() > 0 && focusedRouteBuses.get(0).getDistanceToMarker() < 300000) {
                                    updateInfoWindow(focusedRouteBuses.get(0), minDist1);
                                }
                            }
                        }
                    } else {
                        // When the map is not ready yet, the bus list is replaced with an empty
                        // one.
                        this.buses = new ArrayList<>();
                    }

                }

            }

            if (mMap != null) {
                showBusPosition();
            }
            manageRunnables(true);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The drawer is rebuilt on every resume so the route list and badges follow the current
        // settings. This build replaces the bare drawer made in onCreate.
        DrawerBuilder dB = new DrawerBuilder();
        dB.withActivity(this)
                .withToolbar(toolbar)
                .withDisplayBelowStatusBar(true)
                .withActionBarDrawerToggleAnimated(true);

        PrimaryDrawerItem showall = new PrimaryDrawerItem().withIdentifier(1000).withName("Show all buses").withIcon(R.drawable.ic_map_black_24dp);
        dB.addDrawerItems(showall, new DividerDrawerItem());

        // Index i is shared by routeNumberArray, routeNames and STARTRANROUTECOLORS, so routeNames
        // and the color array must be at least as long as routeNumberArray.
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
        // Clicks are routed by position, not identifier. Position 0 is "Show all", 1 a divider, 2
        // to length+1 the routes, then a divider, then settings at length+3, feedback at length+4
        // and help at length+5. With 19 routes, help sits at position 24 but has identifier 23.
        // Adding or reordering items shifts every branch below.
        this.result = dB.withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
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
                return false;
            }
        }).build();

        nOfAttempts = 0;
        nOfAToConnect = 0;

        updateBadgeNumbers();
        restartIfConfigChanged();

        if (!runFirstTime) {
            // permissionCounter is reset only in onCreate, so location permission is requested at
            // most once per activity instance.
            if (permissionCounter == 0) {
                permissionCounter++;
                getLocationPermission();
            }

        }
    }
}
