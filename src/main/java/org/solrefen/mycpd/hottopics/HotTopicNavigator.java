/*
 * Opens a hot topic in one of two ways: in HotTopicDetailActivity with the topic as a parcelable
 * extra, or through a view intent for the app's hot-topic URI built from the topic id.
 */
package org.solrefen.mycpd.hottopics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.solrefen.mycpd.models.hottopics.HotTopic;

public class HotTopicNavigator {
    private boolean openInOwnScreen;

    public void open(Context context, HotTopic topic) {
        Intent intent;
        if (openInOwnScreen) {
            intent = new Intent(context, HotTopicDetailActivity.class);
            intent.putExtra("hot_topic_extra", topic);
        } else {
            Uri url = Uri.parse("mycpd://hotTopicID/" + topic.id);
            intent = new Intent(Intent.ACTION_VIEW, url);
        }
        context.startActivity(intent);
    }

    public void setOpenInOwnScreen(boolean openInOwnScreen) {
        this.openInOwnScreen = openInOwnScreen;
    }
}
