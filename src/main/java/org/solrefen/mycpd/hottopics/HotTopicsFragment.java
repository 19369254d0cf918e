/*
 * Shows the hot topics list, plus a detail pane beside it when the layout has one; without the
 * pane, a tapped topic opens HotTopicDetailActivity instead. The layout decides the mode: when
 * R.id.hot_topics_detail exists, detailContainer is non-null and a child HotTopicDetailFragment
 * fills it. Topics come from HotTopicStore, obtained in onStart. Between onStart and onStop the
 * fragment listens for the store's "hot_topics_updated" broadcast, and on it reloads the adapter
 * and retries any topic requested by id. A request by id may first trigger a refresh behind a
 * loading dialog, with pendingTopicId holding the id until the update arrives.
 */
package org.solrefen.mycpd.hottopics;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.utils.AppUtils;

public class HotTopicsFragment extends Fragment {
    HotTopicDetailFragment detailFragment;
    ViewGroup detailContainer;
    ListView listView;
    TextView readMoreLink;
    HotTopicStore topicStore;
    /**
     * Id waiting to be shown once the store has finished refreshing; showPendingTopic clears it
     * before retrying.
     */
    String pendingTopicId;
    /**
     * Adapter position of the topic opened last. It is saved across recreation and reselected in
     * onResume on master/detail layouts.
     */
    private int selectedItem;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoading();
            // The adapter is only updated here while the fragment is resumed. onResume reloads it
            // from the store anyway, so an update received while started but paused is picked up
            // there.
            if (isResumed()) {
                ((HotTopicAdapter) listView.getAdapter()).setTopics(topicStore.getTopics());
            }
            // Passing false means a topic still missing after this refresh brings up the not-found
            // alert instead of another refresh, so the retry cannot repeat endlessly.
            showPendingTopic(false);
        }
    };

    public HotTopicsFragment() {
        // Required empty public constructor
    }

    public static HotTopicNavigator createNavigator(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout without a parent only to test which resource variant applies; the
        // view is then discarded.
        View testLayout = inflater.inflate(R.layout.fragment_hot_topics, null, false);
        HotTopicNavigator navigator = new HotTopicNavigator();
        if (testLayout.findViewById(R.id.hot_topics_detail) == null) {
            // Here we should open in an activity
            navigator.setOpenInOwnScreen(true);
        }
        else {
            navigator.setOpenInOwnScreen(false);
        }
        return navigator;
    }

    public static HotTopicsFragment newInstance() {
        HotTopicsFragment fragment = new HotTopicsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void showPendingTopic(boolean refreshIfNotFound) {
        if (pendingTopicId != null) {
            // The field is cleared before calling showTopic because showTopic may set it again.
            String id = pendingTopicId;
            pendingTopicId = null;
            showTopic(id, refreshIfNotFound);
        }
    }

    private void showLoading() {
        AppUtils.showProgressDialog(getActivity().getFragmentManager(), null, getString(R.string.loading));
    }

    private void hideLoading() {
        AppUtils.dismissProgressDialog(getActivity().getFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        HotTopicAdapter adapter = (HotTopicAdapter) listView.getAdapter();
        adapter.setTopics(topicStore.getTopics());
        // On master/detail layouts the detail pane is refilled with the selected topic on every
        // resume. selectedItem defaults to 0, which is the newest topic.
        if (detailContainer != null && adapter.getCount() > 0) {
            HotTopic topic = (HotTopic) adapter.getItem(selectedItem);
            adapter.select(selectedItem);
            openTopic(topic);
        }
        // Passing true means a topic requested before the fragment resumed first triggers a
        // refresh.
        showPendingTopic(true);
    }

    // Layout is either a full width layout that takes you to a new activity to view hot topics
    // or a master/detail layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hot_topics, container, false);
        listView = (ListView) view.findViewById(R.id.hot_topic_list);
        readMoreLink = (TextView) view.findViewById(R.id.read_more_link);
        detailContainer = (ViewGroup) view.findViewById(R.id.hot_topics_detail);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedItem = savedInstanceState != null ? savedInstanceState.getInt("selected_item") : 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.council-site.example/"));
                startActivity(intent);
            }
        });

        listView.setAdapter(new HotTopicAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HotTopic topic = (HotTopic) listView.getAdapter().getItem(position);
                openTopic(topic);
            }
        });

        // Reuses a detail fragment that the child fragment manager restored after recreation,
        // found by its tag, instead of adding a second one.
        if (detailContainer != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            HotTopicDetailFragment detailFragment = (HotTopicDetailFragment) fragmentManager.findFragmentByTag("hot_topic_detail_fragment");
            if (detailFragment == null) {
                detailFragment = HotTopicDetailFragment.newInstance();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.hot_topics_detail, detailFragment, "hot_topic_detail_fragment");
            transaction.commit();

            this.detailFragment = detailFragment;
        }
    }

    /**
     * Handles three cases. If the store is idle and a refresh is wanted, it shows loading,
     * remembers the id and refreshes, and the broadcast receiver finishes the job. If the store is
     * idle and no refresh is wanted, it looks the id up in the adapter now and shows an alert if
     * the id is absent. If the store is not set yet (before onStart) or is already refreshing, it
     * only remembers the id behind the loading dialog until the next update or resume.
     */
    public void showTopic(String topicId, boolean refreshIfNotFound) {
        if (topicStore != null && !topicStore.isRefreshing() && refreshIfNotFound) {
            showLoading();
            pendingTopicId = topicId;
            topicStore.refresh();
        }
        else if (topicStore != null && !topicStore.isRefreshing()) {
            HotTopicAdapter adapter = (HotTopicAdapter) listView.getAdapter();
            HotTopic topic = adapter.findById(topicId);
            if (topic == null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Hot topic not found")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
            else {
                openTopic(topic);
            }
        }
        else {
            pendingTopicId = topicId;
            showLoading();
        }
    }

    public void openTopic(HotTopic topic) {
        if (detailContainer == null) {
            Intent intent = new Intent(getActivity(), HotTopicDetailActivity.class);
            intent.putExtra("hot_topic_extra", topic);
            startActivity(intent);
        }
        else {
            detailFragment.setTopic(topic);
        }
        // Keeps the list highlight in step with whatever was opened, including topics opened by
        // id. The position is also stored for onResume and for saved state.
        selectedItem = ((HotTopicAdapter) listView.getAdapter()).indexOf(topic);
        ((HotTopicAdapter) listView.getAdapter()).select(selectedItem);
    }

    public void showTopicById(String id) {
        showTopic(id, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_item", selectedItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.HotTopics).send();
        topicStore = HotTopicStore.getInstance(getActivity());
        // Registered only while the fragment is started, so updates sent while it is stopped are
        // missed; onResume rereads the store to cover that gap.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("hot_topics_updated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }
}
