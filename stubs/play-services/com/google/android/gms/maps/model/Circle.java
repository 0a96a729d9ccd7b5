// Stands in for Google Play services (maps model): a circle on the map, with its state.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private LatLng center;
    private final double radius;
    private final int fillColor;
    private boolean visible = true;

    /**
     * The options' stroke colour and width are dropped here, unlike the library's Circle, which
     * keeps both.
     */
    public Circle(GoogleMap map, CircleOptions o) {
        this.map = map;
        center = o.center;
        radius = o.radius;
        fillColor = o.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.getCircles().remove(this);
    }
}
