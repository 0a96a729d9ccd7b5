package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 (the alarm fires) and 14 (LocalService keeps the alarm while the screen is away). */
public class AlarmFiringTest extends AppHarness {

    static final int HEADS_UP = 46569801, ALWAYS_ON = 213556564;

    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    LocalService service;
    MapsActivity activity;

    @Test
    public void busComingWithinRangeFiresTheAlarmOnce() {
        start();
        // Bus 501 leaves the hub along route 13 at 24 km/h; the first leg is sampled every 20.4 m,
        // so at 61.2 s of feed time the bus stands on sample 20, at 122.4 s on sample 40.
        setAlarm(13, 60, 0); // heads-up 1 min + 10 s: in range at 70 s x 7 m/s = 490 m
        poll(61.2, 501);     // the app counts 20 m a sample: 41 samples, 820 m left
        Marker bus = bus(501).getMarkerStationary();
        assertEquals("1:57 min:sec", activity.getTitle().toString());
        assertSame(bus, map().getInfoWindowMarker());
        assertEquals("1:57 min:sec / 2690 (ft) to the pinpoint", bus.getTitle() + " / " + bus.getSnippet());
        assertTrue(alwaysOn(), alwaysOn().startsWith("Alarm for route 13: Arrives in 1 min and 57sec."));
        assertNull(headsUp());

        poll(122.4, 501);    // 420 m left
        assertTrue(headsUp(), headsUp().matches("Heads up for route 13 / Triggered time [\\d:]+ / Distance to the marker: 1378 ft"));
        // not persistent: cancelled, and the service let go
        assertEquals("Route 13", activity.getTitle().toString());
        assertFalse(map().getMarkers().stream().anyMatch(m -> m.getTitle() != null && m.getTitle().startsWith("Alert marker")));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(alwaysOn());
    }

