package org.solrefen.mycpd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;

/** The TagView selector manages displaying a set of selectable tags to the user. In addition, it draws
 * the interface for the user to add a new custom tag.
 */
public class TagSelector {
    /**
     * Per-tag state. Colours are fetched from the provider once, when the tags are set.
     */
    private class TagItem {
        Tag tag;
        CheckBox box;
        boolean selected;
        int uncheckedColor;
        int checkedColor;

        private int getTextColor() {
            return selected ? checkedColor : uncheckedColor;
        }
        /**
         * Fill uses the opposite colour from the text. A checked tag is filled with its unchecked
         * colour and written in its checked colour, and the reverse when unchecked.
         */
        private int getFillColor() {
            return selected ? uncheckedColor : checkedColor;
        }
        /**
         * The tag_view background must be a GradientDrawable, or this cast fails.
         */
        private GradientDrawable getBackground() {
            return (GradientDrawable)box.getBackground();
        }
    }

    private boolean addVisible;
    private boolean singleSelect;
    private boolean enabled;
    private List<TagItem> items = new ArrayList<TagItem>();
    private TagLayout layout;
    private SelectionListener listener;
    private CheckBox addBox;
    private ColorProvider colorProvider;

    /** Create a tag selector that will layout its tags in the provided parent.
     *
     * @param parent The layout that will contain the tag views.
     * @param listener A listener that can be informed of events within the selector instance.
     * @param colorProvider Provides colors based on a Tag instance, possibly changing depending on
     *                      whether that tag is selected or not.
     */
    public TagSelector(TagLayout parent, final SelectionListener listener, ColorProvider colorProvider) {
        this.layout = parent;
        this.listener = listener;
        this.colorProvider = colorProvider;
        // enabled is still false here, so tags ignore clicks until setEnabled(true) is called.
        this.layout.setClickable(enabled);

        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addBox = (CheckBox)inflater.inflate(R.layout.tag_view, layout, false);
        int addSelectColor = parent.getContext().getResources().getColor(R.color.tag_add);
        // The add box gets a white fill with the tag_add colour for text and border. Its text is
        // then replaced with " + ".
        styleBox(addBox, (GradientDrawable)addBox.getBackground(), "+", Color.WHITE, addSelectColor, addSelectColor, false);
        addBox.setText(" + ");
        addBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAddClicked();
            }
        });
        // addVisible is still false here, so the add box starts hidden until setAddVisible(true)
        // is called.
        addBox.setVisibility(addVisible ? View.VISIBLE : View.GONE);

        layout.addView(addBox);
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Reports every item as deselected, including ones that already were. The listener can
     * therefore receive several false events before the new selection.
     */
    private void clearSelection() {
        for (TagItem item : items) {
            item.selected = false;
            if (listener != null)
                listener.onTagChanged(item.tag, item.selected);
        }
    }

    private void styleBox(CheckBox box, GradientDrawable background, String text, int textColor, int fillColor, int strokeColor, boolean locked) {
        background.setColor(fillColor);
        // The border is 1dp wide.
        background.setStroke(AppUtils.dipToPx(layout.getContext(), 1), strokeColor);
        background.invalidateSelf();

        box.setText(text);
        box.setTextColor(textColor);

        // Special tags show the locked icon at their right end.
        box.setCompoundDrawablesWithIntrinsicBounds(0, 0, locked ? R.drawable.lockedtags_icon : 0, 0);
    }

    /**
     * Does nothing while disabled. In single-select mode all tags are cleared first. This also
     * happens when the click deselects the current tag, which leaves none selected.
     */
    private void selectItem(TagItem item, boolean selected) {
        if (!enabled)
            return;

        if (singleSelect)
            clearSelection();
        item.selected = selected;

        // All items are restyled, since clearing may have changed more than this one.
        refreshItems();

        if (listener != null)
            listener.onTagChanged(item.tag, item.selected);
    }

    private void refreshItems() {
        for (final TagItem item : items) {
            styleBox(item.box, item.getBackground(), item.tag.getText(), item.getTextColor(), item.getFillColor(), item.uncheckedColor, item.tag.isLocked());
        }
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
        this.layout.setClickable(value);
    }

    /** Set the tags to be displayed in the selector. All tags will be set as checked.
     *
     * @param tags The list of tags to display.
     */
    public void setTags(Tag[] tags) {
        setTagsChecked(tags, null);
    }

    /** Set the tags to be displayed in the selector, giving all of them the same checked state.
     * @param tags List of tags to display
     * @param checked If true, the tags are all checked. If false the tags are all set as unchecked.
     */
    public void setTagsAllChecked(Tag[] tags, boolean checked) {
        boolean selected[] = new boolean[tags.length];
        for (int i = 0; i < selected.length; ++i)
            selected[i] = checked;
        setTagsChecked(tags, selected);
    }

    /** Set the tags to be displayed in the selector.
     *
     * @param tags List of tags to display
     * @param selected The selected state of each tag. The length of this array must be the same as
     *                 the tags array. If this parameter is null then all tags will be selected.
     */
    public void setTagsChecked(Tag[] tags, boolean[] selected) {

        // removeAllViews also detaches the add box. It is added back after the tags, so it always
        // stays last.
        layout.removeAllViews();
        items.clear();

        final LayoutInflater inflater = (LayoutInflater)layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < tags.length; ++i) {
            final Tag tag = tags[i];
            final TagItem item = new TagItem();
            item.tag = tag;
            item.box = (CheckBox)inflater.inflate(R.layout.tag_view, layout, false);
            layout.addView(item.box);
            item.box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click toggles the tag's current state.
                    selectItem(item, !item.selected);
                }
            });

            // A null array means all tags are selected. Otherwise it needs at least as many
            // entries as tags, or this throws ArrayIndexOutOfBoundsException.
            item.selected = selected == null ? true : selected[i];
            item.checkedColor = colorProvider.getCheckedColor(tag);
            item.uncheckedColor = colorProvider.getUncheckedColor(tag);
            items.add(item);
        }

        layout.addView(addBox);
        refreshItems();
    }

    public void setAddVisible(boolean visible) {
        addVisible = visible;
        addBox.setVisibility(addVisible ? View.VISIBLE : View.GONE);
    }

    public interface ColorProvider {
        int getUncheckedColor(Tag tag);
        int getCheckedColor(Tag tag);
    }

    public interface SelectionListener {
        /** Invoked when the selection state of a tag changes.
         * @param value The tag whose state changed.
         * @param selected True to indicate that the tag is now checked, false otherwise.
         */
        void onTagChanged(Tag value, boolean selected);
        void onAddClicked();
    }
}
