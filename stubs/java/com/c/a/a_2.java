// Stand-in for the utility library's Base64 helper (obfuscated name a_2): bytes to Base64 text.
package com.c.a;

import android.util.Base64;

public class a_2 {
    // Base64 of the bytes, on one line
    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
