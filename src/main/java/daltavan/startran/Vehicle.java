/*
 * Represents one bus on a Google map, holding its position, heading, route and distance state for
 * alarms, and owning up to two markers: a stationary one whose icon is swapped to match the
 * heading, and a rotating one used only when the icon size is 18. Position and heading are changed
 * through animateMarker and animateMarkerRotation, which step the markers on two Handlers bound to
 * the constructing thread's Looper. Each new call cancels the previous runnable of its kind, so at
 * most one move and one turn run at a time. The marker setters replace the map marker while
 * carrying over its previous visibility.
 */
package daltavan.startran;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

public class Vehicle implements Serializable{
    private LatLng vPos;
    private LatLng oldVPos;
    private MarkerOptions markerOptionsStationary;
    private MarkerOptions markerOptionsRot;
    private Marker markerStationary;
    private Marker markerRot;
    private GoogleMap mMap;
    private Runnable vehPosRunnable;
    private Runnable vehRotRunnable;
    private int routeN;
    private int vID = -1;
    private float angle=0;
    /**
     * A one-element array lets the anonymous rotation Runnable update it; it holds the heading
     * last drawn, while angle holds the value callers set.
     */
    public final float[] currentAngle = {0};
    private boolean oos;
    private double distanceToMarker;
    private double lastDistBeforePassingZone;//the last calculated Distance before setting isPassing to true
    private boolean isPassing;
    private final Handler vehAnimHandler, vehAnimHandlerRotation;
    private boolean animationInProg;

    private int color;

    //implemented for rotating bus
    public Vehicle(int id, LatLng vPos, float angle, int routeN, MarkerOptions markerOptionsR,
                   MarkerOptions markerOptionsS, boolean oos, GoogleMap aMap) {
        this.vID = id;
        this.vPos = vPos;
        this.oldVPos = vPos;
        this.angle = angle;
        this.currentAngle[0] = angle;
        this.routeN = routeN;
        this.markerOptionsRot = markerOptionsR;
        this.markerOptionsStationary = markerOptionsS;
        this.mMap = aMap;
        // This constructor puts both markers on the map right away, and the stored options are the
        // same objects the caller passed in.
        markerRot = aMap.addMarker(markerOptionsR);
        markerStationary = aMap.addMarker(markerOptionsS);
        this.oos = oos;
        distanceToMarker = 300000; //initializing distance to marker to a large number
        lastDistBeforePassingZone= 300000;
        //animation related properties
        vehAnimHandler = new Handler();
        vehAnimHandlerRotation = new Handler();
        animationInProg = false;
        isPassing = false;
    } //cons

    /**
     * This constructor leaves both markers null, so setMarkerOptionsStationary must run before
     * animateMarker, animateMarkerRotation or updatePng, which all dereference markerStationary;
     * with icon size 18, animateMarker also needs markerRot from setMarkerOptionsRot.
     */
    public Vehicle(int id, LatLng vPos, float angle, int routeN, boolean oos,
                   GoogleMap aMap) {
        this.vID = id;
        this.vPos = vPos;
        this.oldVPos = vPos;
        this.angle = angle;
        this.currentAngle[0] = angle;
        this.routeN = routeN;
        this.oos = oos;
        this.mMap = aMap;
        distanceToMarker = 300000; //initializing distance to marker to a large number
        lastDistBeforePassingZone= 300000;
        isPassing = false;
        //animation related properties
        vehAnimHandler = new Handler();
        vehAnimHandlerRotation = new Handler();
        animationInProg = false;
    } //cons

    public MarkerOptions getMarkerOptionsRot() {
        return markerOptionsRot;
    }

    /**
     * The new rotating marker is shown only when iconsize is 18 and any earlier rotating options
     * were visible; for example, iconsize 18 with a previously hidden marker gives a hidden
     * marker, and every other iconsize gives a hidden one.
     */
    public void setMarkerOptionsRot(MarkerOptions markerOptionsRot, int iconsize ) {

        boolean rotMBool = false;
        if (iconsize == 18) rotMBool = true;

        // keep a hidden rotating marker hidden
        if (this.markerRot != null && this.markerOptionsRot != null && !this.markerOptionsRot.isVisible()) {
            rotMBool = false;
        }
        if (this.markerRot != null) {
            this.markerRot.remove();
        }

        // MarkerOptions.position changes and returns the passed options, so the stored options and
        // the argument are one object, placed at the current vPos.
        this.markerOptionsRot = markerOptionsRot.position(this.vPos);
        this.markerRot = mMap.addMarker(markerOptionsRot);

        if (!rotMBool) {
            this.markerRot.setVisible(false);
        } else if (iconsize == 18) {
            this.markerRot.setVisible(true);
        }
    }

