/*
 * Callback that hands a chosen activity template and its analytics source to the caller.
 */
package org.solrefen.mycpd.dialogs;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.models.ActivityTemplate;

public interface TopicChoiceListener {
    void onTopicChosen(ActivityTemplate template, Analytics.NewActivityEvent.ActivitySource source);
}
