/*
 * Drives the map screen against the feed and checks buses, route lines, stops and the drawer's
 * route views. The feed's clock is held still and moved forward poll by poll. start() launches the
 * activity and hooks a listener onto its vehicle request queue that counts finished requests in
 * vehicleAnswers. It then waits for the full sets of buses, route layers and stops. poll() relies
 * on that counter to know a fresh vehicle answer arrived. Activity state is read from private
 * fields by name through field(), so each test must launch before reading them, and renaming those
 * fields breaks the tests.
 */
package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live map: buses, route lines and stops from the transit feed stand-in, and the drawer's route views. */
public class LiveMapTest extends AppHarness {

    /**
     * Both ends of every route loop and the centre used by zoom(); bus 501 starts within 10 m of
     * it.
     */
    static final LatLng HUB = new LatLng(40.81360, -96.70260);
    /**
     * Stops 25 and 26 share a latitude and stops 25 and 29 share a longitude, so each step of the
     * circle along route 24 moves along one axis.
     */
    static final LatLng STOP_25 = new LatLng(40.82698, -96.68378);
    static final LatLng STOP_26 = new LatLng(40.82698, -96.66496);
    static final LatLng STOP_29 = new LatLng(40.81360, -96.68378);
    /**
     * Passed to clickDrawer as a raw item index, so it shifts if items are inserted ahead of the
     * routes.
     */
    static final int ROUTE_24 = 5; // drawer position of "24 Holdrege"

    MapsActivity activity;
    /**
     * Bumped once per finished request on the vehicle queue; poll() compares it before and after
     * to tell that this poll was answered.
     */
    final AtomicInteger vehicleAnswers = new AtomicInteger();

    @Test
    public void busesStandWhereTheFeedPutsThemAndFollowIt() {
        start();
        Marker bus501 = bus(501).getMarkerStationary();
        assertEquals("Route 13, V id: 501", bus501.getTitle());
        // Distance in metres, allowed to be up to 10 m off.
        assertEquals(0, SphericalUtil.computeDistanceBetween(HUB, bus501.getPosition()), 10);
        assertEquals("2", badge(13));
        assertEquals("1", badge(24)); // bus 508 is not in service yet

        // Kept before the poll so the glide distance can be measured from it.
        LatLng before = bus501.getPosition();
        poll(30_000);
        runFor(Duration.ofSeconds(3)); // the marker glides there
        // 30 s of feed time at 24 km/h is 6.67 m/s times 30, or 200 m, checked to within 2 m.
        assertEquals(200, SphericalUtil.computeDistanceBetween(before, bus501.getPosition()), 2); // 24 km/h

        poll(220_000); // feed at about 250 s
        assertTrue(ShadowToast.showedToast("A new bus just started operating on route 24"));
        assertTrue(ShadowToast.showedToast("A bus on route 44 changed its operating route to 42"));
        // Route 24 goes from 1 to 2 with the new bus, and route 42 gains the bus that left route
        // 44.
        assertEquals("2", badge(24));
        assertEquals("3", badge(42));

        // Held before it leaves service so the test can check it is gone from the map, not just
        // from the list.
        Marker bus516 = bus(516).getMarkerStationary();
        poll(60_000); // bus 516 goes out of service at 300 s
        assertTrue(ShadowToast.showedToast("A bus on route 41 stopped operating!"));
        assertNull(bus(516));
        assertFalse(map().getMarkers().contains(bus516));
        assertEquals("1", badge(41));
    }

    @Test
    public void positionAnimationEndsOnItsTargetWhenTheLastFrameIsLate() {
        start();
        Vehicle bus = bus(501);
        // A point 200 m due east (bearing 90 degrees) of the bus's current position.
        LatLng target = SphericalUtil.computeOffset(bus.getVPos(), 200, 90);
        bus.animateMarker(target, SystemClock.uptimeMillis() - 50, 3000, 18); // frames fall 50 ms after each tenth
        // Four seconds outlast the 3000 ms animation, so both markers must end within 1e-5 degrees
        // of the target.
        runFor(Duration.ofSeconds(4));
        assertAt(target, bus.getMarkerStationary().getPosition());
        assertAt(target, bus.getMarkerRot().getPosition());
    }

