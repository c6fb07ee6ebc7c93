package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play services Tasks result, which no package registry serves. Written from
 * PictailBaseActivity (addOnCompleteListener, isSuccessful). The stand-ins that hand out a Task
 * (FirebaseRemoteConfig.fetch) do their work before returning it, so a task is complete from the
 * start; a listener added with an activity runs on the main thread after the call returns,
 * unless the activity has been destroyed by then.
 */
public class Task<TResult> {

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
