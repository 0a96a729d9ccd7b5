/*
 * Holds one stop's ID, name, served route numbers, two prediction times and its map marker. The
 * constructor adds the marker to the map at once and hides it. The visible flag is stored apart
 * from the marker, so the flag and the marker's real visibility can differ.
 */
package daltavan.startran;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class Shelter {
    /**
     * Route numbers served here, kept as given.
     */
    private int[] routeNs;

    private boolean minor;

    private boolean visible;

    private int shelterID;

    private String shelterName;

    /**
     * Two slots that start at 0 until setPredictionTimes replaces the whole array.
     */
    private long[] predictionTimes = new long[2];

    private MarkerOptions markerOptions;

    private Marker marker;

    private GoogleMap mMap;

    public Shelter(int[] routeNs, int shelterID, String shelterName, MarkerOptions markerOptions, GoogleMap map){
        this.routeNs = routeNs;
        this.shelterID = shelterID;
        this.shelterName = shelterName;
        this.markerOptions = markerOptions;
        this.mMap = map;
        // Needs a ready map; the marker exists from construction onward but is hidden until a
        // caller shows it.
        marker = map.addMarker(markerOptions);
        marker.setVisible(false);
    }

    public boolean isMyMarkerVisible() {
        return visible;
    }

    /**
     * Changes only the flag read by isMyMarkerVisible; the marker itself is shown or hidden
     * through getMarker.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int[] getRouteNs() {
        return routeNs;
    }

    public void setRouteNs(int[] routeNs) {
        this.routeNs = routeNs;
    }

    public boolean isMinor() {
        return minor;
    }

    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    public int getShelterID() {
        return shelterID;
    }

    public void setShelterID(int shelterID) {
        this.shelterID = shelterID;
    }

    public String getShelterName() {
        return shelterName;
    }

    public void setShelterName(String shelterName) {
        this.shelterName = shelterName;
    }

    public long[] getPredictionTimes() {
        return predictionTimes;
    }

    public void setPredictionTimes(long[] predictionTimes) {
        this.predictionTimes = predictionTimes;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    /**
     * Replacing the options does not change the marker already on the map.
     */
    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
