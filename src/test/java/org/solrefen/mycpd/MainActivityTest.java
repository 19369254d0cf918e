/*
 * Robolectric tests that drive MainActivity from start-up: the dashboard it opens on, drawer
 * navigation and the back button, deep-link intents that start detail activities, a pushed message
 * that becomes a notification, logout, the update prompt and refusal on test-keys builds. Most
 * tests build an AppFixture first and then start the activity with a plain or VIEW intent. The
 * helpers wait for outcomes instead of assuming them: screen polls the fragment container, started
 * polls for the next launched activity, and html reads what a WebView was last given.
 */
package org.solrefen.mycpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.solrefen.mycpd.about.AboutFragment;
import org.solrefen.mycpd.advicecasestudies.AdviceDetailActivity;
import org.solrefen.mycpd.dashboard.DashboardFragment;
import org.solrefen.mycpd.gmpframework.GmpFrameworkFragment;
import org.solrefen.mycpd.hottopics.HotTopicDetailActivity;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.myactivities.NewEditCPDActivity;
import org.solrefen.mycpd.navigation.NavDrawerAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs any tasks posted during start-up, such as the first fragment transaction,
     * before the caller inspects anything.
     */
    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The screen in the container, once it is this one. */
    private static Fragment screen(MainActivity main, Class<? extends Fragment> type) {
        // Keeps polling until the container holds an instance of the wanted class, using its
        // simple name as the wait's label. The fragment is then looked up again and returned, so
        // callers get the screen that is finally shown.
        waitFor(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer's entry for this item. */
    private static void drawer(MainActivity main, NavDrawerAdapter.NavItem item) {
        ListView list = (ListView) main.findViewById(R.id.list);
        // The row view comes from the adapter at the enum's ordinal, so NavItem order must match
        // the drawer's row order. The id passed is 0.
        list.performItemClick(list.getAdapter().getView(item.ordinal(), null, list), item.ordinal(), 0);
        // Commits the replacement at once so that tag lookups right after a tap see the new
        // screen.
        main.getSupportFragmentManager().executePendingTransactions();
        // A user looks at each screen for a moment: it is laid out before the next tap.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String html(Fragment screen) {
        WebView web = (WebView) screen.getView().findViewById(R.id.webview);
        // Returns an empty string until some data has been loaded, so a contains() check inside
        // waitFor keeps polling instead of failing on null.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static <T extends Activity> Intent started(Activity from, Class<T> type) {
        // Peeking leaves the intent queued; getNextStartedActivity then takes it off, so each
        // launch can be checked only once.
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startsOnTheDashboard() {
        MainActivity activity = start(new Intent());
        // The dashboard is looked up by its tag; isResumed shows it reached the resumed state, not
        // just that it was added.
        DashboardFragment dashboard = (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        assertNotNull(dashboard);
        assertTrue(dashboard.isResumed());
        assertNotNull(activity.findViewById(R.id.infographic));
    }

    @Test
    public void eachDrawerItemReplacesTheScreenAndBackReturnsToTheDashboard() throws Exception {
        // Tests after this one set up an account before the activity starts.
        new AppFixture().register("drawer@example.org", "Secret1");
        MainActivity main = start(new Intent());
        screen(main, DashboardFragment.class);

        drawer(main, NavDrawerAdapter.NavItem.MyActivities);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("myCPD"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DashboardFragment"));
        drawer(main, NavDrawerAdapter.NavItem.HotTopics);
        // Tapping the same entry a second time must still leave only the hotTopics screen, with
        // myCPD gone.
        drawer(main, NavDrawerAdapter.NavItem.HotTopics);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("hotTopics"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("myCPD"));
        drawer(main, NavDrawerAdapter.NavItem.Advice);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("advice"));
        drawer(main, NavDrawerAdapter.NavItem.Settings);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
        // Exactly one fragment sits in the container, so each tap replaced the screen instead of
        // stacking a new one.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.container).count());

        drawer(main, NavDrawerAdapter.NavItem.About);
        Fragment about = screen(main, AboutFragment.class);
        waitFor("the About page", () -> html(about).contains("About MyCPD"));
        // Back from About lands on the dashboard, not on Settings, the screen shown before it.
        main.onBackPressed();
        screen(main, DashboardFragment.class);

        // A domain row of the dashboard opens that section of the framework.
        main.findViewById(R.id.ll1).performClick();
        Fragment gmp = screen(main, GmpFrameworkFragment.class);
        // The framework page is ready once its HTML includes this section heading.
        waitFor("the framework section", () -> html(gmp).contains("Knowledge, skills and performance"));
        main.onBackPressed();
        screen(main, DashboardFragment.class);
        // Back on the dashboard leaves the app, so the activity is finishing.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachDeepLinkOpensItsItem() throws Exception {
        new AppFixture().register("links@example.org", "Secret1");
        // Creates an activity titled "Linked" and returns its id, which the last link below
        // carries.
        String id = AppFixture.activity("Linked");

        // The link's host picks the detail screen and its path gives the item's id; each link
        // starts a fresh MainActivity.
        MainActivity topic = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mycpd://hotTopicID/ht-prescribing")));
        assertEquals("ht-prescribing", ((HotTopic) started(topic, HotTopicDetailActivity.class).getParcelableExtra("hot_topic_extra")).id);

        MainActivity advice = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mycpd://adviceID/adv-appraisal")));
        Intent adviceIntent = started(advice, AdviceDetailActivity.class);
        // The advice screen is given the whole Advice object, whose title comes from the content,
        // while a case study below is passed only its id as a string.
        assertEquals("Preparing for appraisal", ((org.solrefen.mycpd.models.advice.Advice) adviceIntent.getParcelableExtra("advice_extra")).title);

        MainActivity caseStudy = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mycpd://caseStudyID/cs-feedback")));
        assertEquals("cs-feedback", started(caseStudy, AdviceDetailActivity.class).getStringExtra("case_study_to_show"));

        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mycpd://activityID/" + id)));
        assertEquals(id, started(activity, NewEditCPDActivity.class).getStringExtra("cpd_id"));
    }

    @Test
    public void aPushedMessageNotifiesWithAnIntentThatOpensItsLink() throws Exception {
        // This test uses no account.
        new AppFixture();
        // A message without data shows nothing.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context().getPackageName())
                .putExtra("message_type", "gcm")
                .putExtra("alert", "No link"));
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context().getPackageName())
                .putExtra("message_type", "gcm")
                .putExtra("alert", "A new hot topic")
                .putExtra("data", "{\"deeplink\":\"http://portal.example/mycpd/hotTopicID/ht-consent\"}"));
        // Runs the queued broadcasts on the main thread so that the receiver has handled both of
        // them.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // One notification in total shows that the first message, which had no data, posted
        // nothing.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new hot topic", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("mycpd://hotTopicID/ht-consent"), open.getData());
        // Opening the notification's own intent follows the same deep-link path as the test above.
        MainActivity main = start(open);
        assertEquals("ht-consent", ((HotTopic) started(main, HotTopicDetailActivity.class).getParcelableExtra("hot_topic_extra")).id);
    }

    @Test
    public void logoutEndsTheSessionOnThePortal() throws Exception {
        AppFixture app = new AppFixture();
        app.register("logout@example.org", "Secret1");
        MainActivity main = start(new Intent());
        // The session list is read while holding the portal object's lock, the same lock the wait
        // below takes.
        synchronized (app.portal) {
            assertEquals(1, app.portal.state.sessions.size());
        }
        main.findViewById(R.id.logout).performClick();
        // The local logout is checked first, then the removal of the session on the portal.
        waitFor("the logout", () -> !AppFixture.cpd().getLoginManager().isLoggedIn());
        waitFor("the session's end on the portal", () -> {
            synchronized (app.portal) {
                return app.portal.state.sessions.isEmpty();
            }
        });
    }

    @Test
    public void aHigherVersionOnThePortalAsksForTheUpdate() throws Exception {
        AppFixture app = new AppFixture();
        // Rewrites the portal's updates file in place, raising the advertised version code from 40
        // to 41 before the activity starts.
        File updates = new File(app.contentDir, "updates/updates.json");
        Files.write(updates.toPath(), new String(Files.readAllBytes(updates.toPath()), StandardCharsets.UTF_8)
                .replace("\"version_code\":40", "\"version_code\":41").getBytes(StandardCharsets.UTF_8));
        start(new Intent());
        // The dialog must exist and be showing; the latest dialog stays null until one has been
        // created.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of MyCPD is available. Please update to continue.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aRootedDeviceIsRefused() {
        // The build tags now include "test-keys". Only create() is run, because the activity is
        // expected to finish inside it.
        ShadowBuild.setTags("release-keys,test-keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals("Rooted device detected", ShadowToast.getTextOfLatestToast());
        // No container view shows that the main layout was never set.
        assertNull(main.findViewById(R.id.container));
    }
}
