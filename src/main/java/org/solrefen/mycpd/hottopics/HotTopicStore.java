/*
 * Keeps one shared in-memory copy of the hot topics list and of the topic ids the user has read,
 * both backed by the default shared preferences. getInstance builds the store on first use and
 * loads both lists from preferences. refresh fetches raw JSON from the API, saves it under the
 * same preference key, reparses it, and sends a local "hot_topics_updated" broadcast whether or
 * not the fetch worked. Parsing drops malformed entries instead of failing, so callers get a
 * possibly empty array sorted newest first. markRead adds an id and writes the set back straight
 * away.
 */
package org.solrefen.mycpd.hottopics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.models.hottopics.HotTopic;
import org.solrefen.mycpd.models.hottopics.Link;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotTopicStore {
    /**
     * Single store for the process, created lazily by getInstance.
     */
    private static HotTopicStore instance;

    Context context;
    HotTopic[] topics;
    /**
     * Ids passed to markRead, persisted under "read_hot_topics" and reloaded when the store is
     * created.
     */
    Set<String> readTopicIds;
    /**
     * True from the moment refresh starts a fetch until either callback runs; a second refresh
     * call while it is set does nothing.
     */
    private boolean refreshing;

    private HotTopicStore(Context context) {
        this.context = context;
    }

    public static HotTopicStore getInstance(Context context) {
        // Only the first caller's context is kept, and later arguments are ignored. Both loads run
        // before the instance is returned, so topics and readTopicIds are set before any caller
        // can use them.
        if (instance == null) {
            instance = new HotTopicStore(context);
            instance.loadStoredTopics();
            instance.loadReadTopics();
        }
        return instance;
    }

    private void loadStoredTopics() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        // The default has the same shape the server sends, so a first run parses to zero topics
        // instead of falling into the error path.
        String jsonString = prefs.getString("stored_hot_topics", "{\"hotTopics\": []}");
        topics = parseTopics(jsonString);
    }

    private HotTopic[] parseTopics(String jsonString) {
        // If the text is not a JSON object with a "hotTopics" array, this empty array is what gets
        // returned.
        HotTopic[] topics = new HotTopic[0];
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray hotTopics = json.getJSONArray("hotTopics");
            topics = new HotTopic[hotTopics.length()];
            for (int i = 0; i < topics.length; i++) {
                // Each topic has its own try, so one bad entry only nulls its own slot. For
                // example, three entries where the second lacks "shareUrl" give two topics. A
                // missing "activityTemplate" object also drops the topic, but fields missing
                // inside that object do not.
                try {
                    JSONObject topic = (JSONObject) hotTopics.get(i);
                    topics[i] = new HotTopic();
                    topics[i].id = topic.getString("id");
                    topics[i].title = topic.getString("title");
                    topics[i].text = topic.getString("text");
                    topics[i].date = AppUtils.parseIsoDate(topic.getString("date"));
                    topics[i].shareText = topic.getString("shareText");
                    topics[i].shareUrl = topic.getString("shareUrl");
                    topics[i].links = parseLinks(topic.getJSONArray("links"));
                    topics[i].activityTemplate = parseActivityTemplate(topic.getJSONObject("activityTemplate"));
                } catch (JSONException e) {
                    // A topic with a missing field is left out.
                    topics[i] = null;
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        // Removes the slots nulled above before sorting, so the comparator never sees null.
        topics = AppUtils.withoutNulls(topics);

        // Newest-first order is what makes getFirstUnread pick the most recent unread topic.
        Arrays.sort(topics, HotTopic.HotTopicReverseDateComparator);
        return topics;
    }

    private Link[] parseLinks(JSONArray links) {
        Link[] linkArray = new Link[0];
        try {
            linkArray = new Link[links.length()];
            // Uses the same scheme as topics: a link missing "text" or "url" is nulled and then
            // removed, and the other links are kept.
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = (JSONObject) links.get(i);
                try {
                    linkArray[i] = new Link();
                    linkArray[i].text = link.getString("text");
                    linkArray[i].url = link.getString("url");
                } catch (JSONException e) {
                    // A link with a missing field is left out.
                    linkArray[i] = null;
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
        return AppUtils.withoutNulls(linkArray);
    }

    private ActivityTemplate parseActivityTemplate(JSONObject json) {
        ActivityTemplate template = new ActivityTemplate();
        // Unlike topics and links, a missing key here does not discard the template. Fields read
        // before the failing key keep their values, and the rest stay at their defaults.
        try {
            template.title = json.getString("title");
            template.type = json.getString("type");
            JSONArray domains = json.getJSONArray("domains");
            template.domains = new String[domains.length()];
            for (int i = 0; i < template.domains.length; i++) {
                template.domains[i] = domains.getString(i);
            }
        } catch (JSONException e) {
            // do nothing
        }
        return template;
    }

    private void broadcastUpdate() {
        // Sent after every refresh outcome, so listeners can stop showing progress even when the
        // topics did not change.
        Intent intent = new Intent("hot_topics_updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isRead(String topicId) {
        return readTopicIds.contains(topicId);
    }

    // Returns an array of topics, most recent first
    public HotTopic[] getTopics() {
        return topics;
    }

    /**
     * Scans in newest-first order. For example, with topics [C, B, A] and only C read, it returns
     * B. With all three read it falls back to C, and with no topics it returns null.
     */
    public HotTopic getFirstUnread() {
        for (int i = 0; i < topics.length; i++) {
            if (!readTopicIds.contains(topics[i].id))  {
                return topics[i];
            }
        }
        if (topics.length > 0) {
            return topics[0];
        }
        return null;
    }

    private void loadReadTopics() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        // Copy, since the set returned by SharedPreferences must not be modified
        readTopicIds = new HashSet<String>(prefs.getStringSet("read_hot_topics", new HashSet<String>()));
    }

    private void saveReadTopics() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes in the background, but the in-memory set is already updated, so isRead sees
        // the change at once.
        editor.putStringSet("read_hot_topics", readTopicIds);
        editor.apply();
    }

    public void markRead(String topicId) {
        readTopicIds.add(topicId);
        saveReadTopics();
    }

    // Refreshes topics from the server
    public void refresh() {
        // Ignore refresh request if we're already refreshing
        if (refreshing) {
            return;
        }
        refreshing = true;
        final SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        ApiClient.getInstance(context).fetchHotTopics(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                refreshing = false;
                // The raw response is stored before parsing, so a fresh process starts from
                // exactly the same text.
                prefs.edit().putString("stored_hot_topics", result).apply();
                topics = parseTopics(result);
                broadcastUpdate();
            }

            @Override
            public void onError(ApiException.ErrorType error) {
                // On error the topics loaded earlier are kept unchanged.
                refreshing = false;
                broadcastUpdate();
            }
        });
    }

    public boolean isRefreshing() {
        return refreshing;
    }
}
