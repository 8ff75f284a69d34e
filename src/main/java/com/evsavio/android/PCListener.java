package com.evsavio.android;

/**
 * A listener implemented by users of the SDK to be told of token count changes and of failures to
 * reach the EvsaVio API.
 */
public interface PCListener {
    /**
     * EvsaVio.submit calls both on the UI thread.
     */
    void onCurrencyUpdate();
    void onConnectionFailure();
}
