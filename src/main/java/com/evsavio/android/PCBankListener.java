package com.evsavio.android;

/**
 * A listener implemented by users of the bank to handle being informed of success/failure.
 */
public interface PCBankListener {
    /**
     * Implementations are told the bank's outcome through these two callbacks.
     */
    void onSuccess();
    void onCancel();
}
