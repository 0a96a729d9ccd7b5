/*
 * Models one transit route on a Google Map. It loads the route's vertices from a bundled JSON
 * resource, or falls back to the given coordinates, and draws them as a hidden, translucent
 * polyline with direction arrows drawn into the line itself. It also keeps pRouteP, a copy of the
 * path resampled to points about 20 m apart. Nearest-point lookup, along-route distance estimates
 * and temporary partial polylines all work on pRouteP, and its indices treat the path as a closed
 * loop, so a range may wrap past the end. Loading and drawing happen in the constructor, so
 * updateCamera and recoloring depend on it having drawn something. A separate initLatLng path,
 * resampled on demand, is used to tell which of two positions lies further along it.
 */
package daltavan.startran;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
    /**
     * Box around the points last passed to drawPoly; updateCamera reads it and stays null until
     * drawPoly has run.
     */
    private LatLngBounds bounds;
    private int routeID;
    /**
     * Route number that selects both the entry in the JSON "Routes" array and the key inside that
     * entry.
     */
    private int routN;
    private String routeName;
    /**
     * Expected as six hex digits RRGGBB without '#', because drawing prefixes "#59" to form an
     * AARRGGBB color with alpha 0x59 (about 35% opacity).
     */
    private String routeColor;
    private String vehColor;
    private Context context;
    /**
     * Reference path that createInitPoints resamples for checkLoop.
     */
    private ArrayList<LatLng> initLatLng= new ArrayList<>();
    private Polyline thisPoly, tempPoly;
    /**
     * Drawn instead of the JSON points when createAllPoints finds none.
     */
    private ArrayList<LatLng> coords = new ArrayList<>();
    /**
     * Extra polylines that setPolylineColor recolors together with thisPoly.
     */
    private List<Polyline> polylineDirection = new ArrayList<>();
    /**
     * Target spacing in meters between pRouteP samples, and the factor that turns a sample count
     * into meters in estimateDistance.
     */
    private int eachSegmentLength = 20;
    /**
     * Only the value 0 lets createAllPoints load from the resource.
     */
    private int samplingStatus = 0;
    /**
     * Position i pairs with entry i of the JSON "Routes" array: that entry is read only when routN
     * equals the number stored here.
     */
    private int[] allPointsMap = {13,22,23,24,25,27,40,41,42, 44, 46,48,49,51,52,53,54,55,56};
    /**
     * Vertices as read from JSON, with the first vertex appended again at the end to close the
     * loop.
     */
    private List<LatLng> rawPoints;
    /**
     * Vertices plus interpolated points, without the closing duplicate, so index size-1 is
     * followed by index 0.
     */
    private List<LatLng> pRouteP;
    private GoogleMap mMap;
    private List<Long> intervals;


    private List<List<LatLng>> directions = new ArrayList<>();

    /**
     * Arrow size in meters; it also sets the 800 m and 80 m segment-length thresholds in
     * createAllPoints.
     */
    private double arrow_pointer_len = 20;

    private List<LatLng> VehCreatedPoints;

    /**
     * Display path: the vertices, with the arrow detours inserted between them.
     */
    private List<LatLng> rawPointsToShow;


    /**
     * With samplingStatus 0, it loads the resource points and draws them with arrows, or draws
     * coords if none were loaded. Any other value leaves the route undrawn and its sample lists
     * empty.
     */
    public Route(int routeID, int routN, String routeName, String routeColor, String vehColor, ArrayList<LatLng> coords, int samplingStatus, GoogleMap map, Context context){
        pRouteP = new ArrayList<>();
        rawPoints = new ArrayList<>();
        rawPointsToShow = new ArrayList<>();
        intervals = new ArrayList<>();
        VehCreatedPoints = new ArrayList<>();
        this.routeID = routeID;
        this.routN = routN;
        this.routeName = routeName;
        this.routeColor = routeColor;
        this.vehColor = vehColor;
        this.coords = coords;
        mMap = map;
        this.context = context;
        this.samplingStatus = samplingStatus;
        if(samplingStatus == 0){
            if(!createAllPoints()) {
                drawPoly(coords);
            }else{
                drawPoly(rawPointsToShow);
            }
        }
    }

    /**
     * Same as the other constructor with samplingStatus fixed at 0, except that nothing is drawn
     * when neither the resource nor coords supply points.
     */
    public Route(int routeID, int routN, String routeName, String routeColor, String vehColor, ArrayList<LatLng> coords, GoogleMap map, Context context){
        pRouteP = new ArrayList<>();
        rawPoints = new ArrayList<>();
        rawPointsToShow = new ArrayList<>();
        intervals = new ArrayList<>();
        VehCreatedPoints = new ArrayList<>();
        this.routeID = routeID;
        this.routN = routN;
        this.routeName = routeName;
        this.routeColor = routeColor;
        this.vehColor = vehColor;
        this.coords = coords;
        mMap = map;
        this.context = context;
        samplingStatus = 0;
        if(samplingStatus == 0){
            if(!createAllPoints()) {
                if (coords != null)
                    drawPoly(coords);
            }else{
                drawPoly(rawPointsToShow);
            }
        }
    }


    public int getRoutN() {
        return routN;
    }

    public void setRoutN(int routN) {
        this.routN = routN;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteColor() {
        return routeColor;
    }

    public void setInitialRouteColor(String routeColor) {
        this.routeColor = routeColor;
    }

    /**
     * Uses the same "#59" alpha prefix as drawPoly, so the new color must also be six hex digits.
     */
    public void setPolylineColor(String color){
        if (thisPoly != null) {
            thisPoly.setColor(Color.parseColor("#59" + color));
        }
        if (polylineDirection != null){
            for(Polyline p:polylineDirection){
                p.setColor(Color.parseColor("#59" + color));
            }
        }
    }

    public ArrayList<LatLng> getCoords() {
        return coords;
    }

    public void setCoords(ArrayList<LatLng> coords) {
        this.coords = coords;
    }

    /**
     * Needs a routeName of at least two characters; a shorter name makes substring throw.
     */
    public String getRouteNumber(){
        return routeName.substring(0,2);
    }

    public void drawPoly(List<LatLng> coordList){
        //To draw the polyline we need to Create a PolyLineOptions object,
        // populate it with the coordinates that we just added in the array list.
        PolylineOptions lineOptions = new PolylineOptions();
        // Alpha 0x59 keeps the route translucent so overlapping routes stay readable.
        lineOptions.color(Color.parseColor("#59" + routeColor));
        lineOptions.width(7);
        lineOptions.addAll(coordList);
        // Added hidden; a caller has to make thisPoly visible to show the route.
        lineOptions.visible(false);
        // Replaces the reference to any earlier polyline without removing that polyline from the
        // map.
        thisPoly = mMap.addPolyline(lineOptions);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point: coordList){
            builder.include(point);
        }
        // LatLngBounds.Builder.build throws when no point was included, so coordList must not be
        // empty.
        bounds = builder.build();
    }

    public Polyline getThisPoly() {
        return thisPoly;
    }

    public void setThisPoly(Polyline thisPoly) {
        this.thisPoly = thisPoly;
    }

    /**
     * Depends on drawPoly having set bounds; the 20 is padding in pixels around the route.
     */
    public void updateCamera(){
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
        mMap.animateCamera(cu);
    }

    public int getRouteID() {
        return routeID;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    /**
     * Approximates the distance along the route, in meters, from startPos to endPos. It counts
     * pRouteP samples between their nearest indices and multiplies by the 20 m spacing.
     * oldStartPos only decides which start candidate qualifies.
     */
    public double estimateDistance(LatLng startPos, LatLng endPos, LatLng oldStartPos){
        int routeNumberOfPoints = pRouteP.size();
        // Each array holds the five nearest pRouteP indices, nearest first, as returned by
        // getCPIndices.
        int[] indIni = getCPIndices(startPos);
        int[] indOld = getCPIndices(oldStartPos);
        int[] indEnd = getCPIndices(endPos);
        // Start candidates i are tried nearest first, and for each one every old-start candidate j
        // is checked, so a closer start match wins over a farther one.
        for(int i = 0; i<5;++i){
            for(int j=0;j<5;++j){
                // A start candidate qualifies when its index lies 5 to 99 samples after a
                // candidate for oldStartPos. The first qualifying pair, in nearest-first order, is
                // used.
                if(indIni[i]-indOld[j]>0 && indIni[i]-indOld[j]<100 && indIni[i]-indOld[j]>4){
                    int counter=0;
                    // The count covers indices 0 to size-2. When the start index is past indEnd[0]
                    // the range wraps. With 100 samples, start 95 and indEnd[0] 3 count 95..98 and
                    // 0..3, which is 8 samples or 160 m. Without wrapping, start 10 and end 15
                    // count 6 samples, 120 m.
                    for (int k=0; k<routeNumberOfPoints-1;++k){
                        // Equal start and end indices take the wrapping branch, where every k
                        // passes, giving (size-1)*20 m instead of 0.
                        if(indIni[i]<indEnd[0]){
                            if (k>=indIni[i] && k<=indEnd[0]){
                                ++counter;
                            }
                        }else{
                            if(k >= indIni[i] || k <= indEnd[0]){
                                ++counter;
                            }
                        }
                    }
                    // Only the nearest end candidate indEnd[0] is used, unlike the start, which is
                    // chosen from five.
                    return counter*eachSegmentLength;
                }
            }
        }

        // Returned when no start candidate lies 5 to 99 samples ahead of any old-start candidate,
        // so callers see an estimate far larger than any 99-sample gap.
        return 300000;
    }

    public float getEachSegmentLength() {
        return eachSegmentLength;
    }

    /**
     * Keeps a sorted top five by insertion: each point's distance is compared against the slots
     * from nearest to farthest, and the slots below the match shift down one. Only points within
     * 100 km are considered. Unfilled slots stay at index 0, and an empty pRouteP returns all
     * zeros.
     */
    public int[] getCPIndices(LatLng latLng){
        int[] indices = {0,0,0,0,0};
        int[] Current = {0,0,0,0,0}; // indices of the five closest points
        double[] CurrentCPVal ={100000,100000,100000,100000,100000};
        int pointsNumber = pRouteP.size();
        if (pointsNumber == 0){
            return indices;
        }

        int counter =0;
        for (LatLng point: pRouteP){
            double distance = SphericalUtil.computeDistanceBetween(point, latLng);
            // With distances 50, 30, 40 at indices 0, 1, 2, the result is [1,2,0,0,0]: slots three
            // and four are unfilled and still read as index 0. The <= makes a later point with an
            // equal distance rank ahead of an earlier one.
            if (distance <= CurrentCPVal[0]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                Current[2] = Current[1];
                CurrentCPVal[2]=CurrentCPVal[1];
                Current[1] = Current[0];
                CurrentCPVal[1]=CurrentCPVal[0];

                CurrentCPVal[0] = distance;
                Current[0] = counter;
            }else if (distance <= CurrentCPVal[1]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                Current[2] = Current[1];
                CurrentCPVal[2]=CurrentCPVal[1];
                CurrentCPVal[1] = distance;
                Current[1] = counter;
            }else if (distance <= CurrentCPVal[2]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                CurrentCPVal[2] = distance;
                Current[2] = counter;
            }else if (distance <= CurrentCPVal[3]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                CurrentCPVal[3] = distance;
                Current[3] = counter;
            }else if (distance<= CurrentCPVal[4]){
                CurrentCPVal[4] = distance;
                Current[4] = counter;
            }
            ++counter;
        }
        return Current;
    }

    /**
     * Same top-five selection as the other overload, run over thisPList instead of pRouteP.
     */
    public int[] getCPIndices(LatLng latLng, ArrayList<LatLng> thisPList){
        int[] indices = {0,0,0,0,0};
        int[] Current = {0,0,0,0,0}; // indices of the five closest points in thisPList
        double[] CurrentCPVal ={100000,100000,100000,100000,100000};
        int pointsNumber = thisPList.size();
        if (pointsNumber == 0){
            return indices;
        }

        int counter =0;
        for (LatLng point: thisPList){
            double distance = SphericalUtil.computeDistanceBetween(point, latLng);
            if (distance <= CurrentCPVal[0]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                Current[2] = Current[1];
                CurrentCPVal[2]=CurrentCPVal[1];
                Current[1] = Current[0];
                CurrentCPVal[1]=CurrentCPVal[0];

                CurrentCPVal[0] = distance;
                Current[0] = counter;
            }else if (distance <= CurrentCPVal[1]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                Current[2] = Current[1];
                CurrentCPVal[2]=CurrentCPVal[1];
                CurrentCPVal[1] = distance;
                Current[1] = counter;
            }else if (distance <= CurrentCPVal[2]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                Current[3] = Current[2];
                CurrentCPVal[3]=CurrentCPVal[2];
                CurrentCPVal[2] = distance;
                Current[2] = counter;
            }else if (distance <= CurrentCPVal[3]){
                Current[4] = Current[3];
                CurrentCPVal[4]=CurrentCPVal[3];
                CurrentCPVal[3] = distance;
                Current[3] = counter;
            }else if (distance<= CurrentCPVal[4]){
                CurrentCPVal[4] = distance;
                Current[4] = counter;
            }
            ++counter;
        }
        return Current;
    }


    /**Method to read our json file
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = context.getResources().openRawResource(R.raw.route_json);
            // The whole raw resource is sized with available() and read in a single call, then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Returns null on a read failure, and createAllPoints passes that result straight into
            // a JSONObject.
            return null;
        }
        return json;
    }



    /** Create all the points from json file
     */
    private boolean createAllPoints(){
        // Clears both sample lists before refilling, but rawPointsToShow is only appended to.
        if (samplingStatus != 0) return false;
        pRouteP.clear();
        rawPoints.clear();
        //puts the coordinates from the external file into an arraylist
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            JSONArray routeArray = obj.getJSONArray("Routes");
            for (int i=0;i <routeArray.length();i++ ){
                // Pairs the JSON entry and allPointsMap by position, so their order has to match.
                if (routN == allPointsMap[i]){
                    // Inside the entry, the point array sits under the route number written as a
                    // decimal string, such as "13".
                    JSONArray m_jArry = routeArray.getJSONObject(i).getJSONArray(String.format("%d",routN));
                    if (m_jArry != null) {
                        for (int j=0;j<m_jArry.length();j++){
                            JSONObject jo_inside = m_jArry.getJSONObject(j);
                            double lat = jo_inside.getDouble("lat");
                            double lon = jo_inside.getDouble("lon");
                            LatLng location = new LatLng(lat, lon);
                            rawPoints.add(location);

                        }
                        if (rawPoints != null && rawPoints.size()>0) {
                            rawPoints.add(rawPoints.get(0));//Connect the first point to the last point
                        }
                        // Stops after the first matching entry, so a later duplicate entry is
                        // ignored.
                        break;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Fills the display path and the resampled path in one pass over each segment, from vertex
        // i to vertex i+1.
        if (rawPoints != null && rawPoints.size() > 0){
            //clear
            if(directions != null) {
                directions.clear();
            }
            else{
                directions = new ArrayList<>();
            }

            // for each segment add a direction arrow
            int lastArrow = 0;
            // Runs to size-2, so the closing duplicate of the first vertex is never added to
            // pRouteP.
            for(int i=0; i<rawPoints.size()-1;++i)
            {
                rawPointsToShow.add(rawPoints.get(i));
                pRouteP.add(rawPoints.get(i));
                double length = SphericalUtil.computeDistanceBetween(rawPoints.get(i), rawPoints.get(i+1));
                // Segments of 800 m or more always get an arrow; shorter ones are thinned out by
                // lastArrow.
                if (length<arrow_pointer_len*40){
                    // short segments only get an arrow if the last one is more than 3 segments back
                    if (i-lastArrow>3){
                        double heading = SphericalUtil.computeHeading(rawPoints.get(i), rawPoints.get(i+1));
                        LatLng arrowPoints;
                        LatLng arrowpointer2;
                        LatLng arrowpointer3;
                        LatLng arrowpointer4;
                        // Segments over 80 m get an arrow of fixed size. For a 200 m segment the
                        // tip is at 150 m, pointer1 is at 130 m and pointer2 is at 90 m along the
                        // line.
                        if (length>arrow_pointer_len*4){
                            arrowPoints = SphericalUtil.interpolate(rawPoints.get(i), rawPoints.get(i+1),0.75);
                            // The reverse heading maps the heading from the range -180 to 180 onto
                            // the opposite direction within the same range.
                            LatLng arrowpointer1 = SphericalUtil.computeOffset(arrowPoints, arrow_pointer_len,(heading<0)?heading+180:heading-180);
                            arrowpointer2 = SphericalUtil.computeOffset(arrowPoints, arrow_pointer_len*3, (heading<0)?heading+180:heading-180);
                            double newheading = heading+90;
                            if (newheading > 180) newheading -= 360;
                            // Heading+90, wrapped to at most 180, puts arrowpointer3 5 m to the
                            // right of travel from pointer1.
                            arrowpointer3 = SphericalUtil.computeOffset(arrowpointer1, arrow_pointer_len/4, newheading);
                            // Both branches of the condition give the same direction modulo 360,
                            // heading+30, at half the offset of arrowpointer3.
                            arrowpointer4 = SphericalUtil.computeOffset(arrowpointer1, arrow_pointer_len/8, newheading-60 < -180? newheading-60:newheading+360-60);
                        }else{
                            // Segments of 80 m or less scale the arrow to their length. At 60 m
                            // the tip is at 57 m, pointer1 at 42 m, and pointer2 (19/20 of the
                            // length back from the tip) at the segment start.
                            arrowPoints = SphericalUtil.interpolate(rawPoints.get(i), rawPoints.get(i+1),0.95f);
                            LatLng arrowpointer1 = SphericalUtil.computeOffset(arrowPoints, length/4, (heading<0)?heading+180:heading-180);
                            arrowpointer2 = SphericalUtil.computeOffset(arrowPoints, length*19/20, (heading<0)?heading+180:heading-180);
                            double newheading = heading+90;
                            if (newheading > 180) newheading -= 360;
                            arrowpointer3 = SphericalUtil.computeOffset(arrowpointer1, length/16, newheading);
                            arrowpointer4 = SphericalUtil.computeOffset(arrowpointer1, length/32, newheading-60 < -180? newheading-60:newheading+360-60);
                        }

                        // Added in the order tip, side point, side point, pointer2, so the drawn
                        // line leaves the path at the tip, draws the barb and returns to the path
                        // behind it.
                        rawPointsToShow.add(arrowPoints);
                        rawPointsToShow.add(arrowpointer3);
                        rawPointsToShow.add(arrowpointer4);
                        rawPointsToShow.add(arrowpointer2);
                        lastArrow = i;
                    }

                }else{
                    double heading = SphericalUtil.computeHeading(rawPoints.get(i), rawPoints.get(i+1));
                    LatLng arrowPoints;
                    LatLng arrowpointer2;
                    LatLng arrowpointer3;
                    LatLng arrowpointer4;
                    if (length>arrow_pointer_len*4){
                        arrowPoints = SphericalUtil.interpolate(rawPoints.get(i), rawPoints.get(i+1),0.75);
                        LatLng arrowpointer1 = SphericalUtil.computeOffset(arrowPoints, arrow_pointer_len,(heading<0)?heading+180:heading-180);
                        arrowpointer2 = SphericalUtil.computeOffset(arrowPoints, arrow_pointer_len*3, (heading<0)?heading+180:heading-180);
                        double newheading = heading+90;
                        if (newheading > 180) newheading -= 360;
                        arrowpointer3 = SphericalUtil.computeOffset(arrowpointer1, arrow_pointer_len/4, newheading);
                        arrowpointer4 = SphericalUtil.computeOffset(arrowpointer1, arrow_pointer_len/8, newheading-60 < -180? newheading-60:newheading+360-60);
                    }else{
                        arrowPoints = SphericalUtil.interpolate(rawPoints.get(i), rawPoints.get(i+1),0.95f);
                        LatLng arrowpointer1 = SphericalUtil.computeOffset(arrowPoints, length/4, (heading<0)?heading+180:heading-180);
                        arrowpointer2 = SphericalUtil.computeOffset(arrowPoints, length*19/20, (heading<0)?heading+180:heading-180);
                        double newheading = heading+90;
                        if (newheading > 180) newheading -= 360;
                        arrowpointer3 = SphericalUtil.computeOffset(arrowpointer1, length/16, newheading);
                        arrowpointer4 = SphericalUtil.computeOffset(arrowpointer1, length/32, newheading-60 < -180? newheading-60:newheading+360-60);
                    }
                    rawPointsToShow.add(arrowPoints);
                    rawPointsToShow.add(arrowpointer3);
                    rawPointsToShow.add(arrowpointer4);
                    rawPointsToShow.add(arrowpointer2);
                }
                // Brings the display path back to the next vertex after any arrow detour.
                rawPointsToShow.add(rawPoints.get(i+1));

                // The cast applies to length before the integer division. A 105 m segment gives
                // 105/20 = 5, so interior points go at 1/5 to 4/5, about 21 m apart. Segments
                // under 40 m add no interior points.
                int segmentsNumber = (int)length/eachSegmentLength;
                for(int j=1;j<segmentsNumber;++j){
                    LatLng latLng = SphericalUtil.interpolate(rawPoints.get(i), rawPoints.get(i+1),(float)j/segmentsNumber);
                    pRouteP.add(latLng);
                }
            }
            // True means rawPointsToShow holds the points to draw.
            return true;
        }
        return false;

    }

    @Override
    public String toString() {
        return "R number: " + routN +",R ID: " + routeID + "R bounds: "+ bounds;
    }

    public List<LatLng> getpRouteP() {
        return pRouteP;
    }

    public List<LatLng> getVehCreatedPoints() {
        return VehCreatedPoints;
    }

    public void setVehCreatedPoints(List<LatLng> vehCreatedPoints) {
        VehCreatedPoints = vehCreatedPoints;
    }

    public List<Long> getIntervals() {
        return intervals;
    }

    public void setIntervals(List<Long> intervals) {
        this.intervals = intervals;
    }

    public int getSamplingStatus() {
        return samplingStatus;
    }

    public void setSamplingStatus(int samplingStatus) {
        this.samplingStatus = samplingStatus;
    }

    public ArrayList<LatLng> getInitLatLng() {
        return initLatLng;
    }

    public void setInitLatLng(ArrayList<LatLng> initLatLng) {
        this.initLatLng = initLatLng;
    }

    /**
     * Returns null unless initLatLng has more than four points. It resamples at the same 20 m rule
     * as pRouteP, and the last point of initLatLng is not appended.
     */
    public ArrayList<LatLng> createInitPoints(){
        ArrayList<LatLng> points = null;
        if ( initLatLng!= null){
            if (initLatLng.size()>4) {
                points = new ArrayList<>();
                for (int i = 0; i < initLatLng.size() - 1; ++i) {
                    points.add(initLatLng.get(i));
                    int segmentsNumber = (int) SphericalUtil.computeDistanceBetween(initLatLng.get(i), initLatLng.get(i + 1)) / eachSegmentLength;
                    for (int j = 1; j < segmentsNumber; ++j) {
                        LatLng latLng = SphericalUtil.interpolate(initLatLng.get(i), initLatLng.get(i + 1), (float) j / segmentsNumber);
                        points.add(latLng);
                    }
                }
            }
        }


        return points;
    }

    /**
     * Returns the first index within threshold meters in list order, not the nearest one, or -1
     * when none is that close.
     */
    private int checkIfPointIsClose(ArrayList<LatLng> initPoints, LatLng latLng, double threshold){
        int returnNumber = -1;

        int counter =0;
        for (LatLng point: initPoints){
            double distance = SphericalUtil.computeDistanceBetween(point, latLng);
            if (distance <= threshold){
                returnNumber = counter;
                break;
            }
            ++counter;
        }

        return returnNumber;

    }

    /**
     * True only when both positions lie within 20 m of the resampled init path and latLng matches
     * a later index than latLng2, e.g. index1 12 and index2 3. A missing or too-short init path
     * gives false.
     */
    public boolean checkLoop(LatLng latLng, LatLng latLng2){
        ArrayList<LatLng> initPoints = createInitPoints();
        if (initPoints != null){
            int index1 = checkIfPointIsClose(initPoints, latLng, 20);
            int index2 = checkIfPointIsClose(initPoints, latLng2, 20);
            if (index1 >= 0 && index2>= 0){
                if (index1 > index2){
                    return true;
                }
            }
        }
        return false;
    }

    public List<Polyline> getPolylineDirection() {
        return polylineDirection;
    }

    public void setPolylineDirection(List<Polyline> polylineDirection) {
        this.polylineDirection = polylineDirection;
    }

    // shows the part of the route between two point indices as a temporary polyline
    public void drawTempPoly(int startIndex, int endIndex){
        if (pRouteP == null) return;
        int pointsNumber = pRouteP.size();
        // Indices above the sample count draw nothing; an index equal to the count is allowed and
        // just matches no point.
        if(pointsNumber >= startIndex && pointsNumber >= endIndex){
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.color(Color.parseColor("#59" + routeColor));
            lineOptions.width(7);
            List<LatLng> tempLatLngs = new ArrayList<>();
            for(int i=0;i<pointsNumber;++i){
                // A start past the end wraps: with 100 samples, start 95 and end 3 keep indices 0
                // to 3 and 95 to 99, 9 points. Otherwise start 10 and end 15 keep 10 to 15
                // inclusive.
                if (startIndex > endIndex){
                    if (i < startIndex && i > endIndex){
                        continue;
                    }
                    tempLatLngs.add(pRouteP.get(i));
                }else{
                    if ( i > endIndex || i < startIndex){
                        continue;
                    }
                    tempLatLngs.add(pRouteP.get(i));
                }

            }
            lineOptions.addAll(tempLatLngs);
            lineOptions.visible(true);
            // Each call replaces the previous temporary polyline, so hideTempPoly reaches the one shown.
            if (tempPoly != null) tempPoly.remove();
            tempPoly = mMap.addPolyline(lineOptions);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point: tempLatLngs){
                builder.include(point);
            }
            tempPoly.setVisible(true);
            // Built only when at least one point was included, since building an empty
            // LatLngBounds.Builder throws.
            if (tempLatLngs.size() > 0) builder.build();
        }
    }
    /**
     * Only hides the polyline; the next drawTempPoly call removes it from the map.
     */
    void hideTempPoly(){
        if (tempPoly!= null){
            tempPoly.setVisible(false);
        }
    }


}
