/*
 * Feeds portal content through AppFixture's content directory after inserting malformed entries at
 * the front of its JSON lists, and checks what the screens show. The hot topics test opens a
 * topic, checks its read state, and creates an activity from the article, then verifies the
 * subject and tags in the editor. The advice test opens an advice item from the navigation drawer
 * and follows its first case study. list polls a fragment by tag until its ListView holds the
 * expected count.
 */
package org.solrefen.mycpd.hottopics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.started;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.advicecasestudies.AdviceDetailActivity;
import org.solrefen.mycpd.advicecasestudies.CaseStudyActivity;
import org.solrefen.mycpd.myactivities.NewEditCPDActivity;
import org.solrefen.mycpd.navigation.NavDrawerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /** Puts an item that lacks a field the app needs first in the portal's list. */
    private static void addBrokenItem(File file, String list, String item) throws Exception {
        // replaceFirst changes only the first occurrence of the quoted key followed by an opening
        // bracket, allowing whitespace around the colon. It puts the item and a comma before the
        // existing elements. A file without that key is written back unchanged.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceFirst("\"" + list + "\"\\s*:\\s*\\[", "\"" + list + "\": [" + item + ",").getBytes(StandardCharsets.UTF_8));
    }

    private static ListView list(MainActivity main, String tag, int id, int count) {
        // The fragment, its view and the list's count are checked in that order within one
        // condition, so a poll never dereferences a fragment or view that does not exist yet.
        waitFor("the list", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null
                && ((ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id)).getCount() == count);
        return (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void hotTopicsComeFromThePortalAndOneOpenedIsReadAndMakesAnActivity() throws Exception {
        AppFixture app = new AppFixture();
        addBrokenItem(new File(app.contentDir, "hotTopic.json"), "hotTopics", "{\"id\":\"ht-broken\",\"title\":\"No links\"}");
        // The broken topic has no links key, so this second insertion lands in the links array of
        // the first topic that has one, giving it a link with no address.
        addBrokenItem(new File(app.contentDir, "hotTopic.json"), "links", "{\"text\":\"No address\"}");
        app.register("topics@example.org", "Secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.view_hot_topics_button).performClick();

        // Two rows are expected even with the broken topic placed first, and the first row below
        // carries a real title.
        ListView list = list(main, "hotTopics", R.id.hot_topic_list, 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Consent: patients' right to decide", text(first, R.id.title));
        HotTopicStore store = HotTopicStore.getInstance(context());
        // The first stored topic keeps one link, even though an addressless link was put in front
        // of its links.
        assertEquals(1, store.getTopics()[0].links.length);
        assertFalse(store.isRead("ht-consent"));
        // Opening a topic marks only that one as read; the other id stays unread.
        list.performItemClick(first, 0, 0);
        assertTrue(store.isRead("ht-consent"));
        assertFalse(store.isRead("ht-prescribing"));

        HotTopicDetailActivity topic = started(main, HotTopicDetailActivity.class);
        assertEquals("Consent: patients' right to decide", text(topic.getWindow().getDecorView(), R.id.title));
        topic.findViewById(R.id.add_activity_button).performClick();
        waitFor("the choice", () -> topic.getSupportFragmentManager().findFragmentByTag("createActivityFromTemplateDialog") != null);
        ((DialogFragment) topic.getSupportFragmentManager().findFragmentByTag("createActivityFromTemplateDialog"))
                .getView().findViewById(R.id.use_article_content_button).performClick();

        NewEditCPDActivity editor = started(topic, NewEditCPDActivity.class);
        waitFor("the editor", editor::hasCpd);
        assertEquals("Reading: consent guidance", ((EditText) editor.findViewById(R.id.subject_field)).getText().toString());
        // Each tag group is expected to hold one child more than the tags taken from the article:
        // two domain tags and one CPD type tag.
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.domain_tags)).getChildCount() - 1);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.cpd_type_tags)).getChildCount() - 1);
    }

    @Test
    public void theAdviceListOpensAnAdviceAndItsCaseStudy() throws Exception {
        AppFixture app = new AppFixture();
        addBrokenItem(new File(app.contentDir, "advice.json"), "advice", "{\"id\":\"adv-broken\",\"title\":\"No content\"}");
        // No user is registered in this test before the advice list is opened from the drawer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(NavDrawerAdapter.NavItem.Advice);

        // As with hot topics, 2 rows are expected even though an advice item without content was
        // put first.
        ListView list = list(main, "advice", R.id.advice_list, 2);
        View first = list.getAdapter().getView(0, null, list);
        list.performItemClick(first, 0, 0);
        AdviceDetailActivity advice = started(main, AdviceDetailActivity.class);
        assertEquals("Reflective practice", text(advice.getWindow().getDecorView(), R.id.title));
        ViewGroup caseStudies = (ViewGroup) advice.findViewById(R.id.case_studies);
        // The advice shows its two case studies as direct children of case_studies. Clicking the
        // first one opens its CaseStudyActivity.
        assertEquals(2, caseStudies.getChildCount());
        caseStudies.getChildAt(0).performClick();

        CaseStudyActivity caseStudy = started(advice, CaseStudyActivity.class);
        assertEquals("A missed handover", text(caseStudy.getWindow().getDecorView(), R.id.title));
        assertNotNull(caseStudy.findViewById(R.id.view_pager));
    }
}
