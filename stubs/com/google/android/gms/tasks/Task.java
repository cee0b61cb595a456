// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): the result of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /**
     * Calls the listener at once when the task has finished, otherwise when it finishes.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
