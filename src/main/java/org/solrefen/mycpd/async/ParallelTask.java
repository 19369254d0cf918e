package org.solrefen.mycpd.async;

import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask subclass for tasks that take no input, started with executeCompat().
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public final AsyncTask<Params, Progress, Result> executeCompat(Params... params) {
        // From Honeycomb on, execute() runs all AsyncTasks one at a time on a shared thread. The
        // thread pool lets this task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else {
            return super.execute(params);
        }
    }
}
