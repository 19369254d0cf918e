/*
 * Shows one CPD activity, picked by id, in a read-only layout. loadCpd looks the id up in the
 * store that CpdManager returns from getActivities(). If the item is there, showCpd puts its
 * fields, reminder, attachments and tags into the views and wraps it for export. If not, the
 * fragment shows the empty view and passes the id to the CpdIdListener. While the fragment is
 * resumed and the user is logged in, it listens to that store: it reloads when the shown item
 * changes or moves, and finishes the host activity when the item is removed. The ActionMenuHelper
 * exists only between onAttach and onDetach.
 */
package org.solrefen.mycpd.myactivities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagGroup;
import org.solrefen.mycpd.TagLayout;
import org.solrefen.mycpd.TagSelector;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.appraisal.ItemUpdater;
import org.solrefen.mycpd.appraisal.ReminderFilter;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.export.ExportOptionsDialog;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.ReminderViewHolder;

/**
 * The {@link DetailFragment} shows the details of a single CPD activity.
 */
public class DetailFragment extends Fragment
        implements ItemStore.ItemListener, AttachmentListView.AttachmentClickListener {
    
    /**
     * Id of the activity on screen; while it is null, updateMenu hides the edit action.
     */
    private String cpdId;
    /**
     * Kept from onCreateOptionsMenu so updateMenu can run again when the loading state or the item
     * changes; null until the options menu is created.
     */
    private Menu menu;
    /**
     * One-item filter built in showCpd and handed to the export dialog; exportCpd opens nothing
     * until an item has been shown.
     */
    private ItemStore cpdLoader;
    private ActionMenuHelper menuHelper;
    private CpdIdListener listener;

    /**
     * Visible while loading and hidden once an item is shown.
     */
    private View emptyView;

    private CheckBox flagCheckBox;
    private TextView titleText;
    private TextView dateText;
    private TextView learnedText;
    private TextView stepsText;
    private TextView effectsText;
    private TextView creditsText;
    private ReminderViewHolder reminderView;
    private AttachmentListView attachments;

    private void setCreditsText(String text) {
        creditsText.setText(text);
    }

    /**
     * toggleTagGroups keeps exactly one of these two containers visible.
     */
    private View aggregatedTagsContainer;
    private View tagGroupsContainer;
    private TagLayout aggregatedTags;
    private TagSelector aggregatedTagsController;
    public TagGroup tagGroups;
    private Button toggleTagGroupsButton;

    /**
     * Called from onPrepareOptionsMenu, showCpd and setLoading, so the edit action appears as soon
     * as an id is set.
     */
    private void updateMenu(Menu menu) {
        menu.findItem(R.id.action_cpd_edit).setVisible(getCpdId() != null);
    }

    /**
     * The visibility of the aggregated container is the toggle's only state. The button label
     * names what the next press will do.
     */
    private void toggleTagGroups() {
        if (aggregatedTagsContainer.getVisibility() == View.VISIBLE) {
            aggregatedTagsContainer.setVisibility(View.GONE);
            tagGroupsContainer.setVisibility(View.VISIBLE);
            toggleTagGroupsButton.setText("Hide groups");
        } else {
            aggregatedTagsContainer.setVisibility(View.VISIBLE);
            tagGroupsContainer.setVisibility(View.GONE);
            toggleTagGroupsButton.setText("Show groups");
        }
    }

    /**
     * The arguments bundle is left empty; the id comes later through setCpdId.
     */
    public static DetailFragment newInstance() {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * loadCpd runs on every resume, even when no one is logged in, so the view is refreshed each
     * time the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        CpdManager instance = CpdManager.getInstance(getActivity());
        if (instance.getLoginManager().isLoggedIn())
            instance.getActivities().addListener(this);
        loadCpd();
    }

    @Override
    public void onPause() {
        super.onPause();
        CpdManager instance = CpdManager.getInstance(getActivity());
        if (instance.getLoginManager().isLoggedIn())
            instance.getActivities().removeListener(this);
    }

    /**
     * Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_view_cpd, container, false);
    }

    /**
     * Either this method or onViewCreated may run second, and whichever does hands menuHelper to
     * the attachment list.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        menuHelper = new ActionMenuHelper(activity);
        if (attachments != null)
            attachments.setActions(menuHelper);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_cpd_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    /**
     * Binds the views once. The reminder row ignores clicks and has editing turned off, and the
     * tag groups have no add buttons, so the whole screen is read-only.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.empty_view);
        flagCheckBox = (CheckBox) view.findViewById(R.id.btn_flag);
        titleText = (TextView) view.findViewById(R.id.cpd_title);
        dateText = (TextView) view.findViewById(R.id.date);
        learnedText = (TextView) view.findViewById(R.id.learned_text);
        stepsText = (TextView) view.findViewById(R.id.steps_text);
        effectsText = (TextView) view.findViewById(R.id.effects_text);
        view.findViewById(R.id.view_credits_section).setVisibility(View.VISIBLE);
        creditsText = (TextView) view.findViewById(R.id.view_credits_text);
        View reminderRow = view.findViewById(R.id.reminder_row);
        reminderView = new ReminderViewHolder(reminderRow, new ReminderViewHolder.ReminderListener() {
            @Override
            public void onReminderClicked(ReminderViewHolder holder) {
            }
        });
        reminderView.setEditEnabled(false);

        LinearLayout attachmentsContainer = (LinearLayout) view.findViewById(R.id.attachments_container);
        attachments = new AttachmentListView(attachmentsContainer, this);
        if (menuHelper != null)
            attachments.setActions(menuHelper);

        View tagGroupsView = view.findViewById(R.id.cpd_tag_groups);
        tagGroups = new TagGroup(tagGroupsView, null);
        tagGroups.setAddButtons(false, "");

        aggregatedTags = (TagLayout) view.findViewById(R.id.aggregated_tags);
        // The aggregated tags use the colours of the grouped view, so a tag looks the same in both
        // views.
        aggregatedTagsController = new TagSelector(aggregatedTags, null,
                tagGroups.getColors());
        aggregatedTagsContainer = view.findViewById(R.id.aggregated_tags_container);

        tagGroups.setVisibility(View.GONE);
        tagGroupsContainer = tagGroupsView;
        toggleTagGroupsButton = (Button) view.findViewById(R.id.btn_toggle_tag_groups);
        toggleTagGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTagGroups();
            }
        });

        // Covers setCpdId having been called before the view existed, since showCpd needs these
        // views.
        if (cpdId != null) {
            loadCpd();
        }
    }

    /**
     * Takes the item directly, skipping the store lookup. It stops any clip still playing through
     * menuHelper, so it must be called while the fragment is attached and after onViewCreated.
     */
    public void showCpd(ReminderData cpd) {

        setLoading(false);

        ReminderFilter cpdLoader = ReminderFilter.createDefault();
        cpdLoader.addItemAndNotify(cpd);
        this.cpdLoader = cpdLoader;


        if (this.menu != null)
            updateMenu(menu);

        menuHelper.stopPlayer();

        final ReminderData reminderData = cpd;

        flagCheckBox.setChecked(reminderData.isFlagged());
        // Sends the new checked state to the item through ItemUpdater. Success does nothing
        // further here, and failure only shows a toast.
        flagCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ItemUpdater(reminderData, new ItemUpdater.ItemUpdateListener() {
                    @Override
                    public void onItemUpdated(ItemUpdater sender) {

                    }

                    @Override
                    public void onItemUpdateFailed(ItemUpdater sender) {
                        Toast.makeText(getActivity(), "Failed to flag activity", Toast.LENGTH_LONG).show();
                    }
                }).apply(flagCheckBox.isChecked());
            }
        });


        titleText.setHint("Untitled");
        titleText.setText(reminderData.getTitle());

        dateText.setText(AppUtils.formatLongDate(reminderData.getDate()));

        learnedText.setHint("Not completed");
        learnedText.setText(reminderData.getLearned());

        stepsText.setHint("Not completed");
        stepsText.setText(reminderData.getSteps());

        effectsText.setHint("Not completed");
        // Shows the credit count only when it is positive; for example, 3 becomes "3", while 0
        // shows as an empty field.
        setCreditsText(reminderData.getCredits() > 0 ? String.valueOf(reminderData.getCredits()) : "");

        String description = reminderData.getEffects();
        effectsText.setText(reminderData.getEffects());
        Reminder reminder = reminderData.getReminder();
        // Without a reminder, the effects text is always shown, using its hint when empty. With a
        // reminder, empty effects are hidden and only the reminder row is shown.
        if (reminder == null) {
            effectsText.setVisibility(View.VISIBLE);
            reminderView.view.setVisibility(View.GONE);
        } else {
            if (description == null || description.length() == 0) {
                effectsText.setVisibility(View.GONE);
            } else {
                effectsText.setVisibility(View.VISIBLE);
            }
            reminderView.view.setVisibility(View.VISIBLE);
            reminderView.bind(reminder);
        }
        // Cleared first so that memos, images and links from the item shown before do not stay in
        // the list. Disabling the list keeps it read-only.
        attachments.clear();
        attachments.setVoiceMemos(reminderData.getVoiceMemos());
        attachments.setImages(reminderData.getImages());
        attachments.setLinks(reminderData.getLinks());
        attachments.setEnabled(false);

        Tag[] tags = reminderData.getTags();
        // Hides the row when the item has no tags; getTags must return an array, possibly empty,
        // not null.
        aggregatedTags.setVisibility(tags.length != 0 ? View.VISIBLE : View.GONE);
        aggregatedTagsController.setTags(tags);

        // The CPD type is a single tag, so it is wrapped in a one-element array. When it is null,
        // the CPDType group is not set here.
        Tag primaryTag = reminderData.getCpdType();

        if (primaryTag != null)
            tagGroups.setTags(Tag.TagKind.CPDType, new Tag[]{primaryTag});
        tagGroups.setTags(Tag.TagKind.Domain, reminderData.getDomains());
        tagGroups.setTags(Tag.TagKind.Objective, reminderData.getObjectives());
        tagGroups.setTags(Tag.TagKind.Custom, reminderData.getCustomTags());
    }


    /**
     * Shows the item at once if the store already holds it. Otherwise, including when there is no
     * id, it shows the loading view and hands the id (which may be null) to the listener.
     */
    private void loadCpd() {
        boolean hasId = getCpdId() != null;
        if (hasId) {
            ReminderData item = CpdManager.getInstance(getActivity()).getActivities().getItemByName(getCpdId());
            if (item != null) {
                showCpd(item);
                return;
            }
        }

        setLoading(true);

        if (this.listener != null) {
            String id = getCpdId();
            this.listener.onCpdIdSelected(id);
        }
    }

    @Override
    public void onItemAdded(ReminderData item, int position) {

    }

    /**
     * Removing the activity on screen closes the host activity.
     */
    @Override
    public void onItemRemoved(ReminderData item, int position) {
        if (item.getId().equals(getCpdId()))
            getActivity().finish();
    }

    /**
     * A move or a change of the shown item reloads it from the store, so the fields match the new
     * data.
     */
    @Override
    public void onItemMoved(ReminderData item, int position, int oldPosition) {
        if (item.getId().equals(getCpdId()))
            loadCpd();
    }

    @Override
    public void onItemChanged(ReminderData item, int position) {
        if (item.getId().equals(getCpdId()))
            loadCpd();
    }

    @Override
    public void onImageClick(Document image, View view) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cpd_edit: {
                // The editor receives the id under the "cpd_id" extra.
                Intent intent = new Intent(getActivity(), NewEditCPDActivity.class);
                intent.putExtra("cpd_id", getCpdId());
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads at once only when resumed; otherwise onResume or onViewCreated loads later.
     */
    public void setCpdId(String cpdId) {
        this.cpdId = cpdId;
        if (isResumed())
            loadCpd();
    }

    @Override
    public void onVoiceMemoClick(Document voiceMemo, View view) {

    }

    @Override
    public void onLinkClick(Metadata linkDoc, View view) {
    }

    public void setCpdIdListener(CpdIdListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called after onViewCreated, because emptyView is only set there.
     */
    public void setLoading(boolean loading) {
        if (menu != null)
            updateMenu(menu);

        emptyView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public String getCpdId() {
        return cpdId;
    }


    /**
     * If the storage permission is missing, this only asks for it and returns, so export must be
     * called again once the permission is granted.
     */
    public void exportCpd() {

        int allowed = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (allowed != PackageManager.PERMISSION_GRANTED) {
            // 303 is the request code for the export permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 303);
            return;
        }

        if (cpdLoader != null) {

            ExportOptionsDialog dialogFragment = new ExportOptionsDialog();
            dialogFragment.setActivityList(cpdLoader);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "ExportOptionsDialog");
        }
    }

    /**
     * Drops the helper from the attachment list before releasing the helper, so the list no longer
     * holds a released object.
     */
    @Override
    public void onDetach() {
        attachments.setActions((AttachmentListView.AttachmentActions) null);
        menuHelper.release();
        menuHelper = null;
        super.onDetach();
    }

    /**
     * Sends a screen-view event on every start, not only the first.
     */
    @Override
    public void onStart() {
        super.onStart();
        (new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.CPDDetail)).send();
    }

    /**
     * Receives an id that was not found in the store, so the host can obtain that activity
     * elsewhere.
     */
    public interface CpdIdListener {
        void onCpdIdSelected(String id);
    }
}
