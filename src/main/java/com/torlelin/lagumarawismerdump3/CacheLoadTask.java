package com.torlelin.lagumarawismerdump3;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. doInBackground returns the result, or an Integer error code
 * that goes to notifyError. A cancelled task reports nothing.
 */
public abstract class CacheLoadTask<P> extends AsyncTask<P, Void, Object> {
    private final FileInfoLoader loader;

    protected CacheLoadTask(FileInfoLoader loader) {
        this.loader = loader;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Integer) {
            loader.notifyError((Integer) result);
        } else {
            loader.notifyResult(result);
        }
    }
}
