/*
 * Lists tag names for each kind and creates tags; create returns the appraisal Tag, while kinds
 * come from this package's Tag.
 */
package org.solrefen.mycpd.rules.api;

import java.util.Date;
import java.util.List;

import org.solrefen.mycpd.appraisal.Tag;

public interface ReminderFactory {

    List<String> getTagNames(org.solrefen.mycpd.rules.api.Tag.TagKind kind);

    Tag create(String message, org.solrefen.mycpd.rules.api.Tag.TagKind kind, Date date);
}
