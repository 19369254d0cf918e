/*
 * Groups four tag selectors, one per tag kind, each with an add button, all found inside one
 * parent view. Each selector gets its own listener that adds the kind it stands for before
 * forwarding to the single TagGroupListener, so the caller learns which kind a change came from.
 * Public methods pick the selector or button for a kind by its ordinal, while the others apply to
 * all four at once. One color provider is shared by every selector.
 */
package org.solrefen.mycpd;

import android.view.View;
import android.widget.Button;

import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.TagColorProvider;

public class TagGroup {
    public interface TagGroupListener {
        void onAddClicked(Tag.TagKind kind);
        void onTagChanged(Tag.TagKind kind, Tag tag, boolean selected);
    }

    private final View view;
    private Button[] addButtons;
    private TagSelector[] tagSelectors;
    private TagColorProvider colors;

    public TagGroup(View view, final TagGroupListener listener) {
        this.view = view;
        // The order here, and in tagSelectors, must match the ordinals of the Tag.TagKind
        // constants each entry stands for, because the kind methods below index by kind.ordinal().
        // A kind with an ordinal of 4 or more throws ArrayIndexOutOfBoundsException.
        this.addButtons = new Button[] {
            (Button)view.findViewById(R.id.btn_add_cpd_type_tags),
            (Button)view.findViewById(R.id.btn_add_domain_tags),
            (Button)view.findViewById(R.id.btn_add_objective_tags),
            (Button)view.findViewById(R.id.btn_add_custom_tags),
        };

        TagLayout cpdLabels = (TagLayout)view.findViewById(R.id.cpd_type_tags);
        TagLayout domainLabels = (TagLayout)view.findViewById(R.id.domain_tags);
        TagLayout objectiveLabels = (TagLayout)view.findViewById(R.id.objective_tags);
        TagLayout customLabels = (TagLayout)view.findViewById(R.id.custom_tags);

        // Created with the view's context and shared by all four selectors; getColors hands out
        // this same instance.
        colors = new TagColorProvider(view.getContext());

        // The selectors' own add boxes report through listener.onAddClicked. This is separate from
        // the Button add views, whose clicks are wired only through setAddClickListener.
        tagSelectors = new TagSelector[] {
            new TagSelector(cpdLabels, new TagSelector.SelectionListener() {
                @Override
                public void onAddClicked() {
                    listener.onAddClicked(Tag.TagKind.CPDType);
                }

                @Override
                public void onTagChanged(Tag tag, boolean selected) {
                    listener.onTagChanged(Tag.TagKind.CPDType, tag, selected);
                }
            }, colors),
            new TagSelector(domainLabels, new TagSelector.SelectionListener() {
                @Override
                public void onAddClicked() {
                    listener.onAddClicked(Tag.TagKind.Domain);
                }

                @Override
                public void onTagChanged(Tag tag, boolean selected) {
                    listener.onTagChanged(Tag.TagKind.Domain, tag, selected);
                }
            }, colors),
            new TagSelector(objectiveLabels, new TagSelector.SelectionListener() {
                @Override
                public void onAddClicked() {
                    listener.onAddClicked(Tag.TagKind.Objective);
                }

                @Override
                public void onTagChanged(Tag tag, boolean selected) {
                    listener.onTagChanged(Tag.TagKind.Objective, tag, selected);
                }
            }, colors),
            new TagSelector(customLabels, new TagSelector.SelectionListener() {
                @Override
                public void onAddClicked() {
                    listener.onAddClicked(Tag.TagKind.Custom);
                }

                @Override
                public void onTagChanged(Tag tag, boolean selected) {
                    listener.onTagChanged(Tag.TagKind.Custom, tag, selected);
                }
            }, colors),
        };
    }

    private Button getAddButton(int index) {
        return addButtons[index];
    }

    private TagSelector getSelector(int index) {
        return tagSelectors[index];
    }

    public TagSelector.ColorProvider getColors() {
        return colors;
    }

    public void setAddClickListener(Tag.TagKind kind, View.OnClickListener listener) {
        getAddButton(kind.ordinal()).setOnClickListener(listener);
    }

    public void setTags(Tag.TagKind kind, Tag[] tags) {
        getSelector(kind.ordinal()).setTags(tags);
    }

    /**
     * selectionState must be null or have at least one entry per tag; when it is null, TagSelector
     * marks every tag selected.
     */
    public void setTagsChecked(Tag.TagKind kind, Tag[] tags, boolean[] selectionState) {
        getSelector(kind.ordinal()).setTagsChecked(tags, selectionState);
    }

    public void setSelectorsEnabled(boolean enabled) {
        for (TagSelector selector : tagSelectors) {
            selector.setEnabled(enabled);
        }
    }

    /**
     * Applies the same visibility and the same text to all four add buttons; a hidden button is
     * GONE, so it takes no space.
     */
    public void setAddButtons(boolean visible, String text) {
        for (Button button : addButtons) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
            button.setText(text);
        }
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

}
