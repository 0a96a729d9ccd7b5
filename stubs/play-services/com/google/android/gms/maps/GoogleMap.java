// Stands in for Google Play services (maps): a map without a renderer. It keeps what is put on it
// (markers, polylines, circles, camera, style, info window) so that a run can read it.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2, ANIMATION_MS = 300;

    private final SupportMapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private LatLngBounds targetBounds;
    private float maxZoom = 21;
    private Runnable animation;
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        polylines.add(p);
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(this, options);
        circles.add(c);
        return c;
    }

    // What is on the map now: added and not removed.
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * Only the flag is stored here. The library's setMyLocationEnabled throws SecurityException
     * when neither location permission has been granted, and this stub makes no such check.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // False, and the style unchanged, when the JSON is not a style array.
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.style = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return style;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        reclamp();
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        reclamp();
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = resolve(update);
        main.post(this::cameraMoved);
    }

    // Moves the camera in steps over a short time, reporting each step.
    public void animateCamera(CameraUpdate update) {
        stopAnimation();
        final CameraPosition from = camera, to = resolve(update);
        final long start = SystemClock.uptimeMillis();
        animation = new Runnable() {
            @Override
            public void run() {
                float f = Math.min(1, (SystemClock.uptimeMillis() - start) / ANIMATION_MS);
                camera = new CameraPosition(new LatLng(
                        from.target.latitude + f * (to.target.latitude - from.target.latitude),
                        from.target.longitude + f * (to.target.longitude - from.target.longitude)),
                        from.zoom + f * (to.zoom - from.zoom));
                cameraMoved();
                if (f < 1) main.postDelayed(this, 16);
                else animation = null;
            }
        };
        main.post(animation);
    }

    private void stopAnimation() {
        if (animation != null) main.removeCallbacks(animation);
        animation = null;
    }

    private void cameraMoved() {
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    private void reclamp() {
        CameraPosition c = clamp(camera.target, camera.zoom);
        if (c.zoom != camera.zoom || !c.target.equals(camera.target)) {
            stopAnimation();
            camera = c;
            main.post(this::cameraMoved);
        }
    }

    private CameraPosition clamp(LatLng t, double zoom) {
        LatLngBounds b = targetBounds;
        if (b != null) {
            t = new LatLng(Math.min(Math.max(t.latitude, b.southwest.latitude), b.northeast.latitude),
                    Math.min(Math.max(t.longitude, b.southwest.longitude), b.northeast.longitude));
        }
        return new CameraPosition(t, (float) Math.max(MIN_ZOOM, Math.min(maxZoom, zoom)));
    }

    private CameraPosition resolve(CameraUpdate u) {
        if (u.bounds == null) return clamp(u.target, u.zoom);
        // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
        View v = fragment.getView();
        // If the map view has not been laid out yet, this falls back to the display size. The
        // library instead throws IllegalStateException when a bounds update is applied before the
        // map has undergone layout.
        DisplayMetrics dm = (v != null ? v.getResources() : Resources.getSystem()).getDisplayMetrics();
        int w = v != null && v.getWidth() > 0 ? v.getWidth() : dm.widthPixels;
        int h = v != null && v.getHeight() > 0 ? v.getHeight() : dm.heightPixels;
        w -= padding[0] + padding[2] + 2 * u.padding;
        h -= padding[1] + padding[3] + 2 * u.padding;
        LatLng sw = u.bounds.southwest, ne = u.bounds.northeast;
        double west = sw.longitude, east = ne.longitude < west ? ne.longitude + 360 : ne.longitude;
        double south = mercator(sw.latitude), north = mercator(ne.latitude);
        double world = 256 * dm.density;
        double scale = Math.min(w / ((east - west) / 360 * world), h / ((north - south) / (2 * Math.PI) * world));
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), (west + east) / 2);
        return clamp(center, Math.log(scale) / Math.log(2));
    }

    private static double mercator(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + s) / (1 - s));
    }

    // Info windows: one at a time, drawn by the adapter if it gives a view.

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Opens the marker's window (null closes it); Marker.showInfoWindow and hideInfoWindow call this.
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) infoWindowView = infoWindowAdapter.getInfoContents(marker);
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    // The view the adapter gave for the open window; null for the default window or none open.
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // Listeners

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        mapLongClickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener l) {
        infoWindowLongClickListener = l;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener l) {
        cameraMoveListener = l;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) {
        myLocationButtonClickListener = l;
    }

    // The map has nothing to render, so it is loaded as soon as the main thread gets to it.
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) main.post(callback::onMapLoaded);
    }

    // A rider's touches, for a run to drive the map.

    public void longClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    // Unless the listener consumes the click, the window opens and the camera centres the marker.
    public void click(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        animateCamera(new CameraUpdate(marker.getPosition(), camera.zoom, null, 0));
    }

    public void longClickInfoWindow() {
        if (infoWindowMarker != null && infoWindowLongClickListener != null)
            infoWindowLongClickListener.onInfoWindowLongClick(infoWindowMarker);
    }

    // Unless the listener consumes the click, the camera centres the device's location.
    public void clickMyLocationButton() {
        if (!myLocationEnabled || !uiSettings.isMyLocationButtonEnabled()) return;
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) return;
        Task<Location> t = LocationServices.getFusedLocationProviderClient(fragment.getContext()).getLastLocation();
        if (t.isSuccessful() && t.getResult() != null)
            animateCamera(new CameraUpdate(new LatLng(t.getResult().getLatitude(), t.getResult().getLongitude()), camera.zoom, null, 0));
    }
}
