/*
 * Checks what launching does to the map screen. A first run opens the onboarding, and later runs
 * ask for location permission. The drawer holds 25 items and the first route lines draw. A
 * launcher copy started on an existing task closes itself. On destroy the local broadcast receiver
 * is unregistered. The drawer and the broadcast manager's receiver map are read by private field
 * name.
 */
package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mikepenz.materialdrawer.Drawer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppHarness {

    @Test
    public void firstRunOpensOnboardingOnTopOfTheMap() {
        MapsActivity activity = launch(true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), next.getComponent().getClassName());
        // The title is already "Relax" even with the onboarding on top.
        assertEquals("Relax", activity.getTitle().toString());
    }

    @Test
    public void mapScreenShowsDrawerAndRouteLines() {
        MapsActivity activity = launch(false);
        // no onboarding now: the location permission is asked instead
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Relax", activity.getTitle().toString());
        Drawer drawer = ReflectionHelpers.getField(activity, "result");
        // Show all, divider, 19 routes, divider, settings, feedback, help
        assertEquals(25, drawer.getDrawerItems().size());
        waitFor("route lines", () -> map().getPolylines().size() >= 19);
        // The camera target is north of 40.7 degrees, near the hub at about 40.81.
        assertTrue(map().getCameraPosition().target.latitude > 40.7);
    }

    @Test
    public void launcherRelaunchOnAnExistingTaskClosesTheCopy() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MapsActivity> copy = Robolectric.buildActivity(MapsActivity.class, intent);
        // Marking it as not the task root is what makes the launcher start a relaunch.
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.create();
        assertTrue(copy.get().isFinishing());
        // on a phone the framework throws SuperNotCalledException when onCreate skips super.onCreate
        assertTrue(ReflectionHelpers.<Boolean>getField(copy.get(), "mCalled"));
        copy.destroy(); // no screen was set up to reset
    }

    @Test
    public void destroyedMapScreenNoLongerListensToTheService() {
        MapsActivity activity = launch(false);
        BroadcastReceiver receiver = ReflectionHelpers.getField(activity, "mMessageReceiver");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // mReceivers is LocalBroadcastManager's private map keyed by receiver.
        assertTrue(ReflectionHelpers.<Map<BroadcastReceiver, ?>>getField(broadcasts, "mReceivers").containsKey(receiver));
        controller.destroy();
        assertFalse(ReflectionHelpers.<Map<BroadcastReceiver, ?>>getField(broadcasts, "mReceivers").containsKey(receiver));
    }
}
