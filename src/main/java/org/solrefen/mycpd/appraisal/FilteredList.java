package org.solrefen.mycpd.appraisal;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * Keeps the subset of source that matches filter and updates it item by item, keyed by id.
 */
public class FilteredList extends ReminderFilter implements ItemStore.ItemListener {

    private final ItemStore source;
    private Rule filter;

    public FilteredList(Handler handler,
                        ItemStore source,
                        Rule filter,
                        boolean follow,
                        ItemStore.Handle handle) {
        super(handler);
        this.source = source;
        // A null filter matches every item.
        this.filter =
                filter != null ? filter : new Rule() {
                    @Override
                    public boolean matches(ReminderData reminderData) {
                        return true;
                    }
                };
        // Copies the matching items at construction. If handle is cancelled partway through,
        // nothing is replaced.
        populate(handle);
        if (follow) {
            this.source.addWeakListener(this);
        }
    }

    private void populate(ItemStore.Handle handle) {

        synchronized (this) {
            List<ReminderData> items = new ArrayList<>();
            for (int i = 0; i < source.size(); i++) {
                if (handle != null && handle.isCancelled()) {
                    return;
                }
                ReminderData item = source.getItem(i);
                if (this.filter.matches(item)) {
                    items.add(item);
                }
            }
            replaceItems(items);
        }
    }

    /**
     * A matching item is added, or replaces the item with its id. An item that no longer
     * matches is dropped. Added, moved and changed events all take this path.
     */
    protected synchronized void updateItem(ReminderData addedItem) {
        ReminderData existingItem = getItemByName(addedItem.getId());
        boolean inList = existingItem != null;
        if (this.filter.matches(addedItem)) {
            if (inList) {
                replaceItem(existingItem, addedItem);
            } else {
                addItemAndNotify(addedItem);
            }
        } else {
            if (inList) {
                removeItemById(addedItem.getId());
            }
        }
    }

    @Override
    public synchronized void onItemAdded(ReminderData reminderData, int index) {
        updateItem(reminderData);
    }

    @Override
    public synchronized void onItemMoved(ReminderData reminderData, int fromIndex, int toIndex) {
        updateItem(reminderData);
    }

    @Override
    public synchronized void onItemRemoved(ReminderData reminderData, int index) {
        // A removed item is always removed if present, not re-tested against the filter.
        if (getItemByName(reminderData.getId()) != null) {
            removeItemById(reminderData.getId());
        }
    }

    @Override
    public synchronized void onItemChanged(ReminderData reminderData, int index) {
        updateItem(reminderData);
    }

}
