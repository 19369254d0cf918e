package org.solrefen.mycpd.rules.api;

/**
 * Store that also reports reminder edits through an observer.
 */
public interface ObservableStore extends ItemStore {

    void onChanged(Observer observer);

    interface Observer {

        void onStart();

        void onUpdate(ReminderEditor editor);
    }
}
