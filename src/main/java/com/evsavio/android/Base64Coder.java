package com.evsavio.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding for the API's Basic authorization header.
 */
public class Base64Coder {

    /**
     * NO_WRAP leaves out line breaks, which would split the header value.
     */
    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
