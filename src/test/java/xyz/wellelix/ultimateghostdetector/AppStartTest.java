/*
 * Robolectric tests that start the app the way Android does. The first test resolves the package's
 * launch intent to Intro, builds Intro from that intent, checks that its nine menu buttons are
 * visible, and checks that the first activity Intro queues is Check_Sensors. The second test reads
 * every activity declared in the manifest, checks the count, and builds each one through setup,
 * requiring a laid-out window.
 */
package xyz.wellelix.ultimateghostdetector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it: the launcher and every declared screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMenuAndFirstStartOpensSensorCheck() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launch intent comes from the manifest's launcher entry, so this fails if any other
        // activity takes that role.
        assertEquals(Intro.class.getName(), launch.getComponent().getClassName());

        Intro intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
        for (int id : new int[]{R.id.emf_advanced, R.id.emf_simple, R.id.motion_advanced, R.id.evp_advanced,
                R.id.multi, R.id.radar, R.id.about_btn, R.id.more_btn, R.id.options_btn}) {
            assertEquals(View.VISIBLE, intro.findViewById(id).getVisibility());
        }
        // No preferences are written in this test, so Intro runs as on a fresh install and must
        // queue Check_Sensors as its first started activity.
        assertEquals(Check_Sensors.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredActivityStarts() throws Exception {
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count is fixed at 30, so adding or removing a manifest activity means changing this
        // number.
        assertEquals(30, activities.length);
        for (ActivityInfo info : activities) {
            // Each manifest name is loaded by reflection, and the unchecked cast relies on every
            // declared activity class extending Activity.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            // A positive decor-view width shows that setup reached layout; the activity name is
            // the failure message, so a failure names the screen.
            assertTrue(info.name, activity.getWindow().getDecorView().getWidth() > 0);
        }
    }
}
