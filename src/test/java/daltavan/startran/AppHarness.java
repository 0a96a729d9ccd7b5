package daltavan.startran;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import transitfeed.FeedServer;

/**
 * Runs the app as a phone would: the transit feed stand-in on a local port, the app's fixed feed
 * address pointed at it through the JVM's HTTP proxy setting, and MapsActivity launched from the
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    FeedServer feed;
    ActivityController<MapsActivity> controller;

    @Before
    public void startFeed() throws Exception {
        feed = new FeedServer().start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
    }

    @After
    public void stopFeed() {
        feed.stop();
    }

    /** Restarts the feed stand-in on the rows of its data file that edit gives back. */
    void restartFeed(UnaryOperator<List<String>> edit) throws IOException {
        Path data = Files.createTempFile("feed-data", ".txt");
        data.toFile().deleteOnExit();
        Files.write(data, edit.apply(Files.readAllLines(Path.of("stubs/transit-feed/feed-data.txt"))));
        feed.stop();
        feed = new FeedServer(Path.of("src/main/res/raw/route_json"), data).start(0);
        System.setProperty("http.proxyPort", String.valueOf(feed.port()));
    }

    /** Launches MapsActivity; with firstRun false the onboarding was finished before. */
    MapsActivity launch(boolean firstRun) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_time", firstRun).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Builds LocalService and has bindService connect to it, as the phone would. */
    static LocalService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        LocalService service = Robolectric.buildService(LocalService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalService.class), service.onBind(null));
        return service;
    }

    /** Gives the phone a last known GPS location. */
    static void lastKnownLocation(LatLng at) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    GoogleMap map() {
        return ReflectionHelpers.getField(controller.get(), "mMap");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on by the given time, running what falls due. */
    static void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Idles the main looper until the condition holds, while Volley's threads do real network work. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
