/*
 * Decodes Base64 text with Android's default flags; text that is not valid Base64 makes
 * Base64.decode throw IllegalArgumentException.
 */
package com.taltetix.utils.codec;

import android.util.Base64;

/**
 * A task's comment texts travel Base64-encoded: decode gives back their UTF-8 bytes ("" gives none).
 */
public class TextDecoder {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
