/*
 * Serves as the base class for the app's network tasks: an AsyncTask that takes and returns
 * Bundles and relays each lifecycle step to an optional TaskCallbacks listener. A second
 * TaskHidden listener is told when the task ends. Subclasses build on the empty Bundle returned by
 * doInBackground here, and call super in the hooks they override so the relays still happen. The
 * main listener can be detached with removeCallback and another attached with setCallback while
 * the task is running.
 */
package com.synera.cards.merchant.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

public class MyAsyncTask extends AsyncTask<Bundle, Bundle, Bundle> {
    /**
     * True while a TaskCallbacks is attached; the constructor, removeCallback and setCallback keep
     * it in step with mCallback.
     */
    protected Boolean flag = false;
    protected Context mContext;
    protected TaskCallbacks mCallback;
    protected TaskHidden hCallback;

    public MyAsyncTask(Context context, TaskCallbacks taskCallback) {
        mContext = context;
        mCallback = taskCallback;
        if(mCallback!=null)
            flag = true;

        hCallback = null;
    }

    public void setHiddenCallback(TaskHidden callback){
        hCallback = callback;
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        return new Bundle();
    }

    @Override
    protected void onPreExecute() {
        // overide this on subclass
        if (this.mCallback != null) {
            mCallback.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Bundle... values) {
        // overide this on subclass
        if (this.mCallback != null) {
            // Only the first Bundle passed to publishProgress is forwarded.
            mCallback.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // overide this on subclass
        if(hCallback!=null){
            hCallback.onTaskFinished();
        }

        if (this.mCallback != null) {
            mCallback.onPostExecute(result);
        }

    }

    @Override
    protected void onCancelled() {
        if (this.mCallback != null) {
            mCallback.onCancelled();
        }
        if(hCallback!=null){
            hCallback.onTaskFinished();
        }
    }

    /**
     * After this call, later lifecycle steps reach no TaskCallbacks until setCallback is called;
     * the notify wakes any thread waiting on the current flag object.
     */
    public void removeCallback() {

        mCallback = null;

        flag = false;

        synchronized (flag) {
            flag.notify();
        }
    }

    /**
     * newCallback must not be null, because the method synchronizes on it; onAttatchAgain runs
     * before any waiting thread is notified.
     */
    public void setCallback(TaskCallbacks newCallback) {

        flag = true;

        mCallback = newCallback;

        synchronized (mCallback) {
            mCallback.onAttatchAgain();
            mCallback.notify();
        }

        synchronized (flag) {
            flag.notify();
        }

    }

    public interface TaskCallbacks {
        void onAttatchAgain();
        void onPreExecute();
        void onProgressUpdate(Bundle data_pack);
        void onPostExecute(Bundle result);
        void onCancelled();
        void onAllFinished();
    }

    public interface TaskHidden {
        void onTaskFinished();
    }
}
