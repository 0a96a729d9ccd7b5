package daltavan.startran;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback
{
    //region Class Members
    private GoogleMap mMap;
    private boolean loadShelters;
    private int[] routeNumberArray;
    private Marker alertEnabledMarkerTens;
    private Marker alertEnabledMarkerOnes;
    private TinyDB tindyDB;
    private ArrayList<Vehicle> buses;
    private ArrayList<Route> routeLayers;
    private List<Integer> routeNumArrayList;

    private int countAlarms;
    private int nAlarms;
    private float busSpeed;
    private int selectedRouteForAlarm;
    private String GROUP_KEY;

    /**
     * Both are in metres, converted to feet with 3.28 when displayed.
     */
    double minDist1, minDist2; //distances to the alarm marker

    private ArrayList<Shelter> shelters;
    private ArrayList<Route> vehCollectedLayers;
    NotificationManager notificationManager;
    NotificationCompat.Builder notifAlertBuilder;
    ArrayList<Long> preTimeArray;
    private RequestQueue queueResponseBStops;
    private boolean persistentUpdate;
    /**
     * Two parallel lists: [0] holds vehicle ids and [1] holds the matching route numbers.
     */
    private ArrayList<Integer>[] iDofRV;
    private ArrayList<ArrayList<LatLng>> groupedSheltersLoc;
    private Drawer result;
    StringBuilder shelterUrl;
    /**
     * A single dialog instance is kept so a second failure does not open a second dialog.
     */
    private AlertDialog warningDialog;//kept so that the dialog is not shown twice
    LocalService mService;
    boolean mBound;
    //endregion

    //region Region1. Warning Dialog, BusStops

    /*
     * asks the user whether to exit the application when the server is unreachable
     */
    private void showWarningDialog()
    {
        // Without this guard, repeated failures would stack several identical dialogs.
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
                // The service's alarm is cancelled first, then the local one, and then the task is
                // removed, so no alarm outlives the exit.
                if (mService!=null && mBound)
                {
                    mService.cancelAlarm("",false);
                }
                cancelAlarm("");
                finishAndRemoveTask();

            }
        });
        // Declining only dismisses the dialog; the activity keeps running.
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
        // Showing a dialog while the activity is finishing throws, so it is only created in that
        // case.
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
        if (vehCollectedLayers == null)
        {
            vehCollectedLayers = new ArrayList<>();
        }
        //first time initialize all layers.
        if (vehCollectedLayers.size() == 0)
        {
            // With no buses there is nothing to sample, and the layers stay uninitialized until
            // buses arrive.
            if (buses == null || buses.size() == 0)
            {
                return;
            }
            // On the initializing call no point is recorded, so the vehicle's current position is
            // lost for that call.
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
                    // At exactly five samples the list is handed to setInitLatLng, before the
                    // sixth point is appended.
                    if (len == 5)
                    {
                        route.setInitLatLng(tempLL);
                    }
                    // Points are appended only while the layer holds fewer than 20.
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
    private void store(ArrayList<Route> Routes)
    {
        //save every route sample as a single string, its points split by new lines
        ArrayList<String> routeSamples = new ArrayList<>();
        for (Route r : Routes)
        {

            // Routes without points are skipped. The stored list is replaced even when it ends up
            // empty.
            if (r.getCoords().size() > 0)
            {
                String routeTemp = String.format("Route=%d\n", r.getRoutN());
                for (LatLng pnt : r.getCoords())
                {
                    // Longitude comes first, as KML coordinates expect, with six decimals per
                    // value.
                    routeTemp += String.format("%.6f,%.6f\n", pnt.longitude, pnt.latitude);

                }
                routeSamples.add(routeTemp);
            }

        }

        // saveAsKmlFormat relies on this layout: line 0 is the header, and every following line is
        // one point.
        tindyDB.putListString("sampledRoutes", routeSamples);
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

            String txtMsg = messageHeader + rS + " </coordinates>\n" +
                    "      </LineString>\n" +
                    "    </Placemark>\n";
            // Only even-indexed lines are visited, and only every fifth i gets a point placemark.
            // For example, a sample of 21 lines (header plus 20 points) gives a bound of 10, so i
            // runs 1..9 and only i=5 emits line 10.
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
        tindyDB.putListString("kmlSampledRoutes", kmlRoutes);

    }

    /*
     * adds a vehicle to the buses list
     */
    private Vehicle addVehicle(int id, LatLng currPos, float km_per_hr_speed, int routeNum, String title, String snippet, boolean isStationary)
    {
        MarkerOptions[] carMarkerOptions = updateIcon(routeNum);
        // Exactly two marker options are needed, one per vehicle marker; anything else means no
        // vehicle.
        if (carMarkerOptions == null || carMarkerOptions.length != 2)
        {
            return null;
        }
        carMarkerOptions[0].position(currPos).title(title).snippet(snippet);
        carMarkerOptions[1].position(currPos).title(title).snippet(snippet);
        Vehicle tempVehicle = null;
        // Only route numbers 1..99 are accepted. Stationary vehicles and out-of-range routes
        // return null and are not added to buses.
        if (routeNum > 0 && routeNum < 100)
        {
            if(!isStationary)
            {
                tempVehicle = new Vehicle(id, currPos, km_per_hr_speed, routeNum, carMarkerOptions[1], carMarkerOptions[0], isStationary, mMap);
                //the vehicle is hidden initially
                tempVehicle.getMarkerStationary().setVisible(false);
                tempVehicle.getMarkerRot().setVisible(false);
                buses.add(tempVehicle);
                // iDofRV[0] and iDofRV[1] are parallel lists: index i holds a vehicle's id and its
                // route number, so they must always be appended together.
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
    private void runAlarmProcedures(double xd, double xd1)
    {
        // The counter is raised before the notification is built, so the "remaining alarms" line
        // (nAlarms - countAlarms + 1) counts the current alarm. With nAlarms=3, the first trigger
        // shows 3.
        countAlarms += 1;
        String notifTitle = String.format("Heads up for route %d", selectedRouteForAlarm);
        updateAlwaysOnNotification(false);
        createNotification(alertEnabledMarkerOnes, notifTitle, "time");
        // A non-persistent alarm is cancelled after its first trigger. A persistent one is
        // cancelled once countAlarms exceeds nAlarms, e.g. on the fourth trigger when nAlarms is
        // 3.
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
        // The quotient is split as value/60 and value%60 and shown as min:sec. For example, 754
        // becomes "12:34 min:sec".
        long minutesRemaining = (long) (dist / busSpeed);
        if (m != null)//avoid null pointer exception
        {
            String timeString = "";
            timeString += ((int) minutesRemaining / 60) + ":";
            long seconds = minutesRemaining % 60;
            timeString += (seconds < 10) ? ("0" + seconds) : (seconds);
            timeString += " min:sec";
            // 3.28 feet per metre. Beyond 5280 ft the distance is shown in miles with one decimal,
            // e.g. dist 2000 gives 6560 ft, shown as "1.2 (mile)".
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
                    // The map shows one info window at a time, so the vehicle's window is opened
                    // only when neither alarm marker shows its own. If alertEnabledMarkerOnes is
                    // null, no window is opened.
                    m.getMarkerStationary().showInfoWindow();
                }
            }
        }
    }

    private void updateBadgeNumbers()
    {
        if (buses == null) return;
        if (buses.size() == 0) return;
        // Drawer badge identifiers are the route index plus 2, so routeNumberArray[0] updates item
        // 2. An empty bus list leaves the badges unchanged.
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
        if (mMap == null)
        {
            return;
        }
        if (routeLayers.size() == 0)
        {
            return;
        }

        // Markers are created only when the shelter list is empty. Later responses only refresh
        // the snippets of shelters already in the list, matched by ShelterId.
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
                            Calendar cal=Calendar.getInstance();
                            Calendar cal1=Calendar.getInstance();
                            JSONArray shelterArray = response.getJSONArray("ShelterArray");
                            for (int i = 0; i < shelterArray.length(); i++)
                            {
                                JSONObject shlClass = shelterArray.getJSONObject(i);
                                JSONObject shelterObj = shlClass.getJSONObject("Shelter");
                                JSONArray routeJSONArray = shelterObj.getJSONArray("routeLogNumbers");
                                int[] routeArray=new int[routeJSONArray.length()];
                                for(int jIter=0;jIter<routeJSONArray.length();jIter++)
                                {
                                    routeArray[jIter]=routeJSONArray.getInt(jIter);
                                }
                                int shelterID = shelterObj.getInt("ShelterId");
                                String shelterTitle = shelterObj.getString("ShelterName");
                                // The feed sends coordinates scaled by 100000, e.g. 4081234
                                // becomes 40.81234.
                                double shelterLat = shelterObj.getDouble("Latitude") / 100000.0;
                                double shelterLng = shelterObj.getDouble("Longitude") / 100000.0;
                                JSONObject depTimesJSONObj= shelterObj.getJSONObject("PredictionTimes");
                                Iterator<String> depTimeItr=depTimesJSONObj.keys();
                                // preTimeArray is shared across shelters and cleared for each one.
                                // Arrival times are shown only when exactly two predictions are
                                // present; otherwise the existing snippet is left as it is.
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
                                    BitmapDescriptor shelterIcon = bitmapDescriptorFromVector(R.drawable.ic_flag_black_24dp,
                                            Color.rgb(150, 25, 50));
                                    MarkerOptions shelterMarkOptions = new MarkerOptions().position(shLatLng).
                                            icon(shelterIcon).snippet(tmp).title("");
                                    Shelter currenctShelter = new Shelter(routeArray, shelterID, shelterTitle,
                                            shelterMarkOptions, mMap);
                                    for (int routeN : routeArray)
                                    {
                                        // Every route number a shelter lists must appear in
                                        // routeNumArrayList, because groupedSheltersLoc is indexed
                                        // by that position.
                                        groupedSheltersLoc.get(routeNumArrayList.indexOf(routeN)).add(shLatLng);
                                    }
                                    shelters.add(currenctShelter);
                                }
                                else
                                {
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
                            // A malformed entry stops the loop. Shelters processed before it stay
                            // in the list, so on the next call loadShelters is false and the rest
                            // are never created.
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
        // The tag lets pending requests be cancelled with queue.cancelAll(this).
        jsonShelterObjReq1.setTag(this);
        queueResponseBStops.add(jsonShelterObjReq1);

    }
    //endregion

    //region Helper functions
    private void createNotification(Marker m, String title, String content)
    {
        if (m == null)
        {
            return;
        }

        //show a notification when alarm was triggered.
        // Set the intent that will fire when the user taps the notification
        Intent intent = new Intent(this, MapsActivity.class);
        // Tapping the notification opens this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

           /*set small icon*/
        notifAlertBuilder.setSmallIcon(R.drawable.notification_alert_small);

           /*set the priority */
        notifAlertBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        /*Add text to the notification. Consider inbox style to support multiple itmes*/

        if (content.equals("time"))
        {
            Date now = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(now);
            // The fields are not zero-padded, so 9:05:07 shows as "9:5:7".
            String alarmTime = "Triggered time " + String.format("%d:%d:%d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            String disToMarker = "Distance to the marker: " + String.format("%.0f", minDist1 * 3.28) + " ft";
            String remaingAlarmsSTR = "Number of remaining alarms: " + String.format("%d", nAlarms - countAlarms + 1);

            Spannable alarmSpannable = new SpannableString(alarmTime);
            Spannable distToMarkerSpannable = new SpannableString(disToMarker);
            Spannable remAlarmSpannable = new SpannableString(remaingAlarmsSTR);

            // Each bold span starts at the value, not the label: "Triggered time " is 15
            // characters and "Distance to the marker: " is 24. If a label's wording changes, its
            // offset must change with it.
            alarmSpannable.setSpan(new StyleSpan(Typeface.BOLD), 15, alarmSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distToMarkerSpannable.setSpan(new StyleSpan(Typeface.BOLD), 24, distToMarkerSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remAlarmSpannable.setSpan(new StyleSpan(Typeface.BOLD), 27, remAlarmSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The remaining-alarms line is shown only for persistent alarms.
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
        // All alarm notifications share one group key so they are bundled together.
        notifAlertBuilder.setGroup(GROUP_KEY);

        notifAlertBuilder.setContentIntent(pendingIntent);
        // A fixed id means each new alarm replaces the previous alarm notification instead of
        // stacking.
        notificationManager.notify(46569801, notifAlertBuilder.build());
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
            notifTitle = String.format("Alarm for route %d", selectedRouteForAlarm);
            // The quotient is split into minutes and seconds the same way as in updateInfoWindow.
            // For example, minDist1 900 at busSpeed 10 gives "Arrives in 1 min and 30sec."
            long timeArrival1 = (long) (minDist1 / busSpeed);
            long timeArrival2 = (long) (minDist2 / busSpeed);
            notifText = "Arrives in " + ((int) timeArrival1 / 60) + " min and ";
            long seconds = timeArrival1 % 60;
            notifText += (seconds < 10) ? ("0" + seconds) : (seconds);
            notifText += "sec.";
            if (minDist2 != 300000.0)
            {
                //second distance was set
                notifText += "Next in " + ((int) timeArrival2 / 60) + " min and ";
                seconds = timeArrival2 % 60;
                notifText += (seconds < 10) ? ("0" + seconds) : (seconds);
                notifText += "sec.";

            }
        }
        // Nothing is posted unless the service is bound. The service's builder is reused and
        // posted under a fixed id, so each call replaces the previous post with that id.
        if (mBound)
        {
            if (mService != null)
            {
                mService.getAlwaysOnNotificationBuilder().setContentTitle(notifTitle);
                mService.getAlwaysOnNotificationBuilder().setContentText(notifText);
                notificationManager.notify(213556564, mService.getAlwaysOnNotificationBuilder().build());
            }
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable)
    {
        Canvas canvas = new Canvas();
        // The drawable must report a positive intrinsic size, because createBitmap throws for zero
        // or negative dimensions.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    //endregion
}
