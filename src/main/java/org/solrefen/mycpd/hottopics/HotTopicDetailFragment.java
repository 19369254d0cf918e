/*
 * Shows one hot topic: its title, date, body text, a tappable list of links, a share menu action
 * and an add-activity button. The host supplies the topic through setTopic, which logs a screen
 * view and calls render. render fills the views, rebuilds the link rows and invalidates the
 * options menu, so that onPrepareOptionsMenu checks again whether sharing is possible. The add
 * button is shown only while logged in and passes the topic's activity template to the host
 * activity, which must implement TopicChoiceListener.
 */
package org.solrefen.mycpd.hottopics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.dialogs.TopicChoiceListener;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.models.hottopics.Link;
import org.solrefen.mycpd.utils.AppUtils;

public class HotTopicDetailFragment extends Fragment {
    private HotTopic topic;
    private TextView dateView;
    private TextView titleView;
    private TextView bodyView;

    private ImageView addActivityButton;
    private View addActivityPadding;
    private View learningResourcesLabel;

    private ViewGroup linksContainer;


    /**
     * When logged in, the button is shown and the padding is INVISIBLE, so it still takes up
     * space. When logged out, both are GONE and free that space.
     */
    private void setAddActivityVisible(boolean loggedIn) {
        if (loggedIn) {
            addActivityButton.setVisibility(View.VISIBLE);
            addActivityPadding.setVisibility(View.INVISIBLE);
        } else {
            addActivityButton.setVisibility(View.GONE);
            addActivityPadding.setVisibility(View.GONE);
        }
    }

    public static HotTopicDetailFragment newInstance() {
        HotTopicDetailFragment fragment = new HotTopicDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_topics_detail, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        dateView = (TextView) view.findViewById(R.id.date);
        bodyView = (TextView) view.findViewById(R.id.body_text);
        addActivityButton = (ImageView) view.findViewById(R.id.add_activity_button);
        addActivityPadding = view.findViewById(R.id.add_activity_button_padding);
        linksContainer = (ViewGroup) view.findViewById(R.id.links_container);
        learningResourcesLabel = view.findViewById(R.id.learning_resources_label);


        // The login state is read only once, when the view is built.
        boolean hasSession = CpdManager.getInstance(getActivity()).getLoginManager().isLoggedIn();
        setAddActivityVisible(hasSession);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        // Share is shown only when there is a topic whose share text and share URL are both
        // non-empty, so it stays hidden until setTopic has run.
        boolean hasShare = topic != null && !topic.shareText.isEmpty() && !topic.shareUrl.isEmpty();
        menu.findItem(R.id.action_share).setVisible(hasShare);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hot_topic_detail_actions, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must implement TopicChoiceListener, or this cast throws.
                TopicChoiceListener listener = (TopicChoiceListener) getActivity();
                listener.onTopicChosen(topic.activityTemplate, Analytics.NewActivityEvent.ActivitySource.HotTopic);
            }
        });
    }

    public void setTopic(HotTopic topic) {
        this.topic = topic;
        // The screen view is sent before render runs, so each call is logged even if render
        // returns early.
        new Analytics.ScreenViewEvent(getActivity(), new Analytics.PagePath(Analytics.Page.HotTopics, topic.title), "detail").send();

        render();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            shareTopic();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void render() {
        // Does nothing until a topic is set and the fragment is attached, because the views and
        // the activity title both need the activity.
        if (topic == null || getActivity() == null) {
            return;
        }

        titleView.setText(topic.title);
        bodyView.setText(topic.text);
        dateView.setText(AppUtils.formatLongDate(topic.date));

        getActivity().setTitle(topic.title);

        // The rows are cleared before being added again, so repeated renders do not duplicate
        // links.
        linksContainer.removeAllViews();
        for (final Link link : topic.links) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.hot_topic_link, linksContainer, false);
            TextView text = (TextView) view.findViewById(R.id.link_text);
            text.setText(link.text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Each row opens its link's url with a view intent.
                    intent.setData(Uri.parse(link.url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            linksContainer.addView(view);
        }

        // INVISIBLE rather than GONE, so the label keeps its space when the topic has no links.
        learningResourcesLabel.setVisibility(topic.links.length > 0 ? View.VISIBLE : View.INVISIBLE);

        // Causes the menu to be rebuilt, which re-runs onPrepareOptionsMenu now that the topic is
        // known.
        getActivity().invalidateOptionsMenu();
    }

    public void shareTopic() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The shared text is the share text, a blank line, then the URL. For example, shareText A
        // and shareUrl B give A, two newlines, then B.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, topic.shareText + "\n\n" + topic.shareUrl);
        intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);

        startActivity(Intent.createChooser(intent,"Share Hot Topic"));

        // Sent as soon as the chooser is started, whether or not the user finishes sharing.
        new Analytics.HotTopicEvent(getActivity(), topic.id, topic.title).send();
    }
}