    public MarkerOptions getMarkerOptionsStationary() {
        return markerOptionsStationary;
    }

    public void setMarkerOptionsStationary(MarkerOptions markerOptionsStationary) {

        // Visibility is carried over from the previous options; a vehicle with no marker yet
        // counts as new and is shown.
        boolean stationaryMBool = false;
        if (this.markerStationary != null && this.markerOptionsStationary != null) {
            stationaryMBool = this.markerOptionsStationary.isVisible();
        } else {
            stationaryMBool = true; //new bus
        }
        if (this.markerStationary != null) {
            this.markerStationary.remove();
        }

        // The icon is anchored at its centre, so the image sits centred on the bus position.
        this.markerOptionsStationary = markerOptionsStationary.position(this.vPos).anchor(0.5f, 0.5f);
        this.markerStationary = mMap.addMarker(markerOptionsStationary);

        if (!stationaryMBool) {
            this.markerStationary.setVisible(false);
        }
    }

    public int getVID() {
        return vID;
    }

    public void setVID(int vID) {
        this.vID = vID;
    }

    public LatLng getVPos() {
        return vPos;
    }

    public void setVPos(LatLng vPos) {
        this.vPos = vPos;
    }

    public int getRouteN() {
        return routeN;
    }

    public void setRouteN(int routeN) {
        this.routeN = routeN;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int c) {
        color = c;
    }

    public Marker getMarkerRot() {
        return markerRot;
    }

    public void setMarkerRot(Marker m) {
        markerRot = m;
    }

    public Marker getMarkerStationary() {
        return markerStationary;
    }

    public void setMarkerStationary(Marker markerMoving) {
        this.markerStationary = markerMoving;
    }

    public double getDistanceToMarker() {
        return distanceToMarker;
    }

    public void setDistanceToMarker(double distanceToMarker) {
        this.distanceToMarker = distanceToMarker;
    }

    public boolean isInthePassingZone() {
        return isPassing;
    }

    public void setPassingBool(boolean conf) {
        isPassing = conf;
    }

    public double getLastDistBeforePassingZone() {
        return lastDistBeforePassingZone;
    }

    public void setLastDistBeforePassingZone(double lastDistBeforePassingZone) {
        this.lastDistBeforePassingZone = lastDistBeforePassingZone;
    }

    public boolean isOos() {
        return oos;
    }

    public void setOos(boolean oos) {
        this.oos = oos;
    }

    public void animateMarker(final LatLng endPosition, long startTime, final int localAnimationDuration,
                              final int iconSize) {

        // Cancels any movement still running, so an old runnable cannot keep moving the marker
        // toward a stale target.
        vehAnimHandler.removeCallbacks(vehPosRunnable);

        final long start = startTime;
        final Interpolator interpolator = new LinearInterpolator();
        // Starts from where the marker is drawn now, not from oldVPos, so an interrupted move
        // continues smoothly from its current point.
        final LatLng startPosition = markerStationary.getPosition();

        // Durations of 500 ms or less skip animation and jump straight to the end position.
        if (localAnimationDuration > 500) {
            vehAnimHandler.post(vehPosRunnable = new Runnable() { // Creates a new Runnable object
                long elapsed;
                float fraction;

                public void run() {
                    // Elapsed time is measured from the caller's startTime on the uptimeMillis
                    // clock; a startTime in the past makes the move begin partway along.
                    elapsed = SystemClock.uptimeMillis() - start;
                    fraction = interpolator.getInterpolation(Math.min(1f, (float) elapsed / localAnimationDuration));
                    // Straight blend of latitude and longitude; for example, at fraction 0.25 from
                    // longitude -63.60 to -63.56 the result is 0.25*-63.56 + 0.75*-63.60 = -63.59.
                    double lng = fraction * endPosition.longitude + (1 - fraction) * startPosition.longitude;
                    double lat = fraction * endPosition.latitude + (1 - fraction) * startPosition.latitude;
                    LatLng newPos = new LatLng(lat, lng);

                    markerStationary.setPosition(newPos);
                    if (iconSize == 18)
                        markerRot.setPosition(newPos);
                    if (fraction < 1.0) {
                        // Re-posts every 100 ms; Math.min caps fraction at 1 once elapsed reaches
                        // the duration, so the loop always ends exactly on endPosition.
                        vehAnimHandler.postDelayed(this, 100);
                    } else {
                        vehAnimHandler.removeCallbacks(this);
                    }
                } //run()
            }); // .post()
        } else {
            markerStationary.setPosition(endPosition);
            if (iconSize == 18) {
                markerRot.setPosition(endPosition);
            }
        }
    } // animateMarker


