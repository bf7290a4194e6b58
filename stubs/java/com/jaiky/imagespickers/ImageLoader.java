// Stand-in for the image picker library's image loader (ImageLoader): the caller's way of showing a picture.
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    // shows the image at path in imageview
    void displayImage(Context context, String path, ImageView imageview);
}
