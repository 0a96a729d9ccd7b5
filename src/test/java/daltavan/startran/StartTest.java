package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppHarness {

    @Test
    public void firstRunOpensOnboardingOnTopOfTheMap() {
        MapsActivity activity = launch(true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), next.getComponent().getClassName());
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
        assertTrue(map().getCameraPosition().target.latitude > 40.7);
    }
}
