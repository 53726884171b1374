/*
 * Lets an AsyncTask outlive the listener it reports to: a result that arrives while no listener is
 * registered is held and handed to the next listener registered. register, unregister and the
 * final onPostExecute and onProgressUpdate share the _listener and _result fields.
 */
package com.caltelor.assets.tasks;

import android.app.Activity;
import android.os.AsyncTask;

public abstract class ListenerAwareAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnCompleteListener<Progress, Result> {
        void onProgress(Progress... values);

        void onComplete(Result result);
    }

    private OnCompleteListener<Progress, Result> _listener = null;
    /**
     * Holds a finished result until register delivers it; a null result is never held, so it is
     * lost if no listener is attached.
     */
    private Result _result = null;

    public ListenerAwareAsyncTask(Activity activity, OnCompleteListener<Progress, Result> listener) {
        this();
        register(activity, listener);
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (_listener != null) {
            _listener.onComplete(result);
        } else {
            _result = result;
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        // Progress reported while no listener is attached is discarded, not held.
        if (_listener != null) {
            _listener.onProgress(values);
        }
    }

    public void register(Activity activity, OnCompleteListener<Progress, Result> listener) {
        _listener = listener;

        // Delivery is posted to the activity's UI thread and then clears _result, so a held result
        // is delivered only once.
        if (_result != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    _listener.onComplete(_result);
                    _result = null;
                }
            });
        }
    }

    public void unregister() {
        _listener = null;
    }

    private ListenerAwareAsyncTask() {
    }
}
