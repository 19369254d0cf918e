package org.solrefen.mycpd.appraisal;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solrefen.mycpd.rules.OrRule;
import org.solrefen.mycpd.rules.TypeRule;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.rules.api.Tag;

/**
 * Walks the activities that match filter one at a time. Each activity is checked out for editing,
 * process edits it, and finish moves on to the next. A finish with succeeded false adds the
 * current item to failed, which is handed over in onFinished.
 */
public abstract class ActivityLoader {

    private List<ReminderData> failed = new ArrayList<ReminderData>();
    private Context context;
    private LoaderListener listener;

    ItemStore activities;
    Rule filter;
    /**
     * -1 means no item is loaded yet. advance increments before it reads, so the first item is
     * index 0.
     */
    int index = -1;

    public interface LoaderListener {

        public void onPrepare(ActivityLoader loader);
        public void onFinished(ActivityLoader loader, int index, List<ReminderData> failed);
        public void onItemChanged(ActivityLoader loader, ReminderData activity, int index, int total);
        public void onListReady(ActivityLoader loader);
        public void onNext(ActivityLoader loader);

    }

    public interface ResultCallback {
        void onResult(boolean succeeded, boolean release);
    }

    public ActivityLoader(Context context, Rule filter, LoaderListener listener) {

        this.context = context.getApplicationContext();
        this.filter = filter;
        this.listener = listener;
    }

    public void start() {

        // Handler() with no argument binds to the calling thread's Looper, so start must be called
        // on a thread that has one. The work runs after the current message.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listener.onPrepare(ActivityLoader.this);
                // onListReady fires when the query result arrives. Iteration starts only when
                // resume is called.
                CpdManager.getInstance(context).getActivities().query(filter, false,
                        new ItemStore.Callback() {
                    @Override
                    public void onResult(ItemStore result) {
                        activities = result;
                        listener.onListReady(ActivityLoader.this);
                    }
                });
            }
        });
    }

    /**
     * Work on an activity starts only when it reports a change through its listener, not when it
     * is loaded.
     */
    public void loadActivity(final ReminderData activity) {
        activity.edit(new ReminderData.ChangeListener() {
            @Override
            public void onEdit(final ReminderEditor editor) {
                process(editor, new ResultCallback() {
                    @Override
                    public void onResult(boolean succeeded, boolean release) {
                    finish(editor, succeeded, release);
                    }
                });
            }
        });
    }

    public abstract void process(ReminderEditor editor, ResultCallback callback);

    /**
     * failed receives the source item at index, not the editor. Every call advances index by one.
     */
    public void finish(ReminderEditor editor, boolean succeeded, boolean release) {
        if (!succeeded) {
            failed.add(activities.getItem(index));
        }
        if (release) {
            editor.release();
        }
        listener.onItemChanged(this, editor, index, activities.size());
        advance();
    }

    /**
     * Throws until the query started by start has returned.
     */
    public void resume() {
        if (activities == null) {
            throw new IllegalStateException("Not prepared");
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listener.onNext(ActivityLoader.this);
                advance();
            }
        });
    }

    public ItemStore getActivityList() {
        return activities;
    }

    /**
     * Once index passes the last item, onFinished reports the final index, which equals the size,
     * together with failed. Example: 3 items end with index 3.
     */
    public void advance() {

        index++;
        if (activities.size() > index) {
            loadActivity(activities.getItem(index));
        } else {
            listener.onFinished(this, index, failed);
        }
    }

    /**
     * The filter matches an activity that carries any of the given tags. process then applies each
     * tag by kind: CPDType clears the CPD type only when it is that type, and Custom, Domain and
     * Objective remove the tag. Kinds not listed in the switch are ignored.
     */
    public static ActivityLoader forTypes(Context context, final Set<Tag> types,
                                          LoaderListener listener) {

        OrRule filter = new OrRule();

        for (Tag tag : types) {
            filter.addRule(new TypeRule(tag.getText(), tag.getKind()));
        }

        return new ActivityLoader(context, filter, listener) {
            @Override
            public void process(final ReminderEditor editor, final ResultCallback callback) {
                for (Tag next : types) {
                    switch (next.getKind()) {
                        case CPDType:
                            if (editor.getCpdType().equals(next)) {
                                editor.setCpdType(null);
                            }
                            break;
                        case Custom:
                            editor.removeCustomTag(next);
                            break;
                        case Domain:
                            editor.removeDomain(next);
                            break;
                        case Objective:
                            editor.removeObjective(next);
                            break;
                    }
                }
                // A saved activity was released by the save. A failed one is released by finish.
                editor.save(new ReminderEditor.ItemEditorListener() {
                    @Override
                    public void onSuccess() {
                        callback.onResult(true, false);
                    }

                    @Override
                    public void onFailure() {
                        callback.onResult(false, true);
                    }
                });
            }

        };
    }

    /**
     * Leaves tags alone and deletes each activity, with the same results as forTypes.
     */
    public static ActivityLoader forFilter(Context context, final Rule filter,
                                          LoaderListener listener) {

        return new ActivityLoader(context, filter, listener) {
            @Override
            public void process(final ReminderEditor editor, final ResultCallback callback) {

                editor.delete(new ReminderEditor.ProgressListener() {
                    @Override
                    public void onSuccess() {
                        callback.onResult(true, false);
                    }

                    @Override
                    public void onFailure() {
                        callback.onResult(false, true);
                    }
                });
            }

        };
    }

}
