package daltavan.startran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, 
		GoogleMap.OnInfoWindowLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback  {
	
	private float humanSpeed; //meters/second
	public final int[] SAVEDMARKERID;

	private boolean mLocationPermissionGranted;

    private GoogleMap mMap;
    private ArrayList<Vehicle>buses;
    private Location mLastKnownLocation;
    private float totalGap;

    private List<Integer>routeNumArrayList;

    private int selectedRouteFromDrawer;	///Route number
	private int selectedRouteForAlarm;	///Route number
    final int[] STARTRANROUTECOLORS;

    private ArrayList<BriefMarker> savedMarkers;
    LatLng currentLocation;
    private TinyDB tindyDB;
    Menu appMenu;

    private Marker alertEnabledMarkerTens;
    private Marker alertEnabledMarkerOnes;

    private Circle alertCircle;
	
	/**
	 * Shows the alarm dialog for a chosen map point. It does nothing when no bus data has been
	 * loaded. On confirm it sets an alarm for the route picked in the drawer and can also save the
	 * point as a marker.
	 */
	public void getUserPreference(final LatLng latLng) {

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
        final String[] items = new String[] {"1 min","90 sec","2 min","2.5 min","3 min","3.5 min","4 min","4.5 min"};
        final TextView routeNumberView = (TextView) pView.findViewById(R.id.textViewRN);
        final TextView headsUpView = (TextView) pView.findViewById(R.id.textView_headsUp);
        final TextView tVWalk= (TextView) pView.findViewById(R.id.textView_walk);
        final ImageButton button= (ImageButton) pView.findViewById(R.id.iBArrow);
        // Route colours are looked up by position: the route's index in routeNumArrayList picks
        // the entry in STARTRANROUTECOLORS, so the two must stay in the same order. If the route
        // is not in the list (-1), the arrow keeps its default tint.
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

        // Walking time needs the user's location, so the walking option is disabled without
        // location permission.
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

        // Ticking save shows the title and description fields; unticking hides them again.
        checkBoxSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
                // Walking time stays 0 when walking is unticked or no location is known, so the
                // alarm then covers only the heads-up time.
                double durationBetweenStartsAndStops=0;
                if (checkBoxWalking.isChecked()) {
                    if (mLastKnownLocation!=null) {
                        currentLocation = new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                        // Straight-line distance divided by humanSpeed, plus 15%. For example,
                        // 1000 m at 1.25 m/s is 800 s, and 800 * 1.15 = 920 s.
                        durationBetweenStartsAndStops = SphericalUtil.computeDistanceBetween(currentLocation, latLng) / humanSpeed * 1.15;  ///walking time plus 15% margin
                        // 1200 s is the 20 minute limit. The same limit is checked again on the
                        // total further down.
                        if (durationBetweenStartsAndStops > 1200.) {
                            toastAMessage("No walking duration of larger than 20 minutes is allowed.", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    else {
                        toastAMessage("Cannot find your current location!", Toast.LENGTH_SHORT);
                    }
                }
                double totalGapTime=headsUpTime+durationBetweenStartsAndStops;
                // The 10 s task-switch allowance goes into the alarm time but not into the total
                // shown to the user. With a 90 s heads-up and no walking, the message shows 90 s
                // and the alarm gets 100 s.
                double alarmGapTime=10.+totalGapTime;      ///here, assume it always takes 10 seconds to task switch.
                if (alarmGapTime> 1200.)
                {
                    toastAMessage("No total gap duration of larger than 20 minutes is allowed.", Toast.LENGTH_SHORT);
                }
                else {

                    ///here, I can calculate the time I need
                    String int_totalGapTime;
                    final float f_totalGapTime = (float) (totalGapTime);
                    // The seconds part is a float, so it prints with a decimal. For example, 125 s
                    // shows as "2:05.0 min:sec".
                    int_totalGapTime = String.format("The total gap time is %s", (int) f_totalGapTime / 60 + ":" + ((f_totalGapTime % 60 < 10.) ? ("0" + (f_totalGapTime % 60)) : (f_totalGapTime % 60)) + " min:sec");

                    setUpAlarm((float) alarmGapTime, selectedRouteFromDrawer, latLng,int_totalGapTime);

                    ///This is for saving the markers
                    if (checkBoxSave.isChecked()) {
                        EditText et_title= (EditText)pView.findViewById(R.id.title_marker);
                        EditText et_description=(EditText)pView.findViewById(R.id.description_marker);
                        String title=et_title.getText().toString();
                        String description=et_description.getText().toString();
                        // The list is reloaded from storage before adding, so the write below
                        // stores the full saved set and not a stale copy.
                        savedMarkers = tindyDB.getListBriefMarker("myMarkerList"); ///Gets the list of saved markers
                        int numberOfMarkers;
                        if (savedMarkers !=null) {
                            numberOfMarkers= savedMarkers.size();
                        }
                        else {
                            savedMarkers = new ArrayList<BriefMarker>();
                            numberOfMarkers=0;
                        }

                        if (title==null || title.trim().equalsIgnoreCase("")){
                            title=String.format("Route %d",selectedRouteForAlarm,numberOfMarkers+1);
                        }
                        if(description==null || description.trim().equalsIgnoreCase("")) description="";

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
                                // The whole list is written back under "myMarkerList", the same
                                // key the edit and delete actions use.
                                tindyDB.putListBriefMarker("myMarkerList", savedMarkers);
                            } else {
                                toastAMessage("No available id to save the marker!", Toast.LENGTH_LONG);
                            }
                        }
                        else{
                            toastAMessage("No more than 10 alarms can be stored!",Toast.LENGTH_LONG);
                        }
                        // Rebuilds the menu so it reflects the saved markers.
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


    /**
     * Shows the dialog for an existing saved marker. It fills in the stored heads-up time, walking
     * choice, title and description, then lets the user set the alarm, update the marker, or
     * delete it.
     */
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

        // Hides the save-pinpoint frame, because this marker is already saved and is updated by
        // "set".
        frameLayout.setVisibility(View.GONE);

        final int thisRouteNumber = bMarker.getRouteNumber();

        routeNumberView.setText(Integer.toString(thisRouteNumber));
        final int indexColor=routeNumArrayList.indexOf(thisRouteNumber);
        if (indexColor!=-1)
            button.setColorFilter(STARTRANROUTECOLORS[indexColor], PorterDuff.Mode.SRC_IN);
        final double headsUpTime=bMarker.getHeadsUpTime();  //in seconds
        for (int i=0;i<items.length;i++) {
            // Reverse of the spinner mapping: position i stands for (i+2)*30 seconds, so 60 s is
            // position 0 and 270 s is position 7. The small tolerance allows for comparing
            // doubles. If nothing matches, the spinner keeps its current selection.
            if (Math.abs(headsUpTime - (i+2) * 30) < 1e-3) {
                spinner_hUp.setSelection(i);
                break;
            }
        }
        // A saved walking time above 10 s counts as walking having been chosen.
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
                // Position to seconds: position 0 ("1 min") gives 60, position 3 ("2.5 min") gives
                // 150.
                double headsUpTime=(spinner_hUp.getSelectedItemPosition()+2)*30;
                // Unlike the new-point dialog, the 10 s task-switch allowance is already part of
                // the total here. That total goes to setUpAlarm and to the displayed text
                // unchanged.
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
                    // The total is only checked against 1200 s when walking is ticked. Without
                    // walking the most it can be is 270 + 10 = 280 s.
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

                savedMarkers = tindyDB.getListBriefMarker("myMarkerList"); ///Gets the list of saved markers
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
                bMarker.setGapTimeForWalking(durationBetweenStartsAndStops);
                bMarker.setMarkerTitle(title);
                bMarker.setMarkerDescription(description);
                // The marker is matched by id and replaced in place. The list is stored and the
                // menu rebuilt only when a match is found. The alarm below is set either way.
                for (int i=0;i<savedMarkers.size();i++){
                    if (savedMarkers.get(i).getID()==bMarker.getID()){
                        savedMarkers.set(i,bMarker);
                        ///once it is found, it will automatically stop looping
                        tindyDB.putListBriefMarker("myMarkerList",savedMarkers);
                        addMenuItems(appMenu);
                        break;
                    }
                }

                ///here, I can calculate the time I need
                String int_totalGapTime;
                final float f_totalGapTime = (float) (totalGapTime);
                int_totalGapTime = String.format("The total gap time is %s", (int) f_totalGapTime / 60 + ":" + ((f_totalGapTime % 60 < 10.) ? ("0" + (f_totalGapTime % 60)) : (f_totalGapTime % 60)) + " min:sec");
                setUpAlarm(f_totalGapTime, thisRouteNumber, latLng,int_totalGapTime);

            }
        });

        builder.setNeutralButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes by id from the last loaded savedMarkers list, then stores that list and
                // refreshes the menu.
                for (Iterator itr = savedMarkers.iterator(); itr.hasNext();) {
                    BriefMarker item = (BriefMarker) itr.next();
                    if (item.getID() == bMarker.getID()) {
                        itr.remove();
                        tindyDB.putListBriefMarker("myMarkerList",savedMarkers);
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

    /**
     * Places the alert markers and circle for a route. For two-digit routes each digit gets its
     * own marker, anchored side by side. For route 42, the tens marker shows 4 at anchor x 0.472
     * and the ones marker shows 2 at anchor x 0.194.
     */
    private void setUpAlertEnabledMarker(int routeNumberValue,LatLng lng) {
        ///two-digit routes get one marker per digit, placed side by side
        int secondDigit=0;
        if (routeNumberValue/10>0){
            secondDigit=routeNumberValue%10;
        }
        MarkerOptions or1=new MarkerOptions().position(lng).title("Alert marker => route "+routeNumberValue).snippet(String.format("The total heads up time is %.0f seconds.",totalGap))
                .icon(getNumericIcon(secondDigit,1));

        if (routeNumberValue/10>0) {
            MarkerOptions or2 = new MarkerOptions().position(lng).title("Alert marker => route " + routeNumberValue).snippet(String.format("The total heads up time is %.0f seconds.", totalGap))
                    .icon(getNumericIcon(routeNumberValue / 10, 0));
            or1.anchor(0.19444445f,1);
            or2.anchor(0.4722222f,1);
            alertEnabledMarkerOnes=mMap.addMarker(or1);
            alertEnabledMarkerTens=mMap.addMarker(or2);
        }
        else {
            alertEnabledMarkerOnes = mMap.addMarker(or1);
            or1.anchor(0,1);
        }
        // Only one alert circle is kept; the previous one is removed before a new one is added.
        if (alertCircle!=null) alertCircle.remove();
        // Circle has a 100 m radius. The 0x44 alpha keeps the red fill see-through.
        CircleOptions circleOptions=new CircleOptions().center(lng).radius(100.).fillColor(0x44FF0000).strokeColor(Color.parseColor("#e6d9534f")).strokeWidth(2f);
        alertCircle=mMap.addCircle(circleOptions);
        // The circle is only shown when zoomed in beyond level 15.
        if (mMap.getCameraPosition().zoom>15) alertCircle.setVisible(true); else alertCircle.setVisible(false);
    }

    /**
     * Each piece may not exist yet; the tens marker is only created for two-digit routes, hence
     * the null checks.
     */
    private void removeAlertEnabledMarker(){
        if (alertEnabledMarkerTens!=null) alertEnabledMarkerTens.remove();
        if (alertEnabledMarkerOnes!=null) alertEnabledMarkerOnes.remove();
        if (alertCircle!=null) alertCircle.remove();
    }
}
