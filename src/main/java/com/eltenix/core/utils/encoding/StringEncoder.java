package com.eltenix.core.utils.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of the names and values that go to the back end.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    public static String encode(String value, String charset) {
        try {
            // Form encoding: a space becomes "+", not "%20".
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception, so callers need no try.
            throw new IllegalArgumentException(e);
        }
    }
}
