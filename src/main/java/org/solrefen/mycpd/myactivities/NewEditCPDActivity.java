/*
 * Fills the form from the ReminderEditor that the fragment hands over through bindEditor; until
 * then the actions that check for it do nothing. Tag, link and description edits go into the
 * editor at once and redraw the tag groups or attachment rows. Save copies the text fields,
 * credits, flag and date into the editor and asks the fragment to save. Deleting the activity or
 * an attachment and importing a picked image are passed to the fragment. Its start callbacks put
 * up a single progress dialog, and onSaveFinished takes it down and either closes the screen or
 * attaches a pending voice memo.
 */
package org.solrefen.mycpd.myactivities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagGroup;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * Creates or edits one CPD activity. The retained CpdActivityFragment holds the editor and runs
 * the operations; this screen shows the form and reports the operations' progress.
 *
 * Extras: "cpd_id" (edit that activity, else a new one), "add_reflection" (focus the reflection),
 * "voice_memo_file" (attach this recording), "template" and "source" (prefill from a hot topic,
 * advice item or case study).
 */
public class NewEditCPDActivity extends FragmentActivity implements AttachmentListView.AttachmentClickListener,
        TagPanel.TagPanelListener {
    /**
     * Request code for the image chooser; onActivityResult ignores results for any other code.
     */
    private static final int PICK_IMAGE = 1;

    private CpdActivityFragment fragment;
    /**
     * Null until bindEditor hands one over, and set back to null when bindEditor receives null.
     */
    private ReminderEditor editor;
    /**
     * At most one dialog at a time, because showProgress dismisses the previous one first.
     */
    private ProgressDialog progress;
    private EditText subjectField;
    private TextView dateField;
    private EditText learnedField;
    private EditText stepsField;
    private EditText effectsField;
    private EditText creditsField;
    private CheckBox flagCheckBox;
    private TagGroup tagGroup;
    private TagPanel tagPanel;
    private AttachmentListView attachments;
    /**
     * The chosen date, kept apart from the editor until save; a null date leaves the editor's date
     * unchanged.
     */
    private Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_edit_cpd);
        subjectField = (EditText) findViewById(R.id.subject_field);
        dateField = (TextView) findViewById(R.id.date_field);
        learnedField = (EditText) findViewById(R.id.learned_field);
        stepsField = (EditText) findViewById(R.id.steps_field);
        effectsField = (EditText) findViewById(R.id.effects_field);
        creditsField = (EditText) findViewById(R.id.credits_field);
        flagCheckBox = (CheckBox) findViewById(R.id.btn_flag);
        attachments = new AttachmentListView((LinearLayout) findViewById(R.id.attachments_container), this);
        tagPanel = new TagPanel(findViewById(R.id.tag_panel), this);
        // Hidden until an add button asks for the tags of one kind.
        tagPanel.hide();
        tagGroup = new TagGroup(findViewById(R.id.cpd_tag_groups), new TagGroup.TagGroupListener() {
            @Override
            public void onAddClicked(Tag.TagKind kind) {
                showTagPanel(kind);
            }

            @Override
            public void onTagChanged(Tag.TagKind kind, Tag tag, boolean selected) {
                // Only deselection is acted on here; additions come back through the tag panel.
                if (!selected) removeTag(kind, tag);
            }
        });
        tagGroup.setSelectorsEnabled(true);
        tagGroup.setAddButtons(true, "Add");
        // Each kind's add button opens the panel for that kind, the same path that onAddClicked
        // takes.
        for (final Tag.TagKind kind : Tag.TagKind.values()) {
            tagGroup.setAddClickListener(kind, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTagPanel(kind);
                }
            });
        }

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        findViewById(R.id.add_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLink();
            }
        });
        findViewById(R.id.add_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Add photo"), PICK_IMAGE);
            }
        });
        // Delete is offered only when a cpd_id extra names an existing activity.
        findViewById(R.id.delete_button).setVisibility(getIntent().getStringExtra("cpd_id") == null ? View.GONE : View.VISIBLE);

        // On recreation, the fragment added earlier is found by its tag and kept, so its editor
        // and any running operation carry over. Only a first start creates one for the cpd_id,
        // which is null for a new activity.
        fragment = (CpdActivityFragment) getSupportFragmentManager().findFragmentByTag("cpd_fragment");
        if (fragment == null) {
            fragment = CpdActivityFragment.newInstance(getIntent().getStringExtra("cpd_id"));
            // Added with a tag but no view container, so the fragment has no UI of its own.
            getSupportFragmentManager().beginTransaction().add(fragment, "cpd_fragment").commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to a destroyed window.
        hideProgress();
        super.onDestroy();
    }

    // ---- CpdActivityFragment's host callbacks

    public void onFetchingStarted() {
        // Each of these start callbacks replaces any progress dialog already shown with its own
        // message; onSaveFinished takes it down.
        showProgress("Loading activity...");
    }

    public void onDeletingStarted() {
        showProgress("Deleting activity...");
    }

    public void onUpdatingStarted() {
        showProgress("Saving activity...");
    }

    public void onDeletingVoiceMemoStarted() {
        showProgress("Deleting voice memo...");
    }

    public void onDeletingImageStarted() {
        showProgress("Deleting image...");
    }

    public void onAttachingVoiceMemoStarted() {
        showProgress("Adding voice memo...");
    }

    public void onAttachingImageStarted() {
        showProgress("Adding image...");
    }

    /**
     * An operation has ended; with finish the screen closes.
     */
    public void onSaveFinished(boolean finish) {
        hideProgress();
        // When finish is true, the caller receives RESULT_OK and the screen closes without looking
        // for a pending voice memo.
        if (finish) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // A recording handed over by the recorder bar is attached once the activity is loaded.
        String memo = getIntent().getStringExtra("voice_memo_file");
        if (memo != null && editor != null) {
            // The extra is removed before attaching, so a later onSaveFinished does not attach the
            // same recording twice.
            getIntent().removeExtra("voice_memo_file");
            fragment.attachVoiceMemo(memo);
        }
    }

    public boolean hasCpd() {
        return editor != null;
    }

    public void bindEditor(ReminderEditor editor) {
        this.editor = editor;
        // A null editor only clears the binding; the form keeps whatever text it shows.
        if (editor == null) return;
        ActivityTemplate template = getIntent().getParcelableExtra("template");
        if (template != null) {
            // The template is applied once: removing the extra keeps a later bind from writing it
            // over the user's edits again.
            getIntent().removeExtra("template");
            // Template values go into the editor before the fields are filled, so the form shows
            // them.
            editor.setTitle(template.title);
            if (template.type != null) editor.setCpdType(template.type);
            if (template.domains != null) editor.addDomains(template.domains);
        }
        subjectField.setText(editor.getTitle());
        learnedField.setText(editor.getLearned());
        stepsField.setText(editor.getSteps());
        effectsField.setText(editor.getEffects());
        // Zero credits shows an empty field, and save turns an empty field back into 0. Example:
        // credits 3 shows "3" and credits 0 shows "".
        creditsField.setText(editor.getCredits() > 0 ? String.valueOf(editor.getCredits()) : "");
        flagCheckBox.setChecked(editor.isFlagged());
        date = editor.getDate();
        dateField.setText(AppUtils.formatLongDate(date));
        // Unlike the template, this extra is not removed, so every bind moves the focus to the
        // reflection again.
        if (getIntent().getBooleanExtra("add_reflection", false)) {
            learnedField.requestFocus();
        }
        onTagsChanged();
        onAttachmentsChanged();
    }

    public void onTagsChanged() {
        if (editor == null) return;
        // The single CPD type becomes a one-element array, or an empty one when it is unset,
        // because setTags takes an array for every kind.
        tagGroup.setTags(Tag.TagKind.CPDType, editor.getCpdType() == null ? new Tag[0] : new Tag[]{editor.getCpdType()});
        tagGroup.setTags(Tag.TagKind.Domain, editor.getDomains());
        tagGroup.setTags(Tag.TagKind.Objective, editor.getObjectives());
        tagGroup.setTags(Tag.TagKind.Custom, editor.getCustomTags());
        // Deleting an attachment reports a tag change, so the attachment list is redrawn too.
        refreshAttachments();
    }

    public void onAttachmentsChanged() {
        refreshAttachments();
    }

    private void refreshAttachments() {
        if (editor == null) return;
        // Cleared first, so each refresh rebuilds the rows from the editor instead of adding to
        // the old ones.
        attachments.clear();
        attachments.setVoiceMemos(editor.getVoiceMemos());
        attachments.setImages(editor.getImages());
        attachments.setLinks(editor.getLinks());
    }

    // ---- the form

    private void showProgress(String message) {
        hideProgress();
        // Indeterminate and not cancelable, so the user can't dismiss it while the operation runs.
        progress = ProgressDialog.show(this, null, message, true, false);
    }

    private void hideProgress() {
        if (progress != null) progress.dismiss();
        progress = null;
    }

    private void pickDate() {
        // Starts from the chosen date, or from now when no date is set.
        final Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, as Calendar expects, so they go in unchanged;
                // picking 5 March sets month 2. The time of day is kept from the date the calendar
                // started from.
                calendar.set(year, month, day);
                date = calendar.getTime();
                dateField.setText(AppUtils.formatLongDate(date));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void save() {
        if (editor == null) return;
        // Activity2's setters are named apart from the getters they fill.
        editor.setTitle(subjectField.getText().toString());
        editor.setLearned(learnedField.getText().toString());
        editor.setSteps(stepsField.getText().toString());
        editor.setEffects(effectsField.getText().toString());
        String credits = creditsField.getText().toString().trim();
        // Spaces are trimmed first, so " 12 " saves as 12 and a blank field saves as 0.
        editor.setCredits(credits.isEmpty() ? 0 : Integer.parseInt(credits));
        editor.setFlagged(flagCheckBox.isChecked());
        // A null date, when none was bound or picked, leaves the editor's own date in place.
        if (date != null) editor.setDate(date);
        // When the intent has no source extra, getSerializableExtra returns null and null is
        // passed on.
        fragment.saveActivity((Analytics.NewActivityEvent.ActivitySource) getIntent().getSerializableExtra("source"));
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setMessage("Delete this activity?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment performs the deletion, and nothing happens unless the user
                        // confirms.
                        fragment.deleteActivity();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---- tags

    private void showTagPanel(Tag.TagKind kind) {
        if (editor == null) return;
        String[] names;
        // Each kind offers the names the editor lists for it; any kind other than the three named
        // ones gets the custom tag names.
        switch (kind) {
            case CPDType: names = editor.getCpdTypeNames(); break;
            case Domain: names = editor.getDomainNames(); break;
            case Objective: names = editor.getObjectiveNames(); break;
            default: names = editor.getCustomTagNames();
        }
        // Underscores in the kind's label become spaces, so a label "A_B" gives the heading
        // "Select A B".
        tagPanel.setHeading("Select " + kind.getLabel().replace('_', ' '));
        // True only for the CPD type, the one kind the editor stores as a single value.
        tagPanel.setTags(kind, names, kind == Tag.TagKind.CPDType);
        tagPanel.show();
    }

    private void addTags(Tag.TagKind kind, String[] names) {
        // An empty selection changes nothing and skips the redraw.
        if (names.length == 0) return;
        switch (kind) {
            // Only the first name is used for the CPD type; a selection of "A" and "B" sets "A".
            case CPDType: editor.setCpdType(names[0]); break;
            case Domain: editor.addDomains(names); break;
            case Objective: editor.addObjectives(names); break;
            default: editor.addCustomTags(names);
        }
        onTagsChanged();
    }

    private void removeTag(Tag.TagKind kind, Tag tag) {
        if (editor == null) return;
        switch (kind) {
            // Clearing the type sets it to null, which onTagsChanged shows as an empty group.
            case CPDType: editor.setCpdType(null); break;
            case Domain: editor.removeDomain(tag); break;
            case Objective: editor.removeObjective(tag); break;
            default: editor.removeCustomTag(tag);
        }
        onTagsChanged();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public boolean canHide(TagPanel panel) {
        // Closing the panel commits its selection, and returning true lets the panel close.
        addTags(panel.getGroup(), panel.getSelectedTags());
        return true;
    }

    /**
     * The panel's "+" asks for a new tag of the panel's kind.
     */
    @Override
    public boolean canCancel(final TagPanel panel) {
        // Built with null arguments and used only as a prompt for its text field.
        final AttachmentDialog dialog = new AttachmentDialog(this, null, null);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String text = dialog.getDescription().trim();
                // Blank input adds nothing; otherwise the trimmed text is added as one tag of the
                // panel's kind.
                if (text.length() > 0) addTags(panel.getGroup(), new String[]{text});
            }
        });
        dialog.show();
        return true;
    }

    // ---- attachments

    private void addLink() {
        if (editor == null) return;
        // The one-element array lets the click listener reach a dialog that does not exist yet
        // when the listener is created.
        final LinkDialog[] dialog = new LinkDialog[1];
        dialog[0] = new LinkDialog(this, null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The editor creates the link, and the metadata it returns goes into the analytics
                // event together with the activity's id.
                Metadata link = editor.addLink(dialog[0].getLinkText(), dialog[0].getUrl());
                new Analytics.LinkAttachmentEvent(NewEditCPDActivity.this, editor.getId(), link).send();
                refreshAttachments();
            }
        });
        dialog[0].show();
    }

    @Override
    public void onLinkClick(final Metadata link, View view) {
        final LinkDialog[] dialog = new LinkDialog[1];
        dialog[0] = new LinkDialog(this, link, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The link object is changed in place, and the list is redrawn to show the new
                // text.
                link.setText(dialog[0].getLinkText());
                refreshAttachments();
            }
        });
        dialog[0].setButton(AlertDialog.BUTTON_NEUTRAL, "Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Removal goes straight to the editor, with no progress dialog, unlike deleting an
                // image or a voice memo.
                editor.removeLink(link);
                refreshAttachments();
            }
        });
        dialog[0].show();
    }

    /**
     * Called by an image row.
     */
    @Override
    public void onImageClick(Document image, View view) {
        editAttachment(image, false);
    }

    /**
     * Called by a voice memo row.
     */
    @Override
    public void onVoiceMemoClick(Document memo, View view) {
        editAttachment(memo, true);
    }

    /**
     * Images and voice memos share this dialog; the flag chooses which editor setter stores the
     * description and which fragment call deletes the attachment.
     */
    private void editAttachment(final Document doc, final boolean voiceMemo) {
        final AttachmentDescriptionDialog[] dialog = new AttachmentDescriptionDialog[1];
        dialog[0] = new AttachmentDescriptionDialog(this, doc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // This listener only redraws the list and stores nothing.
                refreshAttachments();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (voiceMemo) editor.setVoiceMemoDescription(doc, dialog[0].getDescription());
                else editor.setImageDescription(doc, dialog[0].getDescription());
                refreshAttachments();
            }
        });
        dialog[0].setButton(AlertDialog.BUTTON_NEUTRAL, "Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Deletion runs in the fragment, the same place that attaching runs.
                if (voiceMemo) fragment.deleteVoiceMemo(doc);
                else fragment.deleteImage(doc);
            }
        });
        dialog[0].show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns at once for other requests, a cancelled chooser, or a result without a content
        // URI.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // The picked image is copied to a file, which the import deletes when it is done.
        try {
            // The extension is taken from the URI's last path segment; when getFileExtension
            // returns null, the file gets ".jpg".
            String ext = AppUtils.getFileExtension(String.valueOf(data.getData().getLastPathSegment()));
            // createTempFile puts a unique part in the name, so a second pick never overwrites the
            // first.
            File file = File.createTempFile("photo", "." + (ext != null ? ext : "jpg"), getCacheDir());
            InputStream in = getContentResolver().openInputStream(data.getData());
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                // Both streams are closed even when the copy throws.
                in.close();
                out.close();
            }
            fragment.attachImage(file.getPath(), true);
        } catch (IOException e) {
            Toast.makeText(this, "Failed to attach image", Toast.LENGTH_SHORT).show();
        }
    }
}
