/*
 * Two outcomes that InfoLookupTask chooses between by the result's type.
 */
package com.torlelin.lagumarawismerdump3;

/**
 * Receives the outcome of a {@link InfoLookupTask}: its result, or a negative error code.
 */
public interface InfoLookupCallback {
    void notifyResult(Object result);

    void notifyError(int errorId);
}
