/*
 * Drives a tag-picking panel inside a given view. setTags() fills a TagSelector with one unchecked
 * TagItem per name, and check changes in the selector are mirrored into each item's selected flag.
 * getSelectedTags() collects the names still checked. Done and the selector's add button ask the
 * listener, through canHide() and canCancel(), before hiding, and show() and hide() report
 * visibility to it.
 */
package org.solrefen.mycpd.myactivities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagLayout;
import org.solrefen.mycpd.TagSelector;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.TagColorProvider;

public class TagPanel {
  private final TagPanelListener listener;
  TextView heading;
  private TagSelector tagLayout;
  private TagItem[] tags;
  Tag.TagKind group;
  private final View view;
  protected TagPanel(View view, TagPanelListener listener) {
    this.view = view;
    this.listener = listener;
    // The selector's add button is routed to onCancelled(), so it is gated by canCancel().
    tagLayout = new TagSelector((TagLayout) view.findViewById(R.id.tags),
        new TagSelector.SelectionListener() {
          @Override
          public void onAddClicked() {
            TagPanel.this.onCancelled();
          }

          // Items reach the selector only through setTags(), so each one is a TagItem.
          @Override
          public void onTagChanged(Tag item, boolean isChecked) {
            ((TagItem) item).setSelected(isChecked);
          }
        }, new TagColorProvider(view.getContext()));

    tagLayout.setEnabled(true);

    heading = (TextView) view.findViewById(R.id.select_tag_heading);
    Button done = (Button)view.findViewById(R.id.done_button);
    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDoneClicked();
      }
    });

  }
  private static TagItem[] createTags(Tag.TagKind tagKind, String[] tagNames) {
    TagItem[] tagItems = new TagItem[tagNames.length];
    for (int i = 0; i < tagNames.length; i++) {
      tagItems[i] = new TagItem(tagNames[i], tagKind);
    }
    return tagItems;
  }

  private void onDoneClicked() {
    if (listener.canHide(this)) {
      hide();
    }
  }

  private void onCancelled() {
    if (listener.canCancel(this)) {
      hide();
    }
  }
  public void setHeading(String txt) {
    // For example, "Topics" is shown as "TOPICS".
    heading.setText(txt.toUpperCase());
  }

  /**
   * Replaces any earlier items, so earlier selections are lost; the add button shows only when the
   * group reports isEnabled().
   */
  public void setTags(Tag.TagKind group, String[]tags, boolean singleselect) {
    this.tags = createTags(group, tags);
    this.group = group;
    tagLayout.setTagsAllChecked(this.tags, false);
    tagLayout.setAddVisible(group.isEnabled());
    tagLayout.setSingleSelect(singleselect);
  }

  /**
   * tags is null until setTags() runs, so calling this first throws NullPointerException; the
   * result keeps the order of the names given to setTags().
   */
  public String[] getSelectedTags() {
    List<String> ret = new ArrayList<String>();
    for (TagItem t : tags) {
      if (t.selected) {
        ret.add(t.getText());
      }
    }
    return ret.toArray(new String[ret.size()]);
  }
  public Tag.TagKind getGroup() {
    return group;
  }

  public void show() {
    view.requestFocus();
    view.setVisibility(View.VISIBLE);
    listener.onVisibilityChanged(true);
  }
  public void hide() {
    view.setVisibility(View.GONE);
    listener.onVisibilityChanged(false);
  }

  /**
   * Holds the selection state for one name; it is never locked.
   */
  private static class TagItem implements Tag {
    boolean selected;
    Tag.TagKind tagGroup;
    String name;
    public TagItem(String name, Tag.TagKind tagGroup) {
      this.name = name;
      this.tagGroup = tagGroup;
    }
    @Override
    public String getText() {
      return name;
    }
    @Override
    public boolean isLocked() {
      return false;
    }

    @Override
    public Tag.TagKind getKind() {
      return tagGroup;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }
  }
  public interface TagPanelListener {
    abstract void onVisibilityChanged(boolean visible);
    abstract boolean canHide(TagPanel panel);
    abstract boolean canCancel(TagPanel panel);
  }
}
