package daltavan.startran;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnInfoWindowLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback {

    private GoogleMap mMap;

    private ArrayList<Route> routeLayers;

    private ArrayList<Shelter> shelters;
    private ArrayList<Vehicle> buses;

    private int fontSizeI;

    final int TITLEFONTSIZE[];
    final int SNIPPETFONTSIZE[];

    /**
     * Clears earlier highlights, then marks the five shelters nearest to lng and, for each route
     * serving them, the closest approaching bus and the path it takes to the shelter.
     */
    private void showNearbyBuses(LatLng lng) {
        hideNearbyRoutes();
        // Any empty list leaves the map with nothing highlighted, since the clearing already ran.
        if (buses == null || buses.size() == 0 || routeLayers == null || routeLayers.size() == 0 || shelters == null || shelters.size() == 0)
            return;

        ArrayList<Shelter> bestShelters = new ArrayList<>();

        // Indexed by rank, so the nearest shelter gets the darkest blue and the fifth the
        // lightest.
        int[] colors = {Color.parseColor("#0000cd"), // MediumBlue
                Color.parseColor("#0000ff"), // Blue
                Color.parseColor("#1e90ff"), // DodgerBlue
                Color.parseColor("#87ceeb"), // SkyBlue
                Color.parseColor("#add8e6") // LightBlue
        };
        int[] bestSheltersIs = {0, 0, 0, 0, 0}; // 5 colors(different color will draw on nearby shelters icons)
        // 100000 m acts as "no candidate yet". A shelter farther than this from lng never enters
        // the ranking.
        double firstDis = 100000.0, secondDis = 100000.0, thirdDis = 100000.0, fourthDis = 100000.0, fifthDis = 100000.0;
        double distanceToShelter;

        // keep the indices of the five shelters closest to lng, nearest first
        for (int i = 0, length = shelters.size(); i < length; i++) {
            distanceToShelter = SphericalUtil.computeDistanceBetween(shelters.get(i).getMarker().getPosition(), lng);
            // Uses <= so a later shelter at an equal distance pushes the earlier one down a rank.
            if (distanceToShelter <= firstDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = bestSheltersIs[1];
                bestSheltersIs[1] = bestSheltersIs[0];
                bestSheltersIs[0] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = secondDis;
                secondDis = firstDis;
                firstDis = distanceToShelter;
            } else if (distanceToShelter <= secondDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = bestSheltersIs[1];
                bestSheltersIs[1] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = secondDis;
                secondDis = distanceToShelter;
            } else if (distanceToShelter <= thirdDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = bestSheltersIs[2];
                bestSheltersIs[2] = i;
                fifthDis = fourthDis;
                fourthDis = thirdDis;
                thirdDis = distanceToShelter;
            } else if (distanceToShelter <= fourthDis) {
                bestSheltersIs[4] = bestSheltersIs[3];
                bestSheltersIs[3] = i;
                fifthDis = fourthDis;
                fourthDis = distanceToShelter;
            } else if (distanceToShelter <= fifthDis) {
                bestSheltersIs[4] = i;
                fifthDis = distanceToShelter;
            }
        }
        // Unfilled slots keep index 0. With fewer than five shelters, shelter 0 fills the gaps and
        // is listed more than once. The sum is 0 only when every slot holds index 0.
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += bestSheltersIs[i];
        }
        if (sum == 0)
            return;
        // Always adds five entries, which keeps colorIndex within the five colors.
        for (int i = 0; i < 5; i++) {
            bestShelters.add(shelters.get(bestSheltersIs[i]));
        }

        int colorIndex = 0;
        for (Shelter s : bestShelters) {
            int color = colors[colorIndex];
            s.getMarker().setIcon(bitmapDescriptorFromVector(R.drawable.ic_flag_black_24dp, color));
            int[] routes = s.getRouteNs();
            for (int routesIndex = 0; routesIndex < routes.length; routesIndex++) {
                for (Route R : routeLayers) {
                    if (R.getRoutN() == routes[routesIndex]) {
                        float shortestD = 100000.0f;
                        Vehicle fastestV = null;
                        int[] sCPs = R.getCPIndices(s.getMarker().getPosition());
                        int VRouteSCP = 0;
                        for (Vehicle v : buses) {
                            if (v.getRouteN() == routes[routesIndex]) {
                                int[] vArray = R.getCPIndices(v.getVPos());
                                int ptLength = R.getpRouteP().size();
                                for (int vIndex = 0; vIndex < vArray.length; vIndex++) {
                                    LatLng vSCP;
                                    // Treats the route as a closed loop: the point before index 0
                                    // is the last point.
                                    if (vArray[vIndex] == 0)
                                        vSCP = R.getpRouteP().get(ptLength - 1);
                                    else
                                        vSCP = R.getpRouteP().get(vArray[vIndex] - 1);
                                    // Heading of the route segment that ends at this point. The
                                    // bus counts only if its angle lies on the same side of 180 as
                                    // this heading's sign. Only the first matching point per bus
                                    // is used, because of the break.
                                    double sHeading = SphericalUtil.computeHeading(vSCP, R.getpRouteP().get(vArray[vIndex]));
                                    if ((sHeading > 0 && v.getAngle() < 180) || (sHeading < 0 && v.getAngle() > 180)) {
                                        float ETAV;
                                        // The distance wraps around the loop when the bus is past
                                        // the shelter. With ptLength 100, bus at 90 and shelter at
                                        // 10, that is 100 - 80 = 20 segments. With the bus at 5
                                        // and the same shelter, it is 10 - 5 = 5 segments.
                                        if (vArray[vIndex] > sCPs[0]) {
                                            ETAV = (ptLength - (vArray[vIndex] - sCPs[0])) * R.getEachSegmentLength();
                                        } else {
                                            ETAV = (sCPs[0] - vArray[vIndex]) * R.getEachSegmentLength();
                                        }
                                        // Keeps the bus with the fewest segments to the shelter on
                                        // this route, together with its route point for drawing.
                                        if (ETAV < shortestD) {
                                            shortestD = ETAV;
                                            fastestV = v;
                                            VRouteSCP = vArray[vIndex];
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                        if (fastestV != null && fastestV.getMarkerStationary()!=null) {
                            fastestV.getMarkerStationary().setVisible(true);
                            fastestV.getMarkerStationary().setVisible(true);
                            fastestV.updatePng(getApplicationContext());
                            R.drawTempPoly(VRouteSCP, sCPs[0]); // from start to end, vehicle to its shelter
                        }
                    }
                }
            }
            colorIndex += 1;
        }
        // Centres on the queried point rather than on the shelters, at zoom 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 15));
    }

    private void hideNearbyRoutes() {
        if (routeLayers == null || routeLayers.size() == 0)
            return;
        for (Route r : routeLayers) {
            r.hideTempPoly();
        }
        // Hides both marker variants of every bus so that only the buses chosen by a new query
        // become visible.
        for (Vehicle v : buses) {
            v.getMarkerRot().setVisible(false);
            v.getMarkerStationary().setVisible(false);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int reason) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    public class MyCustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;

        private Context mContext;

        // constructor
        public MyCustomInfoWindowAdapter(Context c) {
            mContext = c;
            // Inflated once and reused, so every marker's window shows the same View with its text
            // reset.
            myContentsView = getLayoutInflater().inflate(R.layout.custom_windows_info, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(marker.getSnippet());
            // fontSizeI must be a valid index into both SNIPPETFONTSIZE and TITLEFONTSIZE.
            tvSnippet.setTextSize(SNIPPETFONTSIZE[fontSizeI]);
            tvTitle.setTextSize(TITLEFONTSIZE[fontSizeI]);
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and places getInfoContents inside it.
            return null;
        }
    }

}
