package org.solrefen.mycpd.async;

import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask subclass for tasks that take no input and return nothing, started with
 * executeCompat().
 */
public abstract class ParallelTask extends AsyncTask<Void, Void, Void> {
    public final AsyncTask<Void, Void, Void> executeCompat() {
        // From Honeycomb on, execute() runs all AsyncTasks one at a time on a shared thread. The
        // thread pool lets this task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            return super.execute();
        }
    }
}