    @Test
    public void routeLinesComeFromRouteJsonAndTheFeedAddsItsExtraLayer() {
        start();
        List<Route> routes = field("routeLayers");
        // 19 route loops plus the feed's one extra layer.
        assertEquals(20, map().getPolylines().size());
        for (Route route : routes.subList(0, 19)) {
            List<LatLng> line = route.getThisPoly().getPoints();
            assertAt(HUB, line.get(0));
            assertAt(HUB, line.get(line.size() - 1)); // a closed loop
            assertTrue(line.size() > 5); // four corners, the start again, and direction arrows
        }
        // Route IDs seen here are the route number plus 100: 113 for 13, and 160 for 60 below.
        assertEquals(113, routes.get(0).getRouteID()); // the feed's layer for route 13 gives its ID only
        Route extra = routes.get(19);
        assertEquals(60, extra.getRoutN());
        assertEquals(160, extra.getRouteID());
        assertEquals("60 Downtown Circulator", extra.getRouteName());
        // Exactly five points, where each loop from the route JSON above has more than five.
        assertEquals(5, extra.getThisPoly().getPoints().size());
    }

    @Test
    public void busStopsShowArrivalTimesAndFollowTheZoom() {
        start();
        List<Shelter> stops = field("shelters");
        // Matches a time such as 3/7 14:05:09; digit counts are not fixed.
        String time = "\\d+/\\d+ \\d+:\\d+:\\d+";
        assertTrue(stops.get(0).getMarker().getSnippet().matches(
                "Downtown Transit Center\nfirst arrival time: " + time + "\nsecond arrival time: " + time));
        assertEquals(0, visibleStops());
        zoom(16.5f);
        // At 16.5 all 125 stops show and at 15.5 none do, so the cutoff lies between them.
        assertEquals(125, visibleStops());
        zoom(15.5f);
        assertEquals(0, visibleStops());
        // With route 24 chosen, only its own stops show at the same zoom.
        clickDrawer(ROUTE_24);
        zoom(16.5f);
        assertEquals(8, visibleStops()); // the hub and stops 23 to 29
    }

    @Test
    public void stopListingARouteWithoutALineStillShows() throws Exception {
        // Adds stop 126, listing route 99, which has no line, to the feed's stop rows before the
        // app starts.
        restartFeed(rows -> {
            rows.add("stop 126 40.81360 -96.69666 13,99 Stop 126");
            return rows;
        });
        feed.setRate(0);
        activity = launch(false);
        // Passes once all 126 stops, the one naming route 99 included, have been built.
        waitFor("126 stops", () -> this.<List<?>>field("shelters").size() == 126);
    }

    @Test
    public void routeFromTheDrawerShowsItsLineBusesNearestStopAndArrival() {
        // Set before launch so the stop nearest the user can be found at once.
        knownLocation(STOP_25);
        start();
        clickDrawer(ROUTE_24);
        assertEquals("Route 24", activity.getTitle().toString());
        for (Route route : this.<List<Route>>field("routeLayers"))
            assertEquals(route.getRoutN() == 24, route.getThisPoly().isVisible());
        for (Vehicle bus : this.<List<Vehicle>>field("buses"))
            assertEquals(bus.getRouteN() == 24, bus.getMarkerStationary().isVisible());

        Circle circle = field("blueCircle");
        assertTrue(circle.isVisible()); // at once, not from the next poll on
        assertAt(STOP_25, circle.getCenter());
        // The title is read after a vehicle poll and must look like 3:07 min:sec.
        poll(30_000);
        String toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
        assertTrue(toolbar, toolbar.matches("\\d+:\\d\\d min:sec"));
    }

    @Test
    public void showAllBusesClearsTheRoute() {
        start();
        clickDrawer(ROUTE_24);
        // Position 0 is the show-all item.
        clickDrawer(0);
        assertEquals("Relax", activity.getTitle().toString());
        for (Polyline line : map().getPolylines()) assertFalse(line.isVisible());
        // Only 9 of the 37 buses in the list are left visible.
        assertEquals(9, this.<List<Vehicle>>field("buses").stream()
                .filter(bus -> bus.getMarkerStationary().isVisible()).count());
    }

