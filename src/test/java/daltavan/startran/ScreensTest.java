/*
 * Checks the screens around the map. The onboarding slides are tested, along with what the map
 * does under them and after them. The settings screen is tested through the effect of each
 * preference on a running map screen, and stored preferences are checked at launch. The feedback
 * and help drawer items are covered, and so is the double back press that cancels an alarm. Tests
 * launch the map through launch(), build the other activities with Robolectric and read
 * MapsActivity's private fields by name. Drawer selections use raw positions (2 for route 13, 22
 * settings, 23 feedback, 24 help), so these tests follow the drawer's item order.
 */
package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.mikepenz.materialdrawer.Drawer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppHarness {

    /**
     * The action a permission request is started with; seeing it shows the map asked for location.
     */
    private static final String ASK_PERMISSION = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void onboardingShowsFiveSlidesAndItsFinishStartsTheMapScreen() {
        // Launched as a first run, so the onboarding opens on top.
        MapsActivity maps = launch(true);
        Intent onboarding = shadowOf(maps).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), onboarding.getComponent().getClassName());
        assertNull("no permission request under the onboarding", shadowOf(maps).getNextStartedActivity());
        // runnableForVeh is still null, so no vehicle poll is scheduled while the onboarding is
        // up.
        assertNull("no polling under the onboarding", getField(maps, "runnableForVeh"));
        // The map is paused and stopped as when the onboarding covers it.
        controller.pause().stop();

        // Built from the exact intent the map started.
        OnBoardActivity board = Robolectric.buildActivity(OnBoardActivity.class, onboarding).setup().get();
        ViewPager pager = board.findViewById(R.id.slideViewPager);
        assertEquals(5, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals("SET UP AN ALARM", ((TextView) first.findViewById(R.id.slideHeadings)).getText().toString());
        ImageView image = first.findViewById(R.id.slideImage);
        assertEquals(R.drawable.c_waiting_w, shadowOf(image.getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(4, false);
        // Without smooth scrolling the pager keeps one page on each side, so at the last slide
        // only slides 4 and 5 exist.
        assertEquals("last slide and its neighbour built, the rest dropped", 2, pager.getChildCount());

        board.findViewById(R.id.finishButton).performClick();
        assertTrue(board.isFinishing());
        // Read with a default of true, so a missing key fails the check too.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(board).getBoolean("first_time", true));

        // Back on the map, the permission request goes out and the poll runnable is posted.
        controller.restart().resume();
        assertEquals(ASK_PERMISSION, shadowOf(maps).getNextStartedActivity().getAction());
        Runnable poll = getField(maps, "runnableForVeh");
        assertTrue(maps.handlerForVeh.hasCallbacks(poll));

        // A fresh launcher start reads first_time as false, so it asks for permission and opens no
        // onboarding.
        MapsActivity second = Robolectric.buildActivity(MapsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(ASK_PERMISSION, shadowOf(second).getNextStartedActivity().getAction());
        assertNull("no onboarding on a second start", shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void settingsScreenChangesApplyAtOnce() {
        MapsActivity maps = launch(false);
        // At least the 19 route loops; the feed's extra layer may not have arrived yet.
        waitFor("buses and route lines", () -> !buses(maps).isEmpty() && map().getPolylines().size() >= 19);
        // Drawer positions: 0 show all, 1 divider, 2 to 20 the routes, 21 divider, 22 settings.
        drawer(maps).setSelectionAtPosition(22);
        Intent intent = shadowOf(maps).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
        ListPreference rate = (ListPreference) settings.findPreference("update_rate");

        // Value 0 sets a 3000 ms poll delay and shows a data warning, straight away on the running
        // map.
        rate.setValue("0");
        assertEquals(3000, (int) getField(maps, "delayForVeh"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("consume large amount of data"));
        controller.pause(); // the settings screen covers the map
        // Value 4 sets 15000 ms, and it applies even while the map is paused.
        rate.setValue("4");
        assertEquals(15000, (int) getField(maps, "delayForVeh"));
        controller.resume();
        RequestQueue queue = getField(maps, "queueResponseVehicle");
        int sequence = queue.getSequenceNumber(); // each call and each added request counts one
        runFor(Duration.ofSeconds(15));
        // A rise of exactly 2 means the 15000 ms delay allowed one poll in 15 s.
        assertEquals("one vehicle poll", sequence + 2, queue.getSequenceNumber());

        ((ListPreference) settings.findPreference("font_size")).setValue("2");
        // Font size 2 gives a 16 px title in a bus's info window.
        map().click(visibleBus(maps));
        assertEquals(16f, ((TextView) map().getInfoWindowView().findViewById(R.id.title)).getTextSize(), 0.01f);

        ListPreference iconSize = (ListPreference) settings.findPreference("bus_icon_size");
        // Size 24 gives every bus a low_b_ icon and hides every rotating marker.
        iconSize.setValue("24");
        for (Vehicle bus : buses(maps)) {
            int icon = bus.getMarkerStationary().getIcon().getResourceId();
            assertTrue(maps.getResources().getResourceEntryName(icon).startsWith("low_b_"));
            assertFalse(bus.getMarkerRot().isVisible());
        }
        iconSize.setValue("18");
        // Size 18 brings back bitmap icons and at least one visible rotating marker.
        assertTrue(visibleBus(maps).getIcon().getBitmap() != null);
        assertTrue(buses(maps).stream().anyMatch(b -> b.getMarkerRot().isVisible()));

        // The standard style is in place before any change.
        assertEquals(style(R.raw.standard), map().getMapStyle().getJson());
        ((ListPreference) settings.findPreference("map_style")).setValue("2");
        // Value 2 is the retro style; it also sets the toolbar colour and ALARMC.
        assertEquals(style(R.raw.retro), map().getMapStyle().getJson());
        assertEquals(maps.getColor(R.color.colorActionBar), toolbarColour(maps));
        assertEquals(maps.DEVIL, (int) getField(maps, "ALARMC"));

        ((SwitchPreference) settings.findPreference("two_color_mode")).setChecked(true);
        // In two-colour mode every layer, the feed's extra one included, takes the same colour.
        for (Route route : routes(maps))
            assertEquals(0x59c409bb, route.getThisPoly().getColor());

        ((SwitchPreference) settings.findPreference("recursive_bus_info")).setChecked(true);
        assertTrue(getField(maps, "persistentUpdate"));
    }

    @Test
    public void storedSettingsApplyAtStart() {
        // commit() writes synchronously, so the values are stored before launch.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
                .putString("update_rate", "2").putString("font_size", "1").putString("bus_icon_size", "24")
                .putString("map_style", "3").putBoolean("two_color_mode", true)
                .putBoolean("recursive_bus_info", true).commit();
        MapsActivity maps = launch(false);
        waitFor("buses and route lines", () -> !buses(maps).isEmpty() && map().getPolylines().size() >= 19);
        // Update rate 2 gives 7000 ms; map style 3 is silver with a dark silver toolbar.
        assertEquals(7000, (int) getField(maps, "delayForVeh"));
        assertEquals(style(R.raw.silver), map().getMapStyle().getJson());
        assertEquals(maps.getColor(R.color.colorDarkSilver), toolbarColour(maps));
        Marker bus = visibleBus(maps);
        assertTrue(maps.getResources().getResourceEntryName(bus.getIcon().getResourceId()).startsWith("low_b_"));
        map().click(bus);
        // Font size 1 gives a 14 px title.
        assertEquals(14f, ((TextView) map().getInfoWindowView().findViewById(R.id.title)).getTextSize(), 0.01f);
        // Two-colour mode at start leaves one distinct line colour.
        assertEquals(1, routes(maps).stream().map(r -> r.getThisPoly().getColor()).distinct().count());
        assertTrue(getField(maps, "persistentUpdate"));
    }

    @Test
    public void feedbackOpensTheStoreListingAndHelpOpensHelp() throws Exception {
        MapsActivity maps = launch(false);
        // Taken off the queue so the next started activity read is the store link.
        shadowOf(maps).getNextStartedActivity(); // the permission request
        // Position 23 is feedback, which opens a dialog with a store button.
        drawer(maps).setSelectionAtPosition(23);
        View rate = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_goto_market);

        // Only what an installed app handles can start: first a browser for http only
        shadowOf(getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent nothing handles throws; with only an http
        // viewer installed, the http link is the one that starts.
        installViewer("browser", "http");
        rate.performClick();
        assertEquals("http://play.google.com/store/apps/details?id=daltavan.startran",
                shadowOf(maps).getNextStartedActivity().getDataString());
        // With both viewers installed the https link starts, so it is tried before the http one.
        installViewer("store", "https");
        rate.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=daltavan.startran",
                shadowOf(maps).getNextStartedActivity().getDataString());

        drawer(maps).setSelectionAtPosition(24);
        assertEquals(HelpActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
    }

    private static void installViewer(String name, String scheme) throws Exception {
        // A made-up component named after the viewer; only its ACTION_VIEW filter for the scheme
        // matters.
        ComponentName viewer = new ComponentName(name, name + ".View");
        ShadowPackageManager pm = shadowOf(getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void backTwiceWithinFiveSecondsCancelsTheAlarmAndExits() throws Exception {
        LocalService service = bindableService();
        MapsActivity maps = launch(false);
        // Route 13's point list must be long enough for index 40 below.
        waitFor("buses and route 13", () -> !buses(maps).isEmpty() && routes(maps).get(0).getpRouteP().size() > 50);
        // Position 2 is route 13.
        drawer(maps).setSelectionAtPosition(2);
        // A long click on point 40 of route 13's line asks to set an alarm, and the positive
        // button confirms it.
        map().longClick(routes(maps).get(0).getpRouteP().get(40));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Alarm Enabled", maps.getTitle().toString());
        controller.pause(); // the alarm goes to the service
        // A positive total gap shows the service holds the alarm.
        assertTrue(service.getTotalGap() > 0);
        controller.resume();

        // Reset so the toast count below starts at zero.
        ShadowToast.reset();
        maps.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(5100); // the app times the presses by the wall clock
        maps.onBackPressed(); // too late: only the hint again
        assertFalse(maps.isFinishing());
        // Two hints, one per press, so the late press counted as a first press.
        assertEquals(2, ShadowToast.shownToastCount());
        // A third press, within five seconds of the second, exits.
        maps.onBackPressed();
        idle(); // the service's "unbind" broadcast reaches the finishing screen
        assertTrue(maps.isFinishing());
        // Exiting cancels the alarm: the gap is back to zero and the service stopped itself.
        assertEquals(0, service.getTotalGap(), 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Route 13", maps.getTitle().toString());
    }

    private static List<Vehicle> buses(MapsActivity maps) {
        return getField(maps, "buses");
    }

    private static List<Route> routes(MapsActivity maps) {
        return getField(maps, "routeLayers");
    }

    private static Marker visibleBus(MapsActivity maps) {
        // get() throws if no bus marker is visible.
        return buses(maps).stream().map(Vehicle::getMarkerStationary).filter(Marker::isVisible).findFirst().get();
    }

    private static Drawer drawer(MapsActivity maps) {
        return getField(maps, "result");
    }

    private static String style(int raw) {
        // The JSON loaded straight from the raw resource, for comparison with what the map holds.
        return MapStyleOptions.loadRawResourceStyle(getApplication(), raw).getJson();
    }

    private static int toolbarColour(MapsActivity maps) {
        // The cast assumes the toolbar background is a ColorDrawable.
        return ((ColorDrawable) maps.findViewById(R.id.toolbar).getBackground()).getColor();
    }
}
