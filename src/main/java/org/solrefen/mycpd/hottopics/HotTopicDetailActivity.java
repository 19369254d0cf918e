/*
 * Shows HotTopicDetailFragment full-screen for one topic and opens the create-activity dialog when
 * the fragment reports a chosen template. The topic arrives as a parcelable extra and is pushed
 * into the layout's fragment on every start.
 */
package org.solrefen.mycpd.hottopics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.dialogs.CreateHotTopicDialog;
import org.solrefen.mycpd.dialogs.TopicChoiceListener;
import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.models.hottopics.HotTopic;

public class HotTopicDetailActivity extends FragmentActivity implements TopicChoiceListener {
    HotTopic topic;
    HotTopicDetailFragment fragment;

    @Override
    public void onTopicChosen(ActivityTemplate topic, Analytics.NewActivityEvent.ActivitySource source) {
        // Reached when the fragment's add button passes the topic's activity template to this
        // host.
        CreateHotTopicDialog dialog = CreateHotTopicDialog.newInstance(topic, source);
        dialog.show(getSupportFragmentManager(), "createActivityFromTemplateDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_topic_detail);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment is declared in the layout set in onCreate, so it exists by onStart. The
        // extra key matches the one HotTopicNavigator writes. Because this runs on each start,
        // setTopic re-renders the topic and sends another screen-view event every time.
        fragment = (HotTopicDetailFragment) getSupportFragmentManager().findFragmentById(R.id.hot_topic_detail_activity_fragment);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        topic = (HotTopic) extras.getParcelable("hot_topic_extra");
        fragment.setTopic(topic);
    }
}
