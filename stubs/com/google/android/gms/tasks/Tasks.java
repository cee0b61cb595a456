// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): tasks that are already finished.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }

            @Override
            public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
                // Runs the listener at once on the caller's thread; Play services posts it to the
                // main thread even when the task is already complete.
                listener.onComplete(this);
                return this;
            }
        };
    }
}
