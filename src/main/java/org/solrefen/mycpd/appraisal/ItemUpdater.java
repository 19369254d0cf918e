/*
 * Sets or clears the flagged state of one reminder through its editor and reports the result to a
 * listener. The Handler is created inside apply, so apply must run on a thread with a Looper. Both
 * outcomes are posted to that Handler, so the listener runs on the calling thread rather than the
 * editor's.
 */
package org.solrefen.mycpd.appraisal;

import android.os.Handler;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;

public class ItemUpdater {

    private final ReminderData item;
    private final ItemUpdateListener listener;

    public interface ItemUpdateListener {
        void onItemUpdated(ItemUpdater sender);

        void onItemUpdateFailed(ItemUpdater sender);
    }

    public ItemUpdater(ReminderData item, ItemUpdateListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * true marks the item flagged and false clears it; the item's edit and save calls decide when
     * the result arrives.
     */
    public void apply(final boolean flag) {
        final Handler handler = new Handler();

        item.edit(new ReminderData.ChangeListener() {
            @Override
            public void onEdit(final ReminderEditor editor) {
                editor.setFlagged(flag);
                editor.save(new ReminderEditor.ItemEditorListener() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemUpdated(ItemUpdater.this);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        // On failure the editor is released before the listener is told.
                        editor.release();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemUpdateFailed(ItemUpdater.this);
                            }
                        });
                    }
                });
            }
        });
    }
}
