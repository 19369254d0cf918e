package org.solrefen.mycpd.appraisal;

import android.content.Context;

import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * Store that delegates to a local {@link ReminderFilter} and applies the changes reported
 * by an {@link ActivityResolver}: an item for which {@link ReminderData#isDeleted()} is true
 * is removed, any other item is added or replaces the local copy with the same id.
 */
public class ActivityManager implements ObservableStore, ActivityResolver.ResolveListener {

    /**
     * Reads, queries and item listeners all go to db. observe goes to the resolver instead.
     */
    private final ReminderFilter db;
    private final ActivityResolver source;

    public ActivityManager(Context context, ActivityResolver source) {
        db = new ReminderFilter(context);
        this.source = source;
        this.source.addListener(this);
    }

    @Override
    public int size() {
        return db.size();
    }

    @Override
    public ReminderData getItem(int index) {
        return db.getItem(index);
    }

    @Override
    public ReminderData getItemByName(String title) {
        return db.getItemByName(title);
    }

    @Override
    public ItemStore.Handle query(Rule ruleIn, ItemStore.Callback callback) {
        return db.query(ruleIn, callback);
    }

    @Override
    public ItemStore.Handle query(Rule ruleIn, boolean follow, ItemStore.Callback callback) {
        return db.query(ruleIn, follow, callback);
    }

    /**
     * The id is the key on both paths, so two items with the same id are treated as one.
     */
    @Override
    public void onChanged(ReminderData updated) {
        if (updated.isDeleted()) {
            db.removeItemById(updated.getId());
        } else {
            ReminderData local = db.getItemByName(updated.getId());
            if (local == null) {
                db.addItemAndNotify(updated);
            } else {
                db.replaceItem(local, updated);
            }
        }
    }

    @Override
    public void create(Observer observer) {
        // The resolver creates the activity and reports to the observer, while item listeners are
        // registered on db.
        source.createActivity(observer);
    }

    @Override
    public void addListener(ItemStore.ItemListener listener) {
        db.addListener(listener);
    }

    @Override
    public void addWeakListener(ItemStore.ItemListener listener) {
        db.addWeakListener(listener);
    }

    @Override
    public void removeListener(ItemStore.ItemListener listener) {
        db.removeListener(listener);
    }
}
