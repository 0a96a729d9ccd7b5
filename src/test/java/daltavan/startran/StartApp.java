/*
 * Runs a first start in order and prints state rather than asserting anything. The map is paused
 * and stopped while an onboarding is built and finished, then restarted and resumed. Time then
 * advances for about 40 seconds. Drawer names and badges, visible markers, polylines and circles
 * are printed, and the decor view is drawn into a PNG.
 */
package daltavan.startran;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start in its host: launches the launcher activity (first run, so the onboarding opens
 * on top and is finished), lets the map screen poll the transit feed stand-in for a while, prints
 * what it shows and saves a screenshot to target/start.png. Run with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        // A nonzero rate lets the feed clock run, where the tests use 0 to hold it still.
        feed.setRate(10);
        MapsActivity activity = launch(true);
        // peek leaves the intent queued, unlike getNextStartedActivity.
        System.out.println("Started on top: " + shadowOf(activity).peekNextStartedActivity().getComponent());
        controller.pause().stop();
        // Built without the map's intent, only to press finish and store that onboarding is done.
        OnBoardActivity onBoard = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        onBoard.findViewById(R.id.finishButton).performClick();
        controller.restart().resume();
        // Each round gives one second of looper time, 100 ms of wall time for work off the main
        // thread, then idle() to run what that work posted.
        for (int i = 0; i < 40; i++) {
            runFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            idle();
        }
        System.out.println("Title: " + activity.getTitle());
        Drawer drawer = ReflectionHelpers.getField(activity, "result");
        for (IDrawerItem item : drawer.getDrawerItems()) {
            if (item instanceof Nameable) {
                // The badge and its text are read from the private mBadge and mText fields.
                Object badge = item instanceof BaseDrawerItem ? ReflectionHelpers.getField(item, "mBadge") : null;
                System.out.println("Drawer: " + ((Nameable) item).getName().getText()
                        + (badge == null ? "" : "  [" + ReflectionHelpers.getField(badge, "mText") + "]"));
            }
        }
        int shown = 0;
        for (Marker m : map().getMarkers()) {
            if (m.isVisible()) {
                shown++;
                System.out.println("Marker: " + m.getTitle() + " at " + m.getPosition() + " | " + m.getSnippet());
            }
        }
        System.out.println(shown + " of " + map().getMarkers().size() + " markers shown");
        for (Polyline p : map().getPolylines()) {
            System.out.println("Polyline: " + p.getPoints().size() + " points, visible " + p.isVisible());
        }
        for (Circle c : map().getCircles()) {
            System.out.println("Circle: " + c.getCenter() + " r=" + c.getRadius() + " visible " + c.isVisible());
        }
        View root = activity.getWindow().getDecorView();
        // Pixels are drawn only because the class runs in native graphics mode.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
