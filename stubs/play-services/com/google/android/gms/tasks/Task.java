// Stands in for Google Play services (tasks): a task that is already complete.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        if (error != null) throw new RuntimeException(error);
        return result;
    }

    // Listeners run on the main thread.
    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
