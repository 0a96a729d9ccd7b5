/*
 * Drives MapsActivity under Robolectric against the local transit feed to check how an arrival
 * alarm is set, saved, reused, deleted and cancelled. Most tests start from launchOnRoute13, act
 * through the shadow GoogleMap (long clicks, marker and info-window clicks) or the options menu,
 * and answer the latest AlertDialog with press. Outcomes are read from toasts, the activity title,
 * map markers and circles, the TinyDB list under myMarkerList, and private activity fields through
 * ReflectionHelpers. LocalService must be made bindable before launch so that setting an alarm
 * binds to the instance the test holds.
 */
package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.mikepenz.materialdrawer.Drawer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Arrival alarms set from the map screen: long press, stop info window, saved alarms, menu. */
public class AlarmDialogTest extends AppHarness {

    /** On the first leg of route 13 (the hub eastward along latitude 40.8136), and 170 m off it. */
    static final LatLng NEAR = new LatLng(40.8136, -96.6990), FAR = new LatLng(40.8151, -96.6990);

    /**
     * The same Application backs TinyDB, the default preferences and the shadows used in
     * assertions.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launchOnRoute13; it stays null in tests that launch on their own.
     */
    LocalService service;

    /** Binds a LocalService built here, launches the map, waits for buses and stops, picks route 13. */
    MapsActivity launchOnRoute13() {
        // Rate 0 freezes the feed's clock, so buses stay where they are until a test advances it.
        feed.setRate(0);
        // Must come before launch, so the activity's bindService connects to this instance.
        service = bindableService();
        MapsActivity activity = launch(false);
        // The lists fill from real HTTP answers on Volley threads, so this loops until both hold
        // at least one entry.
        waitFor("buses and stops", () -> !((List<?>) ReflectionHelpers.getField(activity, "buses")).isEmpty()
                && !((List<?>) ReflectionHelpers.getField(activity, "shelters")).isEmpty());
        ((Drawer) ReflectionHelpers.getField(activity, "result")).setSelectionAtPosition(2);
        // Position 2 in the drawer picks route 13, which a long press needs before it offers an
        // alarm.
        return activity;
    }

