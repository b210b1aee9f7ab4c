/*
 * Stand-in for Play services' Task, written from the app's calls; not the vendor's code.
 * Holds a ready result and hands it to the success listener at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
