/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services, which does not
 * run under Robolectric. The result of a call into Play services, delivered later to a callback.
 */
package com.google.android.gms.common.api;

/**
 * Only setResultCallback; the real class also offers await and cancel.
 */
public abstract class PendingResult<R extends Result> {
    /** The callback gets the result on the main looper. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
