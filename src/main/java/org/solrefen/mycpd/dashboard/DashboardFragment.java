/*
 * Drives the dashboard screen: it binds the inflated layout's views in onCreateView, fills them
 * from a ProgressTracker, a target-credits store, an appraisal tracker and a hot-topic store, and
 * sends taps to the hosting MainActivity. Lifecycle callbacks come in pairs: onAttach builds the
 * stats loader and session binder, onStart and onStop start and stop them, onResume and onPause
 * add and remove the audio recorder listener, and onCreateView and onDestroyView register and
 * unregister the hot-topics receiver. The session binder hands over the CpdManager's credits store
 * and appraisal tracker when ready and takes them back when closed, and change callbacks redraw
 * only while resumed, because onResume redraws all of it anyway.
 */
package org.solrefen.mycpd.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.solrefen.mycpd.AudioRecorderBar;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.AppraisalTracker;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.appraisal.ProgressTracker;
import org.solrefen.mycpd.data.AudioRecorder;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.hottopics.HotTopicStore;
import org.solrefen.mycpd.hottopics.HotTopicsFragment;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.tutorial.OverlayLayout;
import org.solrefen.mycpd.utils.SessionStateBinder;
import org.solrefen.mycpd.utils.TutorialPrefs;

public class DashboardFragment extends Fragment implements
        AudioRecorderBar.RecordingListener,
        AppraisalTracker.AppraisalListener,
        ProgressTracker.ProgressListener,
        AudioRecorder.RecordingListener, TargetCreditsSync.TargetCreditsListener {

    /**
     * Tapping this view switches from the activities panel to the credits panel; see
     * setupListeners.
     */
    private View cpdCreditsView;
    private TextView hotTopicDescription;
    private TextView hotTopicContent;
    private CreditsGraph creditsGraph;
    private View hotTopicsButton;
    private TextView appraisalText;

    /**
     * Listens for the local "hot_topics_updated" broadcast and re-reads the first unread topic
     * from the store, so the card follows store updates without polling.
     */
    private class HotTopicsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setHotTopic(hotTopicsManager.getFirstUnread());
        }
    }

    private HotTopicStore hotTopicsManager;
    private HotTopicsReceiver hotTopicsReceiver;
    /**
     * A null topic clears both texts rather than leaving the previous topic showing.
     * hotTopicContent is checked on every use because findViewById returns null when the inflated
     * layout has no view with that id.
     */
    private void setHotTopic(HotTopic topic) {
        if (topic != null) {
            hotTopicDescription.setText(topic.title);
            if (hotTopicContent != null) {
                hotTopicContent.setText(topic.text);
            }
        } else {
            hotTopicDescription.setText("");
            if (hotTopicContent != null) {
                hotTopicContent.setText("");
            }
        }
    }

    /**
     * Does nothing when there is no unread topic, so tapping an empty card is harmless.
     */
    private void openHotTopic() {
        if (hotTopicsManager.getFirstUnread() != null) {
            HotTopicsFragment.createNavigator(getActivity()).open(getActivity(), hotTopicsManager.getFirstUnread());
        }
    }

    private TextView viewActivities;
    /**
     * Null until the session binder reports the manager ready and again after it closes;
     * updateAppraisalText shows a log-in prompt in that state.
     */
    private AppraisalTracker appraisal;

    /**
     * The two panels share one area: the click listeners always make one VISIBLE and the other
     * INVISIBLE, which keeps the layout space of the hidden panel.
     */
    private View activitiesView;
    private View creditsView;

    private TextView totalActivities, withReflections, completeText;
    private Infographic infographic;
    private AudioRecorderBar audioRecorderBar;

    private TextView targetCredits, creditsEarned, creditsComplete;
    /**
     * Like appraisal, set only between onManagerReady and onManagerClosed, so every use checks it
     * for null.
     */
    private TargetCreditsSync targetCreditsStore;

    /**
     * Both objects are replaced on each onAttach; onStart and onStop start and stop whichever one
     * is current.
     */
    private ProgressTracker statsLoader;
    private SessionStateBinder sessionMonitor;

    /**
     * The overlay is added over the window's root view, and the callback marks the same
     * "DashboardTutorial" key that onResume checks before calling this.
     */
    private void showTutorial() {
        OverlayLayout.show(getRootView(), R.layout.activity_dashboard_tutorial, new Runnable() {
            public void run() {
                TutorialPrefs.markSeen(getActivity(), "DashboardTutorial");
            }
        });
    }

    /**
     * Each handler casts getActivity() to MainActivity, so the fragment must be hosted by that
     * activity or the tap throws ClassCastException.
     */
    private void setupListeners() {
        hotTopicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)(getActivity())).showHotTopicsFromMenu();
            }
        });

        hotTopicDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHotTopic();
            }
        });

        if (hotTopicContent != null) {
            hotTopicContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHotTopic();
                }
            });
        }

        cpdCreditsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activitiesView.setVisibility(View.INVISIBLE);
                creditsView.setVisibility(View.VISIBLE);

                // Ask for the target credits if none are stored yet
                if ((targetCreditsStore != null) && (!targetCreditsStore.hasStoredCredits())) {
                    ((MainActivity)getActivity()).showTargetCreditsDialog();
                }
            }
        });

        viewActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activitiesView.setVisibility(View.VISIBLE);
                creditsView.setVisibility(View.INVISIBLE);
            }
        });

        audioRecorderBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showMyActivitiesFromMenu();
            }
        });
        audioRecorderBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onNewActivity();
            }
        });

        // One listener per framework section, shared by the infographic bars and the credits graph
        // bars so both open the same section: bar 1 Knowledge, 2 Safety, 3 Communication, 4 Trust.
        final View.OnClickListener knowledgeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showGmpFrameworkSection(false, HtmlCache.HtmlSection.KNOWLEDGE);
            }
        };
        final View.OnClickListener safetyListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showGmpFrameworkSection(false, HtmlCache.HtmlSection.SAFETY);
            }
        };
        final View.OnClickListener communicationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showGmpFrameworkSection(false, HtmlCache.HtmlSection.COMMUNICATION);
            }
        };
        final View.OnClickListener trustListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showGmpFrameworkSection(false, HtmlCache.HtmlSection.TRUST);
            }
        };
        infographic.setOnBar1ClickListener(knowledgeListener);
        infographic.setOnBar2ClickListener(safetyListener);
        infographic.setOnBar3ClickListener(communicationListener);
        infographic.setOnBar4ClickListener(trustListener);
        // Credits graph bars are addressed by index starting at 1, matching the infographic's
        // numbered setters.
        creditsGraph.setOnBarClickListener(1, knowledgeListener);
        creditsGraph.setOnBarClickListener(2, safetyListener);
        creditsGraph.setOnBarClickListener(3, communicationListener);
        creditsGraph.setOnBarClickListener(4, trustListener);

        appraisalText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity)getActivity()).openPendingSettings();
            }
        });
    }

    /**
     * Puts zeros into every figure so the screen never shows layout placeholder text before
     * onResume fills in real values.
     */
    private void resetViews() {
        totalActivities.setText("0");
        withReflections.setText("0");
        completeText.setText("0%");

        infographic.reset();

        targetCredits.setText("0");
        creditsEarned.setText("0");
        creditsComplete.setText("0%");

        creditsGraph.setData(0, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * getView() is non-null only between onCreateView and onDestroyView, so this may be called
     * only in that window, as onPause and showTutorial do.
     */
    private View getRootView() {
        return getView().getRootView();
    }

    /**
     * The argument Bundle is empty; it is attached so setArguments has been called once, as for a
     * fragment built through a factory.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep paired with removeListener in onPause().
        AudioRecorder recorder = AudioRecorder.getInstance(getActivity());
        recorder.addListener(this);

        // statsLoader was built in onAttach, which runs before onResume, so it is non-null here.
        // All three panels are redrawn because change callbacks that arrived while paused were
        // skipped.
        updateStats(statsLoader);
        updateAppraisalText();
        updateCredits();
        getActivity().invalidateOptionsMenu();

        if (TutorialPrefs.shouldShow(getActivity(),"DashboardTutorial")) {
            showTutorial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioRecorder recorder = AudioRecorder.getInstance(getActivity());
        recorder.removeListener(this);

        // Removes a tutorial overlay left open, so it does not remain on screen after the fragment
        // leaves the foreground.
        OverlayLayout.dismiss(getRootView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; without it, the receiver would keep calling
        // setHotTopic on views from a destroyed layout.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hotTopicsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        cpdCreditsView = rootView.findViewById(R.id.view_cpd_credits);

        hotTopicDescription = (TextView)rootView.findViewById(R.id.hot_topic_description);
        hotTopicContent = (TextView)rootView.findViewById(R.id.hot_topic_content);
        hotTopicsButton = rootView.findViewById(R.id.view_hot_topics_button);

        appraisalText = (TextView)rootView.findViewById(R.id.appraisal_text);

        totalActivities = (TextView)rootView.findViewById(R.id.total_activities);
        withReflections = (TextView)rootView.findViewById(R.id.with_reflections);
        completeText = (TextView)rootView.findViewById(R.id.complete);
        infographic = (Infographic)rootView.findViewById(R.id.infographic);

        audioRecorderBar = (AudioRecorderBar)rootView.findViewById(R.id.audio_recorder_bar);
        audioRecorderBar.setListener(this);

        viewActivities = (TextView)rootView.findViewById(R.id.view_activities);

        targetCredits = (TextView)rootView.findViewById(R.id.target_credits);
        creditsEarned = (TextView)rootView.findViewById(R.id.credits_earned);
        creditsComplete = (TextView)rootView.findViewById(R.id.credits_complete);
        creditsGraph = (CreditsGraph)rootView.findViewById(R.id.credits_graph);

        activitiesView = rootView.findViewById(R.id.activities_view);
        creditsView = rootView.findViewById(R.id.credits_view);

        setupListeners();

        hotTopicsManager = HotTopicStore.getInstance(getActivity().getApplicationContext());
        hotTopicsReceiver = new HotTopicsReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                hotTopicsReceiver,
                new IntentFilter("hot_topics_updated"));
        // Shows the stored first unread topic at once; after refresh, any update reaches the card
        // through the receiver registered just above.
        setHotTopic(hotTopicsManager.getFirstUnread());
        hotTopicsManager.refresh();

        // Runs last, after all views are bound, because it writes to every stats and credits view.
        resetViews();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On a second attach the earlier loader is stopped before it is dropped, so the old
        // tracker does not go on calling back into this fragment.
        if (statsLoader != null) {
            statsLoader.stop();
        }
        // statsLoader and sessionMonitor are created only here, and onStart() and onStop() call start and
        // stop on them, so this must run before either.
        statsLoader = new ProgressTracker(getActivity(), this);
        sessionMonitor = new SessionStateBinder(activity, new CpdManager.CpdManagerListener() {
            @Override
            public void onManagerReady(CpdManager cpdManager) {
                // Registers this fragment with both objects and redraws their parts of the screen
                // at once, because their change callbacks report only later updates.
                targetCreditsStore = cpdManager.getTargetCredits();
                targetCreditsStore.addListener(DashboardFragment.this);
                updateCredits();
                appraisal = cpdManager.getAppraisal();
                appraisal.addListener(DashboardFragment.this);
                updateAppraisalText();
            }

            @Override
            public void onManagerClosed(CpdManager cpdManager) {
                // Unregisters before nulling so neither object keeps a reference to the fragment;
                // the redraws then show the logged-out state.
                targetCreditsStore.removeListener(DashboardFragment.this);
                targetCreditsStore = null;
                updateCredits();
                appraisal.removeListener(DashboardFragment.this);
                appraisal = null;
                updateAppraisalText();
            }
        });
    }

    @Override
    public void onAppraisalChanged(AppraisalTracker tracker) {
        // Updates while not resumed are dropped; onResume calls updateAppraisalText again, so no
        // change is lost.
        if (isResumed()) {
            updateAppraisalText();
        }
    }

    public void updateStats(ProgressTracker stats) {
        totalActivities.setText(String.valueOf(stats.getActivityCount(ProgressTracker.Category.All)));
        withReflections.setText(String.valueOf(stats.getReflectedCount(ProgressTracker.Category.All)));
        completeText.setText(String.valueOf(stats.getPercentage(ProgressTracker.Category.All)) + "%");

        // Completion is overall credits against the tracker's target credits, rounded to a whole
        // percent.
        int target = stats.getTargetCredits();
        if (target == 0) {
            creditsComplete.setText("0%");
        } else {
            // Guarded so a zero target never divides. Example: credits of 12.4 with target 50 give
            // 12.4 * 100 / 50 = 24.8, shown as "25%".
            int completePercent = Math.round(stats.getCredits(ProgressTracker.Category.All) * 100 / target);
            creditsComplete.setText(String.valueOf(completePercent) + "%");
        }
        // Credits earned is the overall credits rounded to a whole number, e.g. 12.4 shows as
        // "12".
        creditsEarned.setText(String.valueOf(Math.round(stats.getCredits(ProgressTracker.Category.All))));

        // Each category passes its reflected count followed by its activity count; the last
        // argument is true when the user is not logged in.
        infographic.setValues(
                stats.getReflectedCount(ProgressTracker.Category.Knowledge),
                stats.getActivityCount(ProgressTracker.Category.Knowledge),
                stats.getReflectedCount(ProgressTracker.Category.Safety),
                stats.getActivityCount(ProgressTracker.Category.Safety),
                stats.getReflectedCount(ProgressTracker.Category.Communication),
                stats.getActivityCount(ProgressTracker.Category.Communication),
                stats.getReflectedCount(ProgressTracker.Category.Trust),
                stats.getActivityCount(ProgressTracker.Category.Trust),
                !CpdManager.getInstance(getActivity()).getLoginManager().isLoggedIn());

        // The first argument is the overall credits rounded to an int, the same value shown as
        // credits earned; the four category totals follow unrounded.
        creditsGraph.setData(Math.round(stats.getCredits(ProgressTracker.Category.All)),
                stats.getCredits(ProgressTracker.Category.Knowledge),
                stats.getCredits(ProgressTracker.Category.Safety),
                stats.getCredits(ProgressTracker.Category.Communication),
                stats.getCredits(ProgressTracker.Category.Trust));
    }

    @Override
    public void onRecordingStopped(String filename) {
        ((MainActivity)getActivity()).onVoiceMemoRecorded(filename);
    }

    @Override
    public void onProgressChanged(ProgressTracker tracker) {
        if (isResumed()) {
            updateStats(tracker);
        }
    }

    /**
     * A null status text from the tracker means no appraisal date is set yet, so a prompt replaces
     * it; with no tracker the prompt asks the user to log in first.
     */
    public void updateAppraisalText() {
        if (appraisal != null) {
            String appraisalTextString = appraisal.getStatusText();
            if (appraisalTextString == null) {
                appraisalTextString = "Set your last/next appraisal date";
            }
            appraisalText.setText(appraisalTextString);
        } else {
            appraisalText.setText("Log in to set your last/next appraisal date");
        }
    }

    /**
     * Only the target is shown here; the completion percentage comes from updateStats, which reads
     * the target through the ProgressTracker.
     */
    public void updateCredits() {
        if (targetCreditsStore != null) {
            int credits = targetCreditsStore.getTargetCredits();
            targetCredits.setText(String.valueOf(credits));
        } else {
            targetCredits.setText("0");
            creditsComplete.setText("0");
        }
    }

    @Override
    public void onTargetCreditsChanged() {
        // Same rule as onAppraisalChanged: skipped while paused, caught up by onResume.
        if (isResumed()) { updateCredits(); }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a dashboard screen view on each start, so returning to the screen from the
        // background counts again.
        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.Dashboard).send();
        statsLoader.start();
        sessionMonitor.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        statsLoader.stop();
        sessionMonitor.stop();
    }

    @Override
    public boolean canStartRecording() {
        // When the permission is missing, the system dialog is requested and false is returned so
        // this tap does not start a recording; the result comes back to the activity under request
        // code 202.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ android.Manifest.permission.RECORD_AUDIO }, 202);
            return false;
        } else {
            return true;
        }
    }
}
