package com.torlelin.lagumarawismerdump3;

/**
 * Receives the outcome of a {@link CacheLoadTask}: its result, or a negative error code.
 */
public interface FileInfoLoader {
    void notifyResult(Object result);

    void notifyError(int errorId);
}