    public void animateMarkerRotation(float toRotation, long startTime, final Context context, int iconsize) {
        vehAnimHandlerRotation.removeCallbacks(vehRotRunnable);
        final long start = startTime;
        final Interpolator interpolator = new LinearInterpolator();

        // Brings a negative heading back into 0 to 360 before comparing, so the shortest-turn test
        // below works on like ranges.
        if (currentAngle[0] < 0) {
            currentAngle[0] += 360f;
        }
        //manipulate to rotate in the most efficient angle (max 180 degree)
        if ((toRotation - currentAngle[0]) > 180) {
            toRotation = toRotation - 360;

        } else if ((currentAngle[0] - toRotation) > 180) {
            currentAngle[0] = currentAngle[0] - 360;
        }

        // Casting to int drops fractional degrees at both ends.
        final int endRotation = (int) toRotation;
        final int startRotation = (int) currentAngle[0];

        vehAnimHandlerRotation.post(vehRotRunnable = new Runnable() { // Creates a new Runnable object
            long elapsed;
            float fraction;

            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                // Every turn lasts a fixed 3000 ms whatever its size, drawn every 16 ms.
                fraction = interpolator.getInterpolation(Math.min(1f, (float) elapsed / 3000));
                float rot = fraction * endRotation + (1 - fraction) * startRotation;
                //bring negative angles back into the 0-360 range
                if (rot < 0) {
                    rot = rot + 360;
                }

                currentAngle[0] = rot;
                // The icon is picked by the angle rounded to the nearest even degree, for example
                // 47.3 gives round(23.65)*2 = 48, so low_b_48; angles of 359 and above give
                // low_b_360.
                String drawableName = "low_b_" + Integer.toString(Math.round(rot / 2) * 2);
                try {
                    // Any exception from the lookup or the icon change is only logged, so the
                    // animation keeps running.
                    int resDrawableBus = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                    markerStationary.setIcon(BitmapDescriptorFactory.fromResource(resDrawableBus));
                } catch (Exception e) {
                    Log.d("bussss", "error finding low_b_ buses in rotationAnimation:" + e.toString());
                }

                if (fraction < 1.0) {
                    vehAnimHandlerRotation.postDelayed(this, 16);
                } else {
                    vehAnimHandlerRotation.removeCallbacks(this);
                }
            } //run()
        }); // .post()

    } // animateMarkerRotation

    public LatLng getOldVPos() {
        return oldVPos;
    }

    public void setOldVPos(LatLng oldVPos) {
        this.oldVPos = oldVPos;
    }

    /**
     * Sets the stationary icon for the stored heading at once, with no animation, using the same
     * even-degree naming as the rotation loop.
     */
    public void updatePng(Context context) {
        if (currentAngle[0] < 0) {
            currentAngle[0] += 360f;
        }
        String drawableName = "low_b_" + Integer.toString(Math.round(currentAngle[0] / 2) * 2);
        try {
            int resDrawableBus = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            markerStationary.setIcon(BitmapDescriptorFactory.fromResource(resDrawableBus));
        } catch (Exception e) {
            Log.d("bussss", "error finding low_b_ buses in updatePng:" + e.toString());
        }
    } //updatePng

} //Vehicle
