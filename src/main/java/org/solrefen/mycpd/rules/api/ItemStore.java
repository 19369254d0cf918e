/*
 * Indexed store of reminders that can be filtered with a Rule. A query hands its result to a
 * callback as another ItemStore and returns a Handle that can cancel it. Listeners are told of
 * additions, removals, moves and changes, by index.
 */
package org.solrefen.mycpd.rules.api;

public interface ItemStore {

    int size();

    ReminderData getItem(int position);

    ReminderData getItemByName(String id);

    Handle query(Rule filter, Callback cb);

    /**
     * With follow set, the result keeps following this store's changes.
     */
    Handle query(Rule filter, boolean follow, Callback callback);

    void addListener(ItemListener listener);

    void addWeakListener(ItemListener listener);

    void removeListener(ItemListener listener);

    interface Handle {

        void cancel();

        boolean isCancelled();
    }

    interface ItemListener {
        void onItemAdded(ReminderData data, int index);

        void onItemRemoved(ReminderData data, int index);

        void onItemMoved(ReminderData data, int from, int to);

        void onItemChanged(ReminderData data, int index);
    }

    interface Callback {
        void onResult(ItemStore store);
    }
}
