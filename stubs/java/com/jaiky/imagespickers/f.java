// Stand-in for the image picker library's image loader (obfuscated name f): the caller's way of showing a picture.
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

public interface f {
    // shows the image at path in imageview
    void a(Context context, String path, ImageView imageview);
}