    @Test
    public void nextAndPreviousStopMoveTheCircleAlongTheRoute() {
        knownLocation(STOP_25);
        start();
        View next = activity.findViewById(R.id.next_station), previous = activity.findViewById(R.id.previous_station);
        // Before any route is chosen the button only shows a hint.
        next.performClick();
        assertEquals("Please select a route first", ShadowToast.getTextOfLatestToast());

        clickDrawer(ROUTE_24);
        // A poll with the feed clock left where it is.
        poll(0);
        Circle circle = field("blueCircle");
        assertAt(STOP_25, circle.getCenter());
        next.performClick();
        assertAt(STOP_26, circle.getCenter());
        for (int i = 0; i < 4; i++) next.performClick(); // stops 27, 28, 29, then round the loop
        assertAt(HUB, circle.getCenter());
        // Previous from the hub wraps back to the last stop, 29, as next wrapped forward to the
        // hub.
        previous.performClick();
        assertAt(STOP_29, circle.getCenter());
    }

    @Test
    public void unreachableFeedWarnsAndOffersToExit() {
        start();
        // From here every vehicle request fails.
        feed.stop();
        poll(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_animator).getVisibility());
        // Failures two to five; after the fifth the toast has been shown.
        for (int i = 2; i <= 5; i++) poll(0);
        assertEquals("The public server is unreachable!!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the dialog comes every second time
        // Five more failures, ten in all, bring up the exit dialog.
        for (int i = 1; i <= 5; i++) poll(0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Launches the map screen with the feed's clock stopped and waits for buses, lines and stops. */
    private void start() {
        // Rate 0 holds the feed's clock still, so buses move only when poll() advances it.
        feed.setRate(0);
        activity = launch(false);
        // Added after launch; requests finished before it are not counted, which poll() does not
        // need since it only compares counts.
        this.<RequestQueue>field("queueResponseVehicle").addRequestFinishedListener(r -> vehicleAnswers.incrementAndGet());
        // 37, 20 and 125 are the full counts of buses, route layers and stops; waiting on all
        // three keeps tests from reading half-built lists.
        waitFor("buses, lines and stops", () -> this.<List<?>>field("buses").size() == 37
                && this.<List<?>>field("routeLayers").size() == 20 && this.<List<?>>field("shelters").size() == 125);
    }

    /** Moves the feed's clock on, lets the app's next vehicle poll fall due and waits for its answer. */
    private void poll(long feedMillis) {
        feed.advance(feedMillis);
        // Taken before the clock runs, so only answers to this poll count.
        int answers = vehicleAnswers.get();
        // Ten seconds of looper time lets the next scheduled poll fall due.
        runFor(Duration.ofSeconds(10));
        waitFor("the vehicle poll", () -> vehicleAnswers.get() > answers);
    }

    private void knownLocation(LatLng at) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted before the fix is set, and both come before launch.
        lastKnownLocation(at);
    }

    private void clickDrawer(int position) {
        Drawer drawer = field("result");
        // Calls the drawer's click listener directly, with no view, passing the item at that
        // position; idle() then runs what it posted.
        drawer.getOnDrawerItemClickListener().onItemClick(null, position, drawer.getDrawerItems().get(position));
        idle();
    }

    private void zoom(float level) {
        // Always centred on the hub; only the zoom level changes between calls.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(HUB, level));
        idle();
    }

    private long visibleStops() {
        return this.<List<Shelter>>field("shelters").stream().filter(s -> s.getMarker().isVisible()).count();
    }

    private Vehicle bus(int id) {
        // Null when no bus has that vehicle ID, as after bus 516 leaves service.
        return this.<List<Vehicle>>field("buses").stream().filter(v -> v.getVID() == id).findFirst().orElse(null);
    }

    /** The drawer badge of a route: its item's identifier is its index among the routes plus 2. */
    private String badge(int route) {
        int[] routes = field("routeNumberArray");
        int index = 0;
        while (routes[index] != route) index++;
        Drawer drawer = field("result");
        return ((SecondaryDrawerItem) drawer.getDrawerItem(index + 2)).getBadge().getText().toString();
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // 1e-5 degrees of latitude is about 1.1 m.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private <T> T field(String name) {
        // The type T is unchecked, so a wrong type fails only at the caller's use of the result.
        return ReflectionHelpers.getField(activity, name);
    }
}
