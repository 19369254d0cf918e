/*
 * Holds two appraisal dates in memory, saves them through the sync store and turns the relevant
 * one into a localized status line. Each setter updates its field, starts a background write of
 * both dates as a JSON object of millisecond timestamps, then notifies registered listeners at
 * once, without waiting for the write. As a sync store listener the tracker marks its own file as
 * remotely dirty when it is created, and rereads it on add or save events. A successful reread
 * replaces both fields and notifies listeners again.
 */
package org.solrefen.mycpd.appraisal;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the next and last appraisal dates and stores them as JSON in "appraisal.txt" in the sync
 * store. The dates are reloaded whenever the store reports that file added or saved.
 */
public class AppraisalTracker implements SyncStore.Listener {

    /**
     * Item name used for every lookup, open and event filter here; data stored under any other
     * name would not be read or matched.
     */
    private static final String FILE_NAME = "appraisal.txt";

    /**
     * Called after a setter runs or after the file is parsed; the sender's getters then return the
     * current dates.
     */
    public interface AppraisalListener {
        void onAppraisalChanged(AppraisalTracker sender);
    }

    private final Context context;
    private final SyncStore fileStore;

    /**
     * Either date may be null, meaning unset; a null date is left out of the JSON and comes back
     * as null on load.
     */
    private Date nextAppraisal;
    private Date lastAppraisal;

    /**
     * Notified in registration order; a listener added twice is called twice, and remove drops one
     * registration.
     */
    private List<AppraisalListener> listeners = new ArrayList<>();

    /**
     * The same-day test runs first, so a date later today gives the today text rather than the
     * future one. A date after now gives the future text with the long date, and anything else
     * gives the past text.
     */
    private static String buildStatusText(Context context, Date apprDate, Date currentDate) {
        if (AppUtils.isSameDay(apprDate, currentDate)) {
            return context.getString(R.string.appraisal_today);
        } else if (apprDate != null && currentDate.before(apprDate)) {
            return context.getString(R.string.appraisal_in_future, AppUtils.formatLongDate(apprDate));
        } else {
            return context.getString(R.string.appraisal_in_past, AppUtils.formatLongDate(apprDate));
        }
    }

    /**
     * An unset date adds no key, so with both null the result is {}; next set to 1000 ms gives
     * {"next_appraisal":1000}.
     */
    private JSONObject buildJson() throws JSONException {
        JSONObject root = new JSONObject();
        if (nextAppraisal != null) {
            root.put("next_appraisal", nextAppraisal.getTime());
        }
        if (lastAppraisal != null) {
            root.put("last_appraisal", lastAppraisal.getTime());
        }
        return root;
    }

    /**
     * The listener is registered before the first load, so a later add or save of the file also
     * triggers a reload.
     */
    public AppraisalTracker(Context context, SyncStore fileStore) {
        this.context = context;
        this.fileStore = fileStore;
        fileStore.addListener(this);

        loadFromFile();
    }

    /**
     * Runs on a new thread under the tracker's monitor, so overlapping saves run one after
     * another. The JSON is built inside the lock from the fields as they are at that moment.
     */
    private void saveAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AppraisalTracker.this) {
                    MutableSyncItem item = null;
                    try {
                        boolean load = false;

                        String text = buildJson().toString();

                        // new items are opened, existing ones are checked out
                        SyncItem existing = fileStore.getItem(FILE_NAME);
                        // An item that does not exist yet is opened and committed with create(). An
                        // existing one is checked out and committed with save().
                        if (existing == null) {
                            item = fileStore.openItem(FILE_NAME);
                            load = true;
                        } else {
                            item = existing.checkout();
                        }
                        // getBytes uses the platform default charset, matching the new
                        // String(data) decode in loadFromFile.
                        item.setData(text.getBytes());

                        item.setLocalDeleted(false);
                        item.setLocalModified(true);
                        item.setLocalTimestamp(new Date());

                        if (load) {
                            item.create();
                        } else {
                            item.save();
                        }
                    } catch (JSONException e) {
                        // Failures are only printed; the in-memory dates keep the new values and
                        // listeners have already been told.
                        e.printStackTrace();
                    } catch (FileAlreadyExistsException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path; item is still null if the failure came before it was
                        // assigned, and then nothing is released.
                        if (item != null) item.release();
                    }
                }
            }
        });
        thread.start();
    }

    private void notifyListeners() {
        for (AppraisalListener listener : listeners) {
            listener.onAppraisalChanged(this);
        }
    }

    /**
     * If no item exists, the current dates are kept and listeners are not notified. Read errors
     * passed to onError are ignored.
     */
    private void loadFromFile() {
        SyncItem file = fileStore.getItem(FILE_NAME);
        if (file != null) {
            file.readData(new SyncItem.DataCallback() {
                @Override
                public void onError(SyncItem.DataError error) {

                }

                @Override
                public void onData(byte[] data) {
                    try {
                        String text = new String(data);
                        JSONObject root = new JSONObject(text);

                        {
                            // optLong returns -1 for a missing key, and -1 is read as unset. For
                            // example, {"next_appraisal":1000} sets next to Date(1000) and last to
                            // null.
                            long timeStamp = root.optLong("last_appraisal", -1);
                            if (timeStamp != -1) {
                                lastAppraisal = new Date(timeStamp);
                            } else {
                                lastAppraisal = null;
                            }
                        }

                        {
                            long timeStamp = root.optLong("next_appraisal", -1);
                            if (timeStamp != -1) {
                                nextAppraisal = new Date(timeStamp);
                            } else {
                                nextAppraisal = null;
                            }
                        }

                        // Reached after every successful parse, even when the dates did not
                        // change. A parse error throws before either field is assigned, so both
                        // stay as they were and no one is notified.
                        notifyListeners();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public Date getNextAppraisal() {
        return nextAppraisal;
    }

    /**
     * Listeners hear the new value before the background write finishes. If the store later
     * reports the save, onItemSaved rereads the file and they are notified again.
     */
    public void setNextAppraisal(Date nextAppraisal) {
        this.nextAppraisal = nextAppraisal;
        saveAsync();
        notifyListeners();
    }

    public void addListener(AppraisalListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onItemCreating(MutableSyncItem item) {
        if (FILE_NAME.equals(item.getName())) {
            item.setRemoteDirty(true);
        }
    }

    public Date getLastAppraisal() {
        return lastAppraisal;
    }

    @Override
    public void onItemAdded(String name) {
        if (FILE_NAME.equals(name)) {
            loadFromFile();
        }
    }

    public void setLastAppraisal(Date lastAppraisal) {
        this.lastAppraisal = lastAppraisal;
        saveAsync();
        notifyListeners();
    }

    public void removeListener(AppraisalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Prefers the next appraisal and falls back to the last, returning null when neither is set.
     * For example, with next unset and last set to yesterday, the result is the past text with
     * yesterday's long date.
     */
    public String getStatusText() {
        Date currentDate = new Date();

        Date targetDate = null;
        if (nextAppraisal != null) {
            targetDate = nextAppraisal;
        } else if (lastAppraisal != null) {
            targetDate = lastAppraisal;
        }

        if (targetDate != null) {
            return buildStatusText(context, targetDate, currentDate);
        } else {
            return null;
        }
    }

    @Override
    public void onItemSaved(String name) {
        if (FILE_NAME.equals(name)) {
            loadFromFile();
        }
    }
}
