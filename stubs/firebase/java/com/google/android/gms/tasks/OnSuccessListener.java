/*
 * Stand-in for Play services' OnSuccessListener, written from the app's calls; not the vendor's code.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
