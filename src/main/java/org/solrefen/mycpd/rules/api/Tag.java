/*
 * A tag is named by its text and kind and has a locked state. TagKind gives each kind an enabled
 * flag and a label, and fromLabel maps a label back to its kind.
 */
package org.solrefen.mycpd.rules.api;

import java.util.HashMap;
import java.util.Map;

public interface Tag {

    String getText();

    TagKind getKind();

    boolean isLocked();

    enum TagKind {
        CPDType     (true,"activity_type"),
        Domain      (false,"domain"),
        Objective   (true,"pdp_objective"),
        Custom      (true,"custom");

        /**
         * Filled once in the static block from the label of each constant; fromLabel returns null
         * for a label that is not there.
         */
        private static Map<String, TagKind> BY_LABEL = new HashMap<>();

        static {
            for (TagKind e : values()) {
                BY_LABEL.put(e.getLabel(), e);
            }
        }

        private final boolean enabled;

        private final String label;

        TagKind(boolean enabled, String label) {
            this.enabled = enabled;
            this.label = label;
        }

        public static TagKind fromLabel(String label) {
            return BY_LABEL.get(label);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getLabel() {
            return label;
        }
    }
}
