/*
 * Runs StatusFiles.collectStatuses on a background thread and hands the result to a listener on
 * the main thread. The StatusFiles is built in onPreExecute from the weakly held context, before
 * doInBackground needs it. The listener should be set before execution, and a null result is
 * passed on unchanged.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class StatusLoadTask extends AsyncTask<Void, Void, File[]> {
    private StatusFiles statusFiles;
    private OnStatusesLoadedListener listener;
    private WeakReference<Context> contextRef;

    interface OnStatusesLoadedListener {
        void onStatusesLoaded(File[] files);
    }

    public StatusLoadTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected File[] doInBackground(Void... voids) {
        return statusFiles.collectStatuses();
    }

    @Override
    protected void onPostExecute(File[] files) {
        if (this.listener != null) listener.onStatusesLoaded(files);
    }

    public void setListener(OnStatusesLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.statusFiles = new StatusFiles(contextRef.get());
    }
}
