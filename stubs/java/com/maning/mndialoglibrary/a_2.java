// Stand-in for the toast of the dialog library (obfuscated name a_2): shows the text as an Android toast.
package com.maning.mndialoglibrary;

import android.content.Context;
import android.widget.Toast;

public class a_2 {
    // shows text (plain or styled) as a short toast; the styling config is not applied
    public static void a(Context context, CharSequence text, com.maning.mndialoglibrary.a.a_2 config) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
