package org.solrefen.mycpd.rules.api;

/**
 * Store that also creates activities and reports the new activity's editor to an observer.
 */
public interface ObservableStore extends ItemStore {

    void create(Observer observer);

    interface Observer {

        void onFailed();

        void onCreated(ReminderEditor editor);
    }
}
