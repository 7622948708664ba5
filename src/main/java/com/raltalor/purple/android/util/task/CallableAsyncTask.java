package com.raltalor.purple.android.util.task;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * An {@link AsyncTask} that runs {@link #call()} in the background and hands its result to
 * {@link #onSuccess} or its exception to {@link #onError} on the main thread. A cancelled task
 * calls neither.
 *
 * @param <P> the type of the parameters given to execute
 * @param <R> the type of the result
 */
public abstract class CallableAsyncTask<P, R> extends AsyncTask<P, Void, R> implements Callable<R> {

    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception error;

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return call();
        } catch (Exception e) {
            // The null result is never handed on: onPostExecute sees the error and calls onError
            // instead.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        // A call that returns null still counts as success; only error decides which callback
        // runs.
        if (error != null) {
            onError(error);
        } else {
            onSuccess(result);
        }
    }

    protected void onSuccess(R result) {
    }

    protected void onError(Exception exception) {
    }
}
