// Stand-in for the HTTP client's thread helper (obfuscated name b_2): runs code on the main thread.
package com.d.a.k;

import android.os.Handler;
import android.os.Looper;

public class b_2 {
    // runs r on the main thread: now when already there, else posted
    public static void a(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
