package org.solrefen.mycpd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.solrefen.mycpd.dashboard.DashboardFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        DashboardFragment dashboard = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        assertNotNull(dashboard);
        assertTrue(dashboard.isResumed());
        assertNotNull(activity.findViewById(R.id.infographic));
    }
}
