/*
 * Native String lookups taking a Context, implemented in the gus library, which is loaded when the
 * class is initialized.
 */
package com.taltetix.utils;

import android.content.Context;

public class funna {

    static {
        System.loadLibrary("gus");
    }

    public native String getPurt(Context context);

    public native String getUser(Context context);

    public native String getShop(Context context);
}
