/*
 * Parses a URL query into a Bundle, reads a whole stream into a UTF-8 string, and reads an Android
 * system property by reflection; the three helpers share no state.
 */
package com.evsavio.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Small helpers shared by the SDK.
 */
public class Util {

    /**
     * Parses the query of a URL into a bundle of its decoded name/value pairs.
     */
    public static Bundle parseUrl(String url) {
        Bundle pairs = new Bundle();
        // A URL with no '?' gives an empty bundle.
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return pairs;
        }
        for (String pair : url.substring(queryStart + 1).split("&")) {
            int split = pair.indexOf('=');
            try {
                // For "?a=1&b&&=c" this gives a="1", b="" and a key "=c" with "". A pair whose '='
                // comes first takes the else branch, empty pairs are skipped, and a repeated name
                // keeps its last value.
                if (split > 0) {
                    pairs.putString(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
                            URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                } else if (pair.length() > 0) {
                    pairs.putString(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // throw.
                throw new IllegalStateException(e);
            }
        }
        return pairs;
    }

    public static String inputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read gives -1 only at end of stream; the stream is left open for the caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding waits until all bytes are in, so a multi-byte character split across two reads
        // is not broken.
        return out.toString("UTF-8");
    }

    /**
     * Returns the Android system property, or null when it is unset or can't be read.
     */
    public static String getSystemProperty(String name) {
        try {
            // android.os.SystemProperties is not in the public SDK, so it is reached by
            // reflection. Any failure, such as the class or method being absent, gives null.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class).invoke(null, name);
            // An empty value counts as unset.
            return (value == null || value.length() == 0) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