    @Test
    public void persistentAlarmFiresForEachBusUpToItsCount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recursive_bus_info", true).commit();
        start();
        setAlarm(53, 150, 7); // 3 km ahead of bus 531 at the hub; heads-up 4.5 min: in range within 1960 m
        Set<String> remaining = new LinkedHashSet<>();
        for (int i = 1; i <= 8; i++) {
            poll(225 * i, 531); // 1.5 km a poll; the two buses of route 53 pass in turn
            if (headsUp() != null) remaining.add(headsUp().substring(headsUp().lastIndexOf(" / ") + 3));
        }
        assertEquals(Arrays.asList("Number of remaining alarms: 2", "Number of remaining alarms: 1",
                "Number of remaining alarms: 0"), new ArrayList<>(remaining));
        assertEquals("Route 53", activity.getTitle().toString());
    }

    @Test
    public void busStartingChangingRouteOrStoppingOnTheAlarmRouteIsNotified() {
        start();
        setAlarm(24, 0, 0);
        poll(130, 501); // bus 508 enters route 24 at 120 s
        assertEquals(":) Bus operating on route 24 / Started operating on the route you had alarm for!", headsUp());
        setAlarm(44, 0, 0);
        poll(250, 501); // bus 520 leaves route 44 for 42 at 240 s
        assertEquals(":( Bus operating on route 44 / Changed its route, and stopped operating on the route you had alarm for!", headsUp());
        setAlarm(41, 0, 0);
        poll(310, 501); // bus 516 of route 41 goes out of service at 300 s
        assertEquals(":( Bus stopped operating on route 41 / Stopped operating on the route you had alarm for!", headsUp());
    }

    @Test
    public void alarmOnARouteWithoutBusesIsCancelledOnTheTwelfthPoll() throws Exception {
        // the feed without route 13's buses
        restartFeed(rows -> rows.stream().filter(row -> !row.matches("bus 50[12] .*")).collect(Collectors.toList()));
        start();
        setAlarm(13, 60, 0);
        for (int i = 1; i <= 11; i++) poll(10 * i, 503);
        assertEquals("Alarm Enabled", activity.getTitle().toString());
        poll(120, 503); // the twelfth
        assertEquals("Route 13", activity.getTitle().toString());
        assertEquals("There is no vehicle on this route. Your alarm is cancelled (checked more than 10 times).",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundServiceKeepsTheAlarmUntilClosed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recursive_bus_info", true).commit();
        start();
        setAlarm(13, 70, 0);
        assertEquals("My bus alert protector: Protects your alerts from being killed by android!", alwaysOn());
        controller.pause(); // the service takes over, first poll after 3 s
        poll(61.2, 501, 3);   // bus 501 on sample 20 of route 13, as above
        assertEquals("Alarm for route 13: Arrives in 2 min and 25sec.", alwaysOn());

        controller.resume(); // the activity takes the service's buses and distances
        Marker bus = bus(501).getMarkerStationary();
        assertEquals("2:25 min:sec", activity.getTitle().toString());
        assertSame(bus, map().getInfoWindowMarker());
        assertEquals("2:25 min:sec", bus.getTitle());
        waitFor("the activity's own poll", () -> bus.getTitle().startsWith("Route 13"));

        controller.pause();
        poll(122.4, 501, 3);
        poll(183.1, 501, 3);  // sample 60, 220 m left: in range
        assertTrue(headsUp(), headsUp().matches("Heads up for route 13 / Triggered time [\\d:]+ / Distance to the marker: 722 ft / Number of remaining alarms: 2"));
        assertTrue(alwaysOn(), alwaysOn().startsWith("Alarm for route 13: Arrives in 0 min and 31sec."));

        // "Close this" on the always-on notification
        Notification.Action close = shadowOf(nm).getNotification(ALWAYS_ON).actions[0];
        assertEquals("Close this", close.title);
        close.actionIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        assertNull(alwaysOn());
        assertEquals("Route 13", activity.getTitle().toString());
    }

    @Test
    public void busLeavingServiceWhileTheServicePollsLeavesNoMarker() {
        start();
        setAlarm(41, 0, 0);
        Marker stationary = bus(516).getMarkerStationary(), rotated = bus(516).getMarkerRot();
        controller.pause();
        poll(310, 501, 3); // bus 516 of route 41 goes out of service at 300 s
        assertFalse(map().getMarkers().contains(stationary));
        assertFalse(map().getMarkers().contains(rotated));
    }

    @Test
    public void serviceKeepsOnePollChainAndItsWakeLockOnlyWhilePolling() {
        start();
        setAlarm(13, 70, 0);
        controller.pause(); // the service takes over
        assertTrue(service.wl.isHeld());
        // the alarm handed over once more while the service's poll is scheduled
        service.startRunnables(service.getBuses(), ReflectionHelpers.getField(activity, "routeLayers"),
                ReflectionHelpers.<Marker>getField(activity, "alertEnabledMarkerOnes").getPosition(), false,
                service.getTotalGap(), 13, 0, -11, 300000, 300000, map());
        RequestQueue queue = ReflectionHelpers.getField(service, "queueResponseVehicle");
        int sequence = queue.getSequenceNumber(); // each call and each added request counts one
        runFor(Duration.ofSeconds(3));
        assertEquals("one vehicle request", sequence + 2, queue.getSequenceNumber());

        service.cancelAlarm("", true); // cancelled while the map screen is active
        assertFalse(service.wl.isHeld());
    }

    /** Launches the map screen with LocalService ready to be bound, the feed's clock stopped. */
    private void start() {
        feed.setRate(0);
        service = bindableService();
        activity = launch(false);
        waitFor("buses", () -> buses().size() > 30);
    }

    /** Chooses the route in the drawer, long-presses its line at a sample, picks the heads-up time, says yes. */
    private void setAlarm(int route, int sample, int headsUpPosition) {
        Drawer drawer = ReflectionHelpers.getField(activity, "result");
        List<IDrawerItem> items = drawer.getDrawerItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Nameable
                    && String.valueOf(((Nameable<?>) items.get(i)).getName().getText()).startsWith(route + " ")) {
                drawer.setSelectionAtPosition(i);
            }
        }
        List<Route> routes = ReflectionHelpers.getField(activity, "routeLayers");
        map().longClick(routes.stream().filter(r -> r.getRoutN() == route).findFirst().get().getpRouteP().get(sample));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_headsUp)).setSelection(headsUpPosition);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void poll(double feedSecond, int busId) {
        poll(feedSecond, busId, 10);
    }

    /**
     * Moves the feed to the given second, lets the app's clock run to the next vehicle poll (the
     * screen polls every 10 s, the service first after 3 s) and waits for its answer: one request
     * at a time.
     */
    private void poll(double feedSecond, int busId, int seconds) {
        Vehicle bus = bus(busId);
        LatLng before = bus.getVPos();
        feed.advance(Math.round((feedSecond - feed.elapsed()) * 1000));
        runFor(Duration.ofSeconds(seconds));
        waitFor("bus " + busId + " to move", () -> !bus.getVPos().equals(before));
    }

    private List<Vehicle> buses() {
        return ReflectionHelpers.getField(activity, "buses");
    }

    private Vehicle bus(int id) {
        return buses().stream().filter(v -> v.getVID() == id).findFirst().get();
    }

    /** The alert notification as "big title / line / line". */
    private String headsUp() {
        Notification n = shadowOf(nm).getNotification(HEADS_UP);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG) + " / "
                + TextUtils.join(" / ", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    /** The always-on (foreground) notification as "title: text". */
    private String alwaysOn() {
        Notification n = shadowOf(nm).getNotification(ALWAYS_ON);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
