/*
 * Holds one alarm point: its id, map position, route number, heads-up and walking times, and the
 * title and description shown for it. TinyDB turns each getter into one JSON field and rebuilds
 * the object through the seven-argument constructor. The id, location and route number have no
 * setters, so after creation only the times and texts can change.
 */
package daltavan.startran;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved alarm point: where the alarm stands, its route and its times.
 */
public class BriefMarker {

    /**
     * MapsActivity uses this value as the options-menu item id of the saved alarm, so two stored
     * markers sharing an id would clash in the menu.
     */
    private int id;
    private LatLng location;
    private int routeNumber;
    /**
     * In seconds: choosing 2 min in the alarm dialog stores 120.0 here.
     */
    private double headsUpTime;
    private double gapTimeForWalking;
    private String markerTitle;
    private String markerDescription;

    public BriefMarker(int id, LatLng location, int routeNumber, double headsUpTime,
                       double gapTimeForWalking, String title, String description) {
        this.id = id;
        this.location = location;
        this.routeNumber = routeNumber;
        this.headsUpTime = headsUpTime;
        this.gapTimeForWalking = gapTimeForWalking;
        this.markerTitle = title;
        this.markerDescription = description;
    }

    public int getID() {
        return id;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public double getHeadsUpTime() {
        return headsUpTime;
    }

    public void setHeadsUpTime(double headsUpTime) {
        this.headsUpTime = headsUpTime;
    }

    public double getGapTimeForWalking() {
        return gapTimeForWalking;
    }

    public void setGapTimeForWalking(double gapTimeForWalking) {
        this.gapTimeForWalking = gapTimeForWalking;
    }

    public String getMarkerTitle() {
        return markerTitle;
    }

    public void setMarkerTitle(String markerTitle) {
        this.markerTitle = markerTitle;
    }

    public String getMarkerDescription() {
        return markerDescription;
    }

    public void setMarkerDescription(String markerDescription) {
        this.markerDescription = markerDescription;
    }
}
