/*
 * Lists hot topics for a list view and colors each row by whether its topic id is marked read in
 * the HotTopicStore. setTopics replaces the array, and select marks a row read; both trigger a
 * redraw through notifyDataSetChanged. Row colors are resolved once in the constructor, and rows
 * are recycled through a ViewHolder kept in each view's tag.
 */
package org.solrefen.mycpd.hottopics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.utils.AppUtils;

public class HotTopicAdapter extends BaseAdapter {
    private HotTopic[] topics;
    private Context context;
    private int selectedPosition;

    private int linkBackgroundColor;
    private int unreadBackgroundColor;
    private int textColor;
    private int linkTextColor;
    private int whiteColor;

    private HotTopicStore readStore;

    public HotTopicAdapter(Context context) {
        this.context = context;
        linkBackgroundColor = context.getResources().getColor(R.color.hot_topic_link_bg);
        unreadBackgroundColor = context.getResources().getColor(R.color.hot_topic_unread_bg);
        textColor = context.getResources().getColor(R.color.dark_text);
        linkTextColor = context.getResources().getColor(R.color.dark_blue_text);
        whiteColor = context.getResources().getColor(android.R.color.white);

        readStore = HotTopicStore.getInstance(context.getApplicationContext());
    }

    private boolean isRead(int position) {
        return readStore.isRead(topics[position].id);
    }

    private void markRead(int position) {
        readStore.markRead(topics[position].id);
    }

    /**
     * Compares by reference, so it finds only the same instance, not an equal copy, and returns -1
     * when the topic is absent. setTopics must have been called first.
     */
    public int indexOf(HotTopic topic) {
        for (int i = 0; i < topics.length; i++) {
            if (topic == topics[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by id and keeps scanning, so with duplicate ids the last match wins. Returns null
     * when nothing matches or when no topics are set.
     */
    public HotTopic findById(String id) {
        HotTopic target = null;
        if (topics != null) {
            for (HotTopic topic : topics) {
                if (topic.id.equals(id)) {
                    target = topic;
                }
            }
        }
        return target;
    }
    /**
     * Selecting a row also marks its topic read, so on redraw its colors switch to the read
     * scheme.
     */
    public void select(int position) {
        this.selectedPosition = position;
        markRead(selectedPosition);
        notifyDataSetChanged();
    }

    public void setTopics(HotTopic[] topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return topics == null ? 0 : topics.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns null for an index at or past the end instead of throwing.
        return (topics == null || i >= topics.length) ? null : topics[i];
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a newly inflated row gets a holder; recycled rows reuse the tag set here.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.hot_topic_list_item, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.container = (ViewGroup) view;
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        }
        boolean selected = isRead(i);

        boolean cab = selectedPosition == i;
        ViewHolder holder = (ViewHolder) view.getTag();
        // Read rows get the link background, a dark date and a blue title; unread rows get the
        // unread background with white text.
        holder.container.setBackgroundColor(selected ? linkBackgroundColor : unreadBackgroundColor);
        holder.dateView.setTextColor(selected ? textColor : whiteColor);
        holder.titleView.setTextColor(selected ? linkTextColor : whiteColor);

        holder.dateView.setText(AppUtils.formatLongDate(topics[i].date));
        holder.titleView.setText(topics[i].title);

        return view;
    }

    class ViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public TextView dateView;
    }

}
