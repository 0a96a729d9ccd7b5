package daltavan.startran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.mikepenz.materialdrawer.Drawer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends AppHarness {

    private static final String ASK_PERMISSION = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void onboardingShowsFiveSlidesAndItsFinishStartsTheMapScreen() {
        MapsActivity maps = launch(true);
        Intent onboarding = shadowOf(maps).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), onboarding.getComponent().getClassName());
        assertNull("no permission request under the onboarding", shadowOf(maps).getNextStartedActivity());
        assertNull("no polling under the onboarding", ReflectionHelpers.getField(maps, "runnableForVeh"));
        controller.pause().stop();

        OnBoardActivity board = Robolectric.buildActivity(OnBoardActivity.class, onboarding).setup().get();
        ViewPager pager = board.findViewById(R.id.slideViewPager);
        assertEquals(5, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals("SET UP AN ALARM", ((TextView) first.findViewById(R.id.slideHeadings)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.slideDescription)).getText().toString().startsWith("Set up alarm"));
        ImageView image = first.findViewById(R.id.slideImage);
        assertEquals(R.drawable.c_waiting_w, shadowOf(image.getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(4, false); // pages 3 and 4 built, the others dropped
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            headings.add(((TextView) pager.getChildAt(i).findViewById(R.id.slideHeadings)).getText().toString());
        assertEquals(2, headings.size());
        assertTrue(headings.contains("ENJOY DIFFERENT ICONS AND MAP STYLES"));

        board.findViewById(R.id.finishButton).performClick();
        assertTrue(board.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(board).getBoolean("first_time", true));

        controller.restart().resume();
        assertEquals(ASK_PERMISSION, shadowOf(maps).getNextStartedActivity().getAction());
        Runnable poll = ReflectionHelpers.getField(maps, "runnableForVeh");
        assertTrue(maps.handlerForVeh.hasCallbacks(poll));

        MapsActivity second = Robolectric.buildActivity(MapsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(ASK_PERMISSION, shadowOf(second).getNextStartedActivity().getAction());
        assertNull("no onboarding on a second start", shadowOf(second).getNextStartedActivity());
    }
}
