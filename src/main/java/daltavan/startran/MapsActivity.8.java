package daltavan.startran;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MapsActivity extends AppCompatActivity
        implements
        OnMapReadyCallback,
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback {
    private TinyDB tindyDB;
    private boolean isFirstTimeChecking;
    private float totalGap;
    private int countAlarms;
    private int delayForVeh = 10000;
    private int[] routeNumberArray;
    private ArrayList<Route> routeLayers;
    private ArrayList<Vehicle> buses;
    private boolean persistentUpdate;
    private boolean isSimpleColorMode;
    private ArrayList<BriefMarker> savedMarkers;
    final int[] CONTRASTCOLORS;
    final int[] STARTRANROUTECOLORS;
    private int ALARMC;
    final int LEVIL;
    final int DEVIL;
    String simpleRouteColor;
    final int ALERTRED;
    boolean mBound = false;
    LocalService mService;
    private Toolbar toolbar;
    private boolean isPaused;
    private int pastVehicleID;
    private int closestVehIndex;
    double minDist1;
    double minDist2;
    private int fontSizeI;
    private int mapStyle;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private int busIconDrawable;
    private int busIconSize;
    SharedPreferences sharedPref;
    private int selectedRouteFromDrawer;
    double vDist;

    /**
     * Return an identifying numeric icon
     * @param i Identifying numeric
     * @return Icon for the markers
     */
    private BitmapDescriptor getNumericIcon(int i, int lr){
        // Only i from 0 to 9 has an icon. Any other value returns null. lr of 0 picks the left
        // variant, and any other value picks the right one.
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
        updateAlwaysOnNotification(true);
        // 300000.0 is the "no distance yet" value. Vehicles are reset to the same value below, so
        // later distance comparisons start over.
        minDist1 = 300000.0;
        minDist2 = 300000.0;
        vDist = 300000.0;

        // -11 stands for "no vehicle chosen yet" in both fields.
        pastVehicleID = -11;
        closestVehIndex = -11;
        countAlarms = 0;
        isFirstTimeChecking = true;
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextColor(Color.WHITE);
        totalGap = 0;

        if (selectedRouteFromDrawer > 0)
            setTitle(String.format("Route %d", selectedRouteFromDrawer));
        else
            setTitle("Relax");

        removeAlertEnabledMarker();
        // An empty reason shows no toast. "nc" is only 2 characters, and toastAMessage drops
        // messages that short, so it is silent too. A null reason throws here.
        if (why.length() > 0)
            toastAMessage(why,1);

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
        // Passing "nc" clears the alarm state but keeps the service bound.
        if (!why.equalsIgnoreCase("nc"))
            unbindWithLocalService();

    }

    /**
     * Delete the cache
     * @param context
     */
    public static void deleteCache(Context context) {
        // Any failure while clearing the cache is ignored.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
    }

    /**
     * Deletes depth first and stops at the first child that cannot be removed, leaving the rest in
     * place. Returns false for null or for a path that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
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
    private Location mLastKnownLocation;
    LatLng currentLocation;

    @Override
    public void onMapLoaded() {
        // You can now make method calls to get the map to be sized as you expect it
        if (mLastKnownLocation != null)
            currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        else{
            currentLocation = null;
        }
        // The inner if belongs to this one. An alarm still held by a bound service with a positive
        // gap is rebuilt on the map after a reload.
        if (mBound && mService != null)
            if (mService.getTotalGap() > 0.0f){
                setUpAlarm(mService.getTotalGap(), mService.getSelectedRouteForAlarm(),mService.getMarkerLatLng(), "");
            }

    }

    private GoogleMap mMap;
    private MarkerOptions[] updateIcon(int id){
        MarkerOptions vehicleIcon = null;
        boolean found = false;
        for (int i = 0; i < routeNumberArray.length; i++) {
            if (routeNumberArray[i] == id) {
                found = true;

                // The route's position i in routeNumberArray also picks its color, so
                // CONTRASTCOLORS must be at least as long as routeNumberArray.
                int color = isSimpleColorMode ? Color.parseColor("#1037b7") : CONTRASTCOLORS[i];
                // Only size 18 uses the vector drawable tinted per route. Other sizes use
                // busIconDrawable as an untinted bitmap resource.
                if (busIconSize != 18){
                    vehicleIcon = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(busIconDrawable));
                }
                else{
                    vehicleIcon =new MarkerOptions().icon(bitmapDescriptorFromVector(busIconDrawable,color));
                }
                MarkerOptions marker = new MarkerOptions().icon(bitmapDescriptorFromVector(R.drawable.bus_direction,color));
                // Index 0 is the vehicle icon and index 1 is the direction arrow, both in the same
                // color.
                return new MarkerOptions[]{vehicleIcon, marker};
            }
        }
        if (!found) {
            if (busIconSize != 18){
                vehicleIcon = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(busIconDrawable));
            }
            else{
                // A route id not found in routeNumberArray is drawn with CONTRASTCOLORS[18], even
                // in simple color mode, so that array needs at least 19 entries.
                vehicleIcon =new MarkerOptions().icon(bitmapDescriptorFromVector(busIconDrawable,CONTRASTCOLORS[18]));
            }

                MarkerOptions marker = new MarkerOptions().icon(bitmapDescriptorFromVector(R.drawable.bus_direction,CONTRASTCOLORS[18]));
            return new MarkerOptions[]{vehicleIcon,marker};
        }
        return null;
    }
    private void initializeSetting(){
        savedMarkers = tindyDB.getListBriefMarker("myMarkerList");
        // Unlike update_rate, this parse is unguarded: a non-numeric value throws
        // NumberFormatException.
        fontSizeI = Integer.parseInt(sharedPref.getString("font_size","0"));
        int rate = -1;
        try{
            rate = Integer.parseInt(sharedPref.getString("update_rate","5"));
        }
        catch(Exception e){

        }
        // Update rate index 0 to 4 maps to 3, 5, 7, 10 or 15 seconds. An unparseable value or any
        // other index falls back to 5 seconds.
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
        busIconSize = Integer.parseInt(sharedPref.getString("bus_icon_size","18"));
        mapStyle = Integer.parseInt(sharedPref.getString("map_style","1"));
        // Sizes other than 18 or 24 leave busIconDrawable as it was.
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
        // The icon size, drawable and color mode must be set before this call, because the icons
        // are rebuilt from them.
        updateIconForSettings();

        if (mMap != null)
            mMap.setInfoWindowAdapter(new MyCustomInfoWindowAdapter(this));

        persistentUpdate = sharedPref.getBoolean("recursive_bus_info",false);
    }

    private void restartIfConfigChanged(){
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // SharedPreferences keeps change listeners only weakly, so this listener is stored in a
        // field; a listener held only in a local would stop firing once collected.
        listener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equalsIgnoreCase("update_rate")) {
                    int rate = -1;
                    try{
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
                            // In this listener an index outside 0 to 4 gives 15 seconds, not the 5
                            // used in initializeSetting.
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

                        // The drawable is derived from the busIconSize already held. The size is
                        // not re-read here.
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
                        mapStyle = Integer.parseInt(sharedPref.getString("map_style","1"));
                        // A map_style outside 1 to 3 leaves style at -1, so the map, toolbar and
                        // alarm color stay unchanged.
                        int style = -1;
                        switch(mapStyle){
                            case 1:
                                style = R.raw.standard;
                                ALARMC = LEVIL;
                                simpleRouteColor = "c409bb";
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.colorDarkBlue));
                                break;
                            case 2:
                                style = R.raw.retro;
                                ALARMC = DEVIL;
                                simpleRouteColor = "c409bb";
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorActionBar));
                                break;
                            case 3:
                                style = R.raw.silver;
                                ALARMC = DEVIL;
                                simpleRouteColor = "905db1";
                                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDarkSilver));
                                break;

                        }
                        if (style > 0)
                            if (mMap != null){

                                try {
                                    boolean success = mMap.setMapStyle(
                                            MapStyleOptions.loadRawResourceStyle(
                                                    getApplicationContext(), style));
                                    // ALARMC colors the title only while an alarm gap is set.
                                    // Otherwise the title stays white.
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
                        isSimpleColorMode = sharedPref.getBoolean("two_color_mode", false);
                        // Routes are recolored before the icons, and both read isSimpleColorMode,
                        // which is set just above.
                        reColorRoutes();
                        updateIconForSettings();
                    }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    private String getTimeFromLong(long l){
        Date d = new Date(l);

        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String cText;
        // Calendar months count from 0, hence the +1.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        // Fields are not zero-padded, so 7 March 09:05:02 prints as "3/7 9:5:2". The time is in
        // the default time zone.
        cText = String.format("%d/%d %d:%d:%d",month, day,hour, minute,second);

        return cText;
    }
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
        // Type 0 shows a short toast; any other type shows a long one.
        final int len = type == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        // Messages are dropped while the activity is paused, and also when they have 2 characters
        // or fewer.
        if (!isPaused && message.length() > 2)
            Toast.makeText(getApplicationContext(), message, len).show();
    }

    // Darkens the color, moving the strongest channel into red
    private int contrastColor(int bar,int refer,int baz){
        int rFinal,gFinal, bFinal;
        int r = bar, g=refer, b=baz;
        // Max starts at 0, so channels are expected in 0 to 255; a negative red never becomes the
        // maximum.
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
            gFinal = bar;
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

        int i = 0;
        for (Route rt : routeLayers){
            if (isSimpleColorMode){
                rt.setPolylineColor(simpleRouteColor);
            }
            else{
                // Routes past the end of STARTRANROUTECOLORS keep their current color.
                if (i < STARTRANROUTECOLORS.length)
                    rt.setPolylineColor(String.format("%06X", (0xFFFFFF & STARTRANROUTECOLORS[i])));
            }
            i++;
        }
    }
    private void playAnimation(final boolean start){
        ImageView imageView = (ImageView) findViewById(R.id.load_animator);
        // gif until drawn completely
        Drawable drawable = imageView.getDrawable();

        // A drawable that is not Animatable leaves the view's visibility unchanged in both
        // directions.
        if (drawable instanceof Animatable) {
            if (start) {
                imageView.setVisibility(View.VISIBLE);
                ((Animatable) drawable).start();
            }
            else {
                // Stopping and hiding are each checked first, so repeated stop calls do nothing.
                if (((Animatable) drawable).isRunning())
                    ((Animatable) drawable).stop();
                if (imageView.getVisibility() == View.VISIBLE)
                    imageView.setVisibility(View.GONE);
            }
        }
    }

}
