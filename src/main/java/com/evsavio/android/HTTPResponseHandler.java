package com.evsavio.android;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Handles the response of an HTTP request.
 */
public interface HTTPResponseHandler {
    /**
     * Reading the body may fail; the exception is declared rather than caught.
     */
    void handleResponse(HttpResponse response) throws IOException;
}
