/*
 * Matches reminders that carry every tag in a set of wanted kind-and-text pairs. Wanted tags are
 * stored as private TypeEntry values, and matches looks for each one in the reminder's getTags
 * array. An empty set never matches.
 */
package org.solrefen.mycpd.rules;

import java.util.HashSet;
import java.util.Set;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.rules.api.Tag;

public class TypeRule implements Rule {

    /**
     * getTypes returns this set itself, so changes made by callers change the rule.
     */
    Set<Tag> types;

    public TypeRule() {
        types = new HashSet<>();
    }

    public TypeRule(String type, Tag.TagKind kind) {
        types = new HashSet<>();
        addType(type, kind);
    }

    public Set<Tag> getTypes() {
        return types;
    }

    public void addType(String type, Tag.TagKind kind) {
        types.add(new TypeEntry(type, kind));
    }

    @Override
    public boolean matches(ReminderData reminder) {
        if (types.size() == 0) {
            return false;
        }
        boolean match = true;
        Tag[] tags = reminder.getTags();
        // The loop goes on through every wanted tag even after one is missing; the result is false
        // if any one is missing.
        for (Tag typeKey : types) {
            if (!containsType(tags, typeKey)) {
                match = false;
            }
        }
        return match;
    }

    public boolean containsType(Tag[] tags, Tag typeKey) {
        boolean found = false;
        for (Tag tag : tags) {
            // equals is called on the reminder's tag, so that tag's own equals decides the
            // comparison, not the equals of TypeEntry.
            if (tag.equals(typeKey)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void removeType(String text, Tag.TagKind kind) {
        // Removal finds the stored entry because a new TypeEntry with the same kind and text is
        // equal to it and has the same hashCode.
        types.remove(new TypeEntry(text, kind));
    }

    private static class TypeEntry implements Tag {

        private final String text;

        private final TagKind kind;

        public TypeEntry(String text, TagKind kind) {
            this.text = text;
            this.kind = kind;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public TagKind getKind() {
            return kind;
        }

        @Override
        public boolean isLocked() {
            return false;
        }

        /**
         * Equality uses only kind and text, so isLocked plays no part.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            Tag other = (Tag) obj;
            return kind == other.getKind()
                    && text.equals(other.getText());
        }

        @Override
        public int hashCode() {
            // The hash is built from the text and the kind's hash, so entries with equal kind and
            // text give equal hashes.
            StringBuilder builder = new StringBuilder();
            builder.append("text:").append(text);
            builder.append(" type:").append(getKind().hashCode());
            return builder.toString().hashCode();
        }
    }
}