    /**
     * Prefix match, since alert markers carry more text after the route; markers with no title are
     * skipped.
     */
    List<Marker> markers(String titleStart) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) found.add(m);
        }
        return found;
    }

    /**
     * Robolectric keeps the most recently shown dialog; null when none was shown.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Clicking only posts the handler's work, so idle runs it before the test checks the
        // result.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void longPressNearTheChosenRouteSetsTheAlarm() {
        MapsActivity activity = launchOnRoute13();
        map().longClick(NEAR);
        assertEquals("13", ((TextView) dialog().findViewById(R.id.textViewRN)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Alarm Enabled", activity.getTitle().toString());
        assertEquals("The total gap time is 1:00.0 min:sec", ShadowToast.getTextOfLatestToast());
        // one numeric marker per digit of 13, and the red circle, at the pressed point
        List<Marker> alert = markers("Alert marker => route 13");
        // Both digit markers share the title prefix, so the count is the number of digits.
        assertEquals(2, alert.size());
        assertTrue(alert.get(0).getIcon() != null && alert.get(1).getIcon() != null);
        assertEquals(NEAR, alert.get(0).getPosition());
        // The alarm circle is added after the route's circles, so it is taken as the last one.
        Circle red = map().getCircles().get(map().getCircles().size() - 1);
        assertEquals(0x44FF0000, red.getFillColor());
        assertEquals(NEAR, red.getCenter());
        // The alarm starts LocalService as a started service besides binding it, so it can outlive
        // the screen.
        assertEquals(LocalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The binding reached the instance from bindableService, not one the app built itself.
        assertTrue(activity.mBound);
        assertSame(service, activity.mService);
    }

    @Test
    public void longPressIsRefusedWithoutRouteDistanceOrBuses() {
        // With the feed down the bus list stays empty, which drives the third refusal below.
        feed.stop(); // no bus data comes
        MapsActivity activity = launch(false);
        map().longClick(NEAR);
        // No route is chosen in the drawer yet, so this check fails first.
        assertEquals("Cannot find the route number!", ShadowToast.getTextOfLatestToast());
        ((Drawer) ReflectionHelpers.getField(activity, "result")).setSelectionAtPosition(2);
        // FAR lies 170 m from the line, beyond the 50 m limit.
        map().longClick(FAR);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The location of your marker is greater than 50(m)."));
        map().longClick(NEAR);
        // Route and distance now pass, so only the empty bus list is left to refuse.
        assertEquals("No information available from the server!", ShadowToast.getTextOfLatestToast());
        // None of the three refusals opened the alarm dialog.
        assertNull(dialog());
    }

    @Test
    public void longClickOnAStopInfoWindowOffersTheAlarmAtTheStop() {
        launchOnRoute13();
        Marker stop = null; // Stop 5: the far corner of route 13's loop, some 6 km along it
        for (Marker m : map().getMarkers()) {
            // The stop's name is the first line of its snippet.
            if (m.getSnippet() != null && m.getSnippet().split("\n")[0].equals("Stop 5")) stop = m;
        }
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(stop.getPosition(), 17)); // stops show when zoomed in
        idle();
        // The click opens the stop's info window; a long click on that window opens the alarm
        // dialog.
        map().click(stop);
        map().longClickInfoWindow();
        assertEquals("13", ((TextView) dialog().findViewById(R.id.textViewRN)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The alarm sits on the stop itself, not on a pressed point.
        assertEquals(stop.getPosition(), markers("Alert marker => route 13").get(0).getPosition());
    }

    @Test
    public void savedAlarmIsListedSetAndDeleted() {
        launchOnRoute13();
        map().longClick(NEAR);
        ((CheckBox) dialog().findViewById(R.id.checkBox_save)).setChecked(true);
        ((EditText) dialog().findViewById(R.id.title_marker)).setText("Home");
        press(AlertDialog.BUTTON_POSITIVE);
        TinyDB store = new TinyDB(app);
        BriefMarker saved = store.getListBriefMarker("myMarkerList").get(0);
        // With an empty list the first id of the free range is taken.
        assertEquals(5689561, saved.getID());
        assertEquals("Home", saved.getMarkerTitle());
        assertEquals(13, saved.getRouteNumber());

        // Recreating rebuilds the menu from stored data, showing that the saved alarm outlives the
        // activity.
        controller.recreate();
        idle();
        MapsActivity activity = controller.get();
        // The saved marker's id doubles as its menu item id.
        MenuItem item = activity.appMenu.findItem(5689561);
        assertEquals("Home", item.getTitle().toString());
        // Choosing the item reopens the dialog filled from the stored marker.
        activity.onOptionsItemSelected(item);
        assertEquals("Home", ((EditText) dialog().findViewById(R.id.title_marker)).getText().toString());
        ((Spinner) dialog().findViewById(R.id.spinner_headsUp)).setSelection(2); // 2 min
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alarm Enabled", activity.getTitle().toString());
        // Choosing 2 min updates the stored entry to 120.0 seconds.
        assertEquals(120.0, store.getListBriefMarker("myMarkerList").get(0).getHeadsUpTime(), 0);

        activity.onOptionsItemSelected(activity.appMenu.findItem(5689561));
        // The neutral button deletes the saved alarm instead of setting it.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("The alarm is deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(store.getListBriefMarker("myMarkerList").isEmpty());
        // Deleting also removes the menu item, so findItem returns null.
        assertNull(activity.appMenu.findItem(5689561));
    }

    @Test
    public void savingTakesTheFirstFreeIdAndStopsAtTen() {
        ArrayList<BriefMarker> nine = new ArrayList<>();
        // Ids 5689562 to 5689570 leave 5689561 as the only free id in a span of ten.
        for (int id = 5689562; id <= 5689570; id++) nine.add(new BriefMarker(id, NEAR, 13, 60, 0, "Saved", ""));
        TinyDB store = new TinyDB(app);
        store.putListBriefMarker("myMarkerList", nine);
        launchOnRoute13();
        // The first pass takes 5689561; the second finds all ten ids used and is refused.
        for (int i = 0; i < 2; i++) {
            map().longClick(NEAR);
            ((CheckBox) dialog().findViewById(R.id.checkBox_save)).setChecked(true);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals("No available id to save the marker!", ShadowToast.getTextOfLatestToast());
        List<BriefMarker> stored = store.getListBriefMarker("myMarkerList");
        // The refused save adds nothing, leaving exactly ten.
        assertEquals(10, stored.size());
        // The new marker is appended after the nine, at index 9.
        assertEquals(5689561, stored.get(9).getID());
        assertEquals("Route 13", stored.get(9).getMarkerTitle()); // no title typed
    }

    @Test
    public void optionsMenuCancelsTheAlarmAndRefreshesBuses() {
        MapsActivity activity = launchOnRoute13();
        MenuItem cancel = activity.appMenu.findItem(R.id.cancel_alarm);
        activity.onOptionsItemSelected(cancel);
        // Cancelling before any alarm is set only shows a toast.
        assertEquals("No alarm has been set to be canceled!", ShadowToast.getTextOfLatestToast());
        map().longClick(NEAR);
        press(AlertDialog.BUTTON_POSITIVE);
        activity.onOptionsItemSelected(cancel);
        assertEquals("You canceled the alarm!", ShadowToast.getTextOfLatestToast());
        // Cancelling puts the chosen route's name back as the title.
        assertEquals("Route 13", activity.getTitle().toString());
        assertTrue(markers("Alert marker").isEmpty());
        // The activity unbinds from LocalService when the alarm is cancelled.
        assertFalse(activity.mBound);

        // the app's own poll is 10 s away on its clock, which stands still: only the refresh moves the bus
        Marker bus = markers("Route 13, V id: 501").get(0);
        LatLng before = bus.getPosition();
        feed.advance(120000); // some 800 m: the marker jumps there
        activity.onOptionsItemSelected(activity.appMenu.findItem(R.id.refresh_bus));
        // waitFor keeps idling while the refresh request goes out over the network.
        waitFor("bus 501 to move", () -> !bus.getPosition().equals(before));
    }

    @Test
    public void grantedLocationTurnsOnMyLocationAndTheWalkingTime() {
        LatLng home = SphericalUtil.computeOffset(NEAR, 520, 0); // 520 m / 1.3 m/s * 1.15 = 460 s walk
        lastKnownLocation(home);
        MapsActivity activity = launchOnRoute13();
        // Launching asks for fine location, and Robolectric does not grant it by itself.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission the my-location layer stays off.
        assertFalse(map().isMyLocationEnabled());
        map().longClick(NEAR);
        // The walking option needs a known location, so it stays disabled for now.
        assertFalse(dialog().findViewById(R.id.checkBox_walk).isEnabled());
        // Negative closes the dialog without setting an alarm.
        press(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 1 is passed with the grant, as the activity would receive it from the
        // system.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(map().isMyLocationEnabled() && map().getUiSettings().isMyLocationButtonEnabled());
        map().clickMyLocationButton(); // the app's listener zooms to the stored location
        assertEquals(home, map().getCameraPosition().target);
        assertEquals(18f, map().getCameraPosition().zoom, 0);

        // A fresh dialog reads the permission again, so walking is now enabled.
        map().longClick(NEAR);
        CheckBox walk = dialog().findViewById(R.id.checkBox_walk);
        assertTrue(walk.isEnabled());
        walk.setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // 60 s heads-up + 460 s walk + 10 s to switch tasks
        assertEquals("The total heads up time is 530 seconds.", markers("Alert marker").get(0).getSnippet());
    }

    @Test
    public void infoWindowTextFollowsTheFontSizeSetting() {
        // commit writes at once, so the value is there before the activity reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size", "2").commit();
        launchOnRoute13();
        Marker bus = markers("Route 13, V id: 501").get(0);
        map().click(bus);
        View window = map().getInfoWindowView();
        TextView title = window.findViewById(R.id.title), snippet = window.findViewById(R.id.snippet);
        assertEquals("Route 13, V id: 501", title.getText().toString());
        assertEquals(bus.getSnippet(), snippet.getText().toString());
        // scaledDensity turns sp into pixels; with setting "2" the title is 16 sp and the snippet
        // 12 sp.
        float sp = app.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(16 * sp, title.getTextSize(), 0.01);
        assertEquals(12 * sp, snippet.getTextSize(), 0.01);
    }
}
