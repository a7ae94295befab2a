/*
 * Each execute call runs one background job on a cached thread pool that every task shares, then
 * hands the outcome back to the main looper. The public status field moves from PENDING to RUNNING
 * to FINISHED. It is volatile because both the worker thread and the UI thread touch it.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import com.wellaren.helper.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the UI thread between onPreExecute, on the calling thread, and
 * onPostExecute with its result on the UI thread. A doInBackground that throws ends in
 * onCancelled instead.
 */
public abstract class BackgroundTask {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        // Status is set before onPreExecute, so that callback already sees RUNNING.
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler ui = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = doInBackground();
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                            // FINISHED is set only after the callback returns, so onPostExecute
                            // and onCancelled still see RUNNING. A caller polling for FINISHED
                            // therefore knows the callback has already run.
                            status = TaskStatus.FINISHED;
                        }
                    });
                } catch (final Exception e) {
                    ErrorLogger.log(e);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            onCancelled();
                            status = TaskStatus.FINISHED;
                        }
                    });
                }
            }
        });
    }
}
