/*
 * Routes a lookup's background result to one of two callbacks on the main thread.
 */
package com.torlelin.lagumarawismerdump3;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. doInBackground returns the result, or an Integer error code
 * that goes to notifyError. A cancelled task reports nothing.
 */
public abstract class InfoLookupTask<P> extends AsyncTask<P, Void, Object> {
    private final InfoLookupCallback callback;

    protected InfoLookupTask(InfoLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any Integer result counts as an error, so a lookup cannot deliver an Integer as a real
        // result.
        if (result instanceof Integer) {
            callback.notifyError((Integer) result);
        } else {
            callback.notifyResult(result);
        }
    }
}
