/*
 * Holds the filter choices for a list of activities as rule fields: a date range, reflection,
 * credits, flag, and four tag-kind selections. It binds those fields to two date fields, three
 * radio groups and a tag selector, and combines them into one AndRule through buildFilter. Widget
 * listeners write into the fields, and updateViews redraws every widget from the fields, but only
 * while the fragment is resumed. resetFilters sets the defaults. onSaveInstanceState writes the
 * fields into a nested bundle, and onCreate rebuilds them through restoreState. Dates are chosen
 * in the nested DatePickerFragment, which limits each picker by the other end of the range.
 */
package org.solrefen.mycpd.myactivities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagGroup;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.rules.AndRule;
import org.solrefen.mycpd.rules.CountRule;
import org.solrefen.mycpd.rules.DateRule;
import org.solrefen.mycpd.rules.ExternalRule;
import org.solrefen.mycpd.rules.FlagRule;
import org.solrefen.mycpd.rules.TypeRule;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * Provides a view to choose and display filters for a list of activities.
 */
public class FilterFragment extends android.support.v4.app.Fragment {

    /**
     * Receives the combined filter in onAttach; it is set only through setListener.
     */
    private FilterListener listener;
    /**
     * Lets onAttach reset the filters only once per instance, so a later attach keeps the current
     * choices; restoreState also sets it.
     */
    private boolean initialised = false;

    // Filter states
    DateRule fromDate;
    DateRule toDate;
    /**
     * A null here, as for credits and flagged, is shown as the "any" radio button and is passed as
     * null to addRule in buildFilter.
     */
    ExternalRule reflection;
    CountRule credits;
    FlagRule flagged;
    /**
     * After resetFilters the four TypeRule fields are never null, because onTagChanged and
     * updateViews dereference them directly; an empty one is dropped in buildFilter.
     */
    TypeRule types;
    TypeRule domains;
    TypeRule objectives;
    TypeRule myTags;

    // Views
    private TextView fromDateField;
    private TextView toDateField;
    private RadioGroup reflectionGroup;
    private RadioGroup creditsGroup;
    private RadioGroup flaggedGroup;
    private TagGroup tagSelector;

    /**
     * The flag is read back by useAppraisalDates when resetFilters picks the default start date.
     */
    public static FilterFragment newInstance(boolean useAppraisalDates) {
        FilterFragment filterFragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putBoolean("UseAppraisalDates", useAppraisalDates);
        filterFragment.setArguments(args);
        return filterFragment;
    }

    /**
     * Builds an array parallel to allTags, matched on tag text only, so kind is ignored; e.g.
     * allTags [A, B, C] with selected {"B"} gives [false, true, false].
     */
    private boolean[] buildCheckedStates(Tag[] allTags, Set<String> selectedTags) {
        boolean[] checked = new boolean[allTags.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = selectedTags.contains(allTags[i].getText());
        }
        return checked;
    }

    /**
     * Converts the set of tags into a set of strings corresponding to the text of the tag.
     */
    private Set<String> toNameSet(Set<Tag> tags) {
        // Tags with the same text collapse into one string, because the result is a set.
        Set<String> stringset = new HashSet<String>();
        for (Tag t: tags) {
            stringset.add(t.getText());
        }
        return stringset;
    }

