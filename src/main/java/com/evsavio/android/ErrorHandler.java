package com.evsavio.android;

/**
 * Handles an error raised while connecting to the EvsaVio API.
 */
public interface ErrorHandler {
    /**
     * May run off the UI thread; EvsaVio's handler posts its work there.
     */
    void handleError(Exception e);
}
