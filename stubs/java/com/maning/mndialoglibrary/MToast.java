// Stand-in for the toast of the dialog library (MToast): shows the text as an Android toast.
package com.maning.mndialoglibrary;

import android.content.Context;
import android.widget.Toast;

import com.maning.mndialoglibrary.config.MToastConfig;

public class MToast {
    // shows text (plain or styled) as a short toast; the styling config is not applied
    public static void makeTextShort(Context context, CharSequence text, MToastConfig config) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