    private void bindViews(View v) {
        // Date range filter
        fromDateField = (TextView)v.findViewById(R.id.from_date_field);
        fromDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current start date is the default selection, there is no lower bound, and
                // the current end date is the maximum, so the start cannot be picked after the
                // end.
                DatePickerFragment picker = DatePickerFragment.newInstance(
                        fromDate != null ? fromDate.getDate() : null,
                        null,
                        toDate.getDate());
                picker.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        Date aDate = AppUtils.makeDate(year, month, dayOfMonth);
                        // The whole rule is replaced rather than edited, and updateViews then
                        // shows the new date.
                        fromDate = DateRule.after(aDate);
                        updateViews();
                    }
                });
                // Uses the parent fragment's child manager, so this fragment must itself be nested
                // in another fragment.
                picker.show(getParentFragment().getChildFragmentManager(), null);
            }
        });
        toDateField = (TextView)v.findViewById(R.id.to_date_field);
        toDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mirror of the start picker: the current start date is the minimum and there
                // is no upper bound.
                DatePickerFragment picker = DatePickerFragment.newInstance(
                        toDate != null ? toDate.getDate() : null,
                        fromDate.getDate(),
                        null);
                picker.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        Date aDate = AppUtils.makeDate(year, month, dayOfMonth);
                        toDate = DateRule.before(aDate);
                        updateViews();
                    }
                });
                picker.show(getParentFragment().getChildFragmentManager(), null);
            }
        });

        // Reflection filter
        reflectionGroup = (RadioGroup)v.findViewById(R.id.reflection_group);
        reflectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each radio id maps to null (no constraint), ofTrue or ofFalse; an id outside the
                // three throws.
                switch (i) {
                case R.id.any_reflections: reflection = null; break;
                case R.id.with_reflections: reflection = ExternalRule.ofTrue(); break;
                case R.id.without_reflections: reflection = ExternalRule.ofFalse(); break;
                default: throw new RuntimeException("Invalid ID");
                }
            }
        });

        // Credits filter
        creditsGroup = (RadioGroup)v.findViewById(R.id.credits_group);
        creditsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                case R.id.any_credits: credits = null; break;
                case R.id.with_credits: credits = CountRule.ofTrue(); break;
                case R.id.without_credits: credits = CountRule.ofFalse(); break;
                default: throw new RuntimeException("Invalid ID");
                }
            }
        });

        // Flagged filter
        flaggedGroup = (RadioGroup)v.findViewById(R.id.flagged_group);
        flaggedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                case R.id.any_flag: flagged = null; break;
                case R.id.with_flag: flagged = FlagRule.ofTrue(); break;
                case R.id.without_flag: flagged = FlagRule.ofFalse(); break;
                default: throw new RuntimeException("Invalid ID");
                }

            }
        });

        // Tags filter
        View tagView = v.findViewById(R.id.tags_view);
        // Add clicks are ignored. onTagChanged routes on the kind argument to one of the four
        // TypeRules, but stores each entry under the tag's own kind.
        tagSelector = new TagGroup(tagView, new TagGroup.TagGroupListener() {
            @Override
            public void onAddClicked(Tag.TagKind kind) {
                // Do nothing
            }

            @Override
            public void onTagChanged(Tag.TagKind kind, Tag tag, boolean checked) {
                Tag.TagKind tagkind = tag.getKind();
                String tagname = tag.getText();
                switch (kind) {
                case CPDType:
                    if (checked) types.addType(tagname, tagkind);
                    else types.removeType(tagname, tagkind);
                    break;

                case Domain:
                    if (checked) domains.addType(tagname, tagkind);
                    else domains.removeType(tagname, tagkind);
                    break;
                case Objective:
                    if (checked) objectives.addType(tagname, tagkind);
                    else objectives.removeType(tagname, tagkind);
                    break;

                case Custom:
                    if (checked) myTags.addType(tagname, tagkind);
                    else myTags.removeType(tagname, tagkind);
                    break;
                }
            }
        });
        // Hides the add buttons and makes tags checkable, so the selector is used only to pick
        // existing tags.
        tagSelector.setAddButtons(false, "");
        tagSelector.setSelectorsEnabled(true);
    }

    /**
     * Returns false when the argument is absent.
     */
    private boolean useAppraisalDates() {
        Bundle args = getArguments();
        return args.getBoolean("UseAppraisalDates", false);
    }

    private void updateViews() {
        // restoreState runs from onCreate, before bindViews has found the views, so this guard
        // turns those early calls into no-ops; onResume then draws everything.
        if (!isResumed()) return;

        if (fromDate == null) {
            fromDateField.setText("EARLIEST");
        } else {
            fromDateField.setText(AppUtils.formatShortDate(fromDate.getDate()));
        }

        if (toDate == null) {
            toDateField.setText("LATEST");
        } else {
            toDateField.setText(AppUtils.formatShortDate(toDate.getDate()));
        }

        // e.g. a reflection of ExternalRule.ofFalse() has isExpected false and selects
        // without_reflections. Checking a button fires the group's listener, which stores an equal
        // rule again.
        reflectionGroup.check(reflection == null ? R.id.any_reflections :
                reflection.isExpected() ? R.id.with_reflections : R.id.without_reflections);

        creditsGroup.check(credits == null ? R.id.any_credits :
                credits.isExpected() ? R.id.with_credits : R.id.without_credits);

        flaggedGroup.check(flagged == null ? R.id.any_flag :
                flagged.isExpected() ? R.id.with_flag : R.id.without_flag);

        // Each kind's full tag list is redrawn, with the checks taken from the matching TypeRule.
        populateTags(Tag.TagKind.CPDType, types.getTypes());
        populateTags(Tag.TagKind.Domain, domains.getTypes());
        populateTags(Tag.TagKind.Objective, objectives.getTypes());
        populateTags(Tag.TagKind.Custom, myTags.getTypes());
    }

    @Override
    public void onResume() {
        super.onResume();
        final CpdManager cpdManager = CpdManager.getInstance(getActivity());
        // populateTags reads tags from CpdManager, so redrawing waits until the manager reports it
        // is initialised.
        if (cpdManager.isInitialized()) updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    /**
     * Every name gets the same tagKind; restoreState uses this to rebuild a rule from the names
     * saved by saveState.
     */
    public TypeRule buildTagFilter(String[] tags, Tag.TagKind tagKind) {
        TypeRule fil = new TypeRule();
        for (String tag : tags) fil.addType(tag, tagKind);
        return fil;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A recreated fragment is a new instance, so it resets here first; onCreate, which follows
        // onAttach, then calls restoreState, which resets again and applies the saved values.
        if (!initialised) {
            initialised = true;
            resetFilters();
        }
        FilterListener l = this.listener;
        // The listener gets the current combined filter on every attach.
        if (l != null) l.onFilterChanged(this, buildFilter());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            Bundle filterState = state.getBundle("SavedFilterState");
            // A saved instance state always carries the nested bundle written by onSaveInstanceState, so
            // filterState is taken to be present.
            restoreState(filterState);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Fetches every tag of the kind from CpdManager and checks those whose text appears in
     * selectedTags; the selector replaces that kind's checkboxes.
     */
    public void populateTags(Tag.TagKind kind, Set<Tag> selectedTags) {
        CpdManager cpd = CpdManager.getInstance(getActivity());
        Tag[] allTags = cpd.getTags().findTags(kind, true);
        Set<String> checkedTagStrings = toNameSet(selectedTags);
        boolean[] checked = buildCheckedStates(allTags, checkedTagStrings);
        tagSelector.setTagsChecked(kind, allTags, checked);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * The array order follows the HashSet's iteration, so it is not stable across calls.
     */
    public String[] toNameArray(Set<Tag> tags) {
        Set<String> strSet = toNameSet(tags);
        return strSet.toArray(new String[strSet.size()]);
    }

    public void resetFilters() {
        final CpdManager cpdManager = CpdManager.getInstance(getActivity());
        // This may be null, in which case the appraisal date is not used below.
        final Date appraisalStartDate = cpdManager.getAppraisal().getLastAppraisal();
        final ObservableStore items = cpdManager.getActivities();
        // Takes the date of the item at the highest index; if the store is empty, or that date is
        // null, the current time is used.
        Date lastEntryDate = items.size() > 0 ? items.getItem(items.size() - 1).getDate() : null;
        if (lastEntryDate == null) lastEntryDate = new Date();

        // The default start is after the last entry's date unless appraisal dates were requested
        // and one exists. The end is always before the moment of the reset.
        DateRule earliestAfter = DateRule.after(lastEntryDate);
        fromDate = (useAppraisalDates() && appraisalStartDate != null) ?
                DateRule.after(appraisalStartDate) :
                earliestAfter;
        toDate = DateRule.before(new Date());
        reflection = null;
        credits = null;
        flagged = null;
        // Fresh empty TypeRules mean no tag constraint and give onTagChanged non-null rules to
        // edit.
        types = new TypeRule();
        domains = new TypeRule();
        objectives = new TypeRule();
        myTags = new TypeRule();

        // This only redraws if the fragment is already resumed.
        updateViews();
    }

    public void restoreState(Bundle savedFilterState) {
        // Resetting first means any key missing from the bundle keeps its default; e.g. a bundle
        // holding only "Credits" = false gives the defaults plus CountRule.ofFalse().
        initialised = true;
        resetFilters();
        // Dates come back from epoch milliseconds. A missing key leaves the reset default in
        // place, not null.
        if (savedFilterState.containsKey("FromDate")) fromDate = DateRule.after(new Date(savedFilterState.getLong("FromDate")));
        if (savedFilterState.containsKey("ToDate")) toDate = DateRule.before(new Date(savedFilterState.getLong("ToDate")));

        if (savedFilterState.containsKey("Reflection")) {
            boolean withReflections = savedFilterState.getBoolean("Reflection");
            reflection = withReflections ? ExternalRule.ofTrue() : ExternalRule.ofFalse();
        }

        if (savedFilterState.containsKey("Credits")) {
            boolean withCredits = savedFilterState.getBoolean("Credits");
            credits = withCredits ? CountRule.ofTrue() : CountRule.ofFalse();
        }

        if (savedFilterState.containsKey("Flagged")) {
            boolean withFlag = savedFilterState.getBoolean("Flagged");
            flagged = withFlag ? FlagRule.ofTrue() : FlagRule.ofFalse();
        }

        // The tag kind is not stored; it is inferred from which key the names were saved under.
        if (savedFilterState.containsKey("Types")) types = buildTagFilter(savedFilterState.getStringArray("Types"), Tag.TagKind.CPDType);
        if (savedFilterState.containsKey("Domains")) domains = buildTagFilter(savedFilterState.getStringArray("Domains"), Tag.TagKind.Domain);
        if (savedFilterState.containsKey("Objectives")) objectives = buildTagFilter(savedFilterState.getStringArray("Objectives"), Tag.TagKind.Objective);
        if (savedFilterState.containsKey("MyTags")) myTags = buildTagFilter(savedFilterState.getStringArray("MyTags"), Tag.TagKind.Custom);

        updateViews();
    }

    public Rule buildFilter() {
        // Empty TypeRules are passed as null, as the unset radio rules are, so an empty tag
        // selection adds no tag rule.
        return new AndRule()
                .addRule(fromDate)
                .addRule(toDate)
                .addRule(reflection)
                .addRule(credits)
                .addRule(flagged)
                .addRule(types != null && types.getTypes().size() > 0 ? types : null)
                .addRule(domains != null && domains.getTypes().size() > 0 ? domains : null)
                .addRule(objectives != null && objectives.getTypes().size() > 0 ? objectives : null)
                .addRule(myTags != null && myTags.getTypes().size() > 0 ? myTags : null);
    }

    /**
     * Implemented by the host to receive the filter built by buildFilter.
     */
    public interface FilterListener {
        void onFilterChanged(FilterFragment filterFragment, Rule filter);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter values go in their own bundle under "SavedFilterState", the key onCreate
        // reads.
        Bundle bundle = new Bundle();
        saveState(bundle);
        outState.putBundle("SavedFilterState", bundle);
    }

    public void saveState(Bundle state) {
        // Dates are stored as epoch milliseconds, which restoreState turns back into Date objects.
        if (fromDate != null) state.putLong("FromDate", fromDate.getDate().getTime());
        if (toDate != null) state.putLong("ToDate", toDate.getDate().getTime());
        // Only isExpected() is stored. restoreState rebuilds the rule with ofTrue() when the
        // stored value is true.
        if (reflection != null) state.putBoolean("Reflection", reflection.isExpected());
        if (credits != null) state.putBoolean("Credits", credits.isExpected());
        if (flagged != null) state.putBoolean("Flagged", flagged.isExpected());
        // Only tag names are saved; toNameSet merges duplicates.
        if (types != null) state.putStringArray("Types", toNameArray(types.getTypes()));
        if (domains != null) state.putStringArray("Domains", toNameArray(domains.getTypes()));
        if (objectives != null) state.putStringArray("Objectives", toNameArray(objectives.getTypes()));
        if (myTags != null) state.putStringArray("MyTags", toNameArray(myTags.getTypes()));
    }

    /**
     * Its arguments carry optional epoch-millisecond values for the initial date and the min and
     * max bounds.
     */
    public static class DatePickerFragment extends android.support.v4.app.DialogFragment {

        /**
         * Held only in this field and not in the arguments, so a recreated dialog has no listener,
         * and the wrapper in onCreateDialog then ignores the chosen date.
         */
        private DatePickerDialog.OnDateSetListener dateSetListener;

        public static DatePickerFragment newInstance (Date date, Date minDate, Date maxDate) {
            DatePickerFragment f = new DatePickerFragment();
            Bundle args = new Bundle();
            if (date != null) args.putLong("date", date.getTime());
            if (minDate != null) args.putLong("minDate", minDate.getTime());
            if (maxDate != null) args.putLong("maxDate", maxDate.getTime());
            f.setArguments(args);
            return f;
        }

        private Date getDefaultDate() {
            Bundle args = getArguments();
            // With no date argument, the picker opens on the current time.
            long dateMillis = args.getLong("date", new Date().getTime());
            return new Date(dateMillis);
        }

        private Long getMinDate() {
            Bundle args = getArguments();
            // -1 marks an absent key, so a bound of exactly -1 ms is also treated as no bound.
            long minDateMillis = args.getLong("minDate", -1);
            return minDateMillis == -1 ? null : minDateMillis;
        }

        private Long getMaxDate() {
            Bundle args = getArguments();
            long maxDateMillis = args.getLong("maxDate", -1);
            return maxDateMillis == -1 ? null : maxDateMillis;
        }

        public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
            this.dateSetListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AppUtils.DateParts datePieces = AppUtils.toDateParts(getDefaultDate());
            // A wrapper listener is passed so the callback forwards to whatever dateSetListener
            // holds when the date is set.
            DatePickerDialog dpd = new DatePickerDialog(
                    getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            if (dateSetListener != null) {
                                dateSetListener.onDateSet(datePicker, year, month, dayOfMonth);
                            }
                        }
                    },
                    datePieces.year,
                    datePieces.month,
                    datePieces.dayOfMonth);
            Long minDate = getMinDate();
            Long maxDate = getMaxDate();
            // The bounds are applied to the picker after the dialog is built, and only when they
            // are present.
            if (minDate != null) dpd.getDatePicker().setMinDate(minDate);
            if (maxDate != null) dpd.getDatePicker().setMaxDate(maxDate);
            return dpd;
        }
    }
}
