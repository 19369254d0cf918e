/*
 * Drives the dashboard in a simulated Android runtime. Each test sets up app state through
 * AppFixture, builds MainActivity, and polls with waitFor until the asynchronous loading shows the
 * expected views. The first test saves two activities and a credit target, then reads the counts,
 * percentage, per-domain fractions and graph widths that the dashboard derives from them. The
 * second checks that the tutorial overlay goes away when tapped and stays away on the next launch.
 */
package org.solrefen.mycpd.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.tutorial.OverlayLayout;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Only a non-null learnt text fills the learning and next-steps fields, and this is what makes
     * an activity count towards with_reflections and the per-domain fractions.
     */
    private static void activity(String subject, int credits, String[] domains, String learnt) {
        ReminderEditor editor = AppFixture.newActivity();
        editor.setTitle(subject);
        editor.setCredits(credits);
        editor.addDomains(domains);
        if (learnt != null) {
            editor.setLearned(learnt);
            editor.setSteps("Next steps");
        }
        AppFixture.save(editor);
        AppFixture.reloaded(editor.getId(), subject);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theDashboardCountsTheActivitiesAndTheirCreditsPerDomain() throws Exception {
        new AppFixture().register("dashboard@example.org", "Secret1");
        activity("Safety course", 4, new String[]{"Safety and quality"}, "Learnt");
        activity("Team day", 2, new String[]{"Safety and quality", "Maintaining trust"}, null);
        // Both callbacks set the flag because the test needs the target call to finish, not to
        // succeed. The one-element array lets the anonymous class write a value that the waitFor
        // lambda reads.
        final boolean[] set = new boolean[1];
        cpd().getTargetCredits().setTargetCredits(50, new TargetCreditsSync.SyncCallback() {
            @Override
            public void onSyncSuccess() {
                set[0] = true;
            }

            @Override
            public void onSyncFailure() {
                set[0] = true;
            }
        });
        waitFor("the target", () -> set[0]);
        waitFor("the sync", () -> !cpd().isSyncing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The counts load asynchronously, so the test waits for the total of 2 before it reads the
        // other views.
        waitFor("the counts", () -> "2".equals(text(main, R.id.total_activities)));
        assertEquals("1", text(main, R.id.with_reflections));
        assertEquals("50", text(main, R.id.target_credits));
        assertEquals("6", text(main, R.id.credits_earned));
        // 4 + 2 = 6 credits earned against a target of 50 gives 6 / 50 = 0.12, shown as 12%.
        assertEquals("12%", text(main, R.id.credits_complete));
        // Safety: one of its two activities has a reflection; Trust: none of its one.
        assertEquals("0/0", text(main, R.id.value_1));
        assertEquals("1/2", text(main, R.id.value_2));
        assertEquals("0/1", text(main, R.id.value_4));
        // A credit is shared between the domains of its activity.
        CreditsGraphBar graph = (CreditsGraphBar) main.findViewById(R.id.credits_bar);
        // The maximum is all 6 credits. The second bar gets the safety course's 4 credits plus
        // half of the team day's 2, so 4 + 1 = 5, and the fourth bar gets the other half, 1.
        assertEquals(6, graph.maxValue);
        assertEquals(5.0f, graph.secondWidth, 0.001f);
        assertEquals(1.0f, graph.fourthWidth, 0.001f);
    }

    @Test
    public void theTutorialShowsOnlyUntilItIsDismissed() throws Exception {
        new AppFixture();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the tutorial", () -> OverlayLayout.findOverlay(first.getWindow().getDecorView()) != null);
        // Tapping tap_to_dismiss removes the overlay at once: the assertNull right after the click
        // has no wait.
        OverlayLayout.findOverlay(first.getWindow().getDecorView()).findViewById(R.id.tap_to_dismiss).performClick();
        assertNull(OverlayLayout.findOverlay(first.getWindow().getDecorView()));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the infographic first means the dashboard has loaded, so an absent overlay
        // shows the dismissal was kept and does not just mean the overlay has not appeared yet.
        waitFor("the dashboard", () -> second.findViewById(R.id.infographic) != null);
        assertNull(OverlayLayout.findOverlay(second.getWindow().getDecorView()));
        assertNotNull(second.findViewById(R.id.total_activities));
    }
}
