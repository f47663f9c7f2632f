// Stand-in for the ad protocol's text encoding library: it can't be had here. Text is encoded as
// Base64 of its UTF-8 bytes; decoding bad input gives null.
package com.sm.avid.decode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AvidDecode {

    public static String encodeTextForString(String text, String key) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeTextForString(String text, String key) {
        try {
            return text == null ? null : new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
